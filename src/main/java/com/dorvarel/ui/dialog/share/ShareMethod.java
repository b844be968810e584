/*
 * Describes one share target: an icon resource id, a display name, the link, photo and title to
 * share, and an action run with a Context.
 */
package com.dorvarel.ui.dialog.share;

import android.content.Context;

public interface ShareMethod {

    public void handle(Context context);

    public int getIcon();

    public void setIcon(int id);

    public String getName();

    public void setName(String name);

    public void putData(String redirectLink, String photoUrl, String title);

}
