package com.dorvarel.ui.dialog.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.dorvarel.android.R;

/**
 * Copies the shared link to the clipboard.
 */
public class CopyLink extends BaseShareMethod {

    private String link;

    public CopyLink(String name, int icon) {
        super(name, icon);
    }

    @Override
    public void handle(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, link));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /** The link to copy is the second argument, as ChooserDialog passes it. */
    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        link = photoUrl;
    }
}
