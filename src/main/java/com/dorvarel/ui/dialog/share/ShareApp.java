/*
 * Shares to an app through a SEND intent supplied at construction; putData fills in the link text
 * and, when present, a subject before handle launches it.
 */
package com.dorvarel.ui.dialog.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvarel.ui.dialog.ChooserDialog;

/**
 * Sends a ready-made SEND intent to one app through the system share sheet.
 */
public class ShareApp extends BaseShareMethod {

    private Intent intent;

    public ShareApp(String name, Intent intent) {
        super(name, android.R.drawable.ic_menu_share);
        this.intent = intent;
    }

    @Override
    public void handle(Context context) {
        // An Activity context goes through ChooserDialog.handleApp; any other context gets a
        // system chooser titled with this target's name, started with NEW_TASK because it is
        // launched from outside an activity.
        if (context instanceof Activity) {
            ChooserDialog.handleApp((Activity) context, intent);
        } else {
            context.startActivity(Intent.createChooser(intent, getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        intent.putExtra(Intent.EXTRA_TEXT, photoUrl);
        if (redirectLink != null) intent.putExtra(Intent.EXTRA_SUBJECT, redirectLink);
    }
}
