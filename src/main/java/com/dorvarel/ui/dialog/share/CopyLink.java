package com.dorvarel.ui.dialog.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.dorvarel.android.R;

/**
 * Copies the shared link to the clipboard.
 */
public class CopyLink implements ShareMethod {

    private String name;
    private int icon;
    private String link;

    public CopyLink(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    @Override
    public void handle(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, link));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getIcon() { return icon; }

    @Override
    public void setIcon(int id) { icon = id; }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }

    /** The link to copy is the second argument, as ChooserDialog passes it. */
    @Override
    public void putData(String redirectLink, String photoUrl, String title) {
        link = photoUrl;
    }
}
