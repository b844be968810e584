package com.dorvarel.ui.dialog.share;

import android.app.Activity;
import android.content.Context;

import com.dorvarel.android.R;
import com.dorvarel.ui.dialog.ChooserDialog;

/**
 * Shares the link with Facebook's ShareDialog.
 */
public class ShareFacebook implements ShareMethod {

    private String name = "Facebook";
    private int icon = R.drawable.com_facebook_favicon_blue;
    private String summary;
    private String link;
    private String text;

    @Override
    public void handle(Context context) {
        ChooserDialog.shareViaFacebook((Activity) context, summary, text, link);
    }

    @Override
    public int getIcon() { return icon; }

    @Override
    public void setIcon(int id) { icon = id; }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }

    /** Called as putData(summary, link, text) by ChooserDialog. */
    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        summary = redirectLink;
        link = photoUrl;
        text = title;
    }
}
