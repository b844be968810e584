/*
 * Shares through Facebook by storing the three values given to putData and passing them on to
 * ChooserDialog.shareViaFacebook when handle is called.
 */
package com.dorvarel.ui.dialog.share;

import android.app.Activity;
import android.content.Context;

import com.dorvarel.android.R;
import com.dorvarel.ui.dialog.ChooserDialog;

/**
 * Shares the link with Facebook's ShareDialog.
 */
public class ShareFacebook extends BaseShareMethod {

    private String summary;
    private String link;
    private String text;

    public ShareFacebook() {
        super("Facebook", R.drawable.com_facebook_favicon_blue);
    }

    @Override
    public void handle(Context context) {
        // The context is cast to Activity, so a non-activity context makes handle throw a
        // ClassCastException.
        ChooserDialog.shareViaFacebook((Activity) context, summary, text, link);
    }

    /** Called as putData(summary, link, text) by ChooserDialog. */
    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        summary = redirectLink;
        link = photoUrl;
        text = title;
    }
}
