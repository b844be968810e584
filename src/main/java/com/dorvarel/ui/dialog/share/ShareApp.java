package com.dorvarel.ui.dialog.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvarel.ui.dialog.ChooserDialog;

/**
 * Sends a ready-made SEND intent to one app through the system share sheet.
 */
public class ShareApp implements ShareMethod {

    private String name;
    private int icon = android.R.drawable.ic_menu_share;
    private Intent intent;

    public ShareApp(String name, Intent intent) {
        this.name = name;
        this.intent = intent;
    }

    @Override
    public void handle(Context context) {
        if (context instanceof Activity) {
            ChooserDialog.handleApp((Activity) context, intent);
        } else {
            context.startActivity(Intent.createChooser(intent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public int getIcon() { return icon; }

    @Override
    public void setIcon(int id) { icon = id; }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }

    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        intent.putExtra(Intent.EXTRA_TEXT, photoUrl);
        if (redirectLink != null) intent.putExtra(Intent.EXTRA_SUBJECT, redirectLink);
    }
}
