// Stand-in for the youth banner 1.4 ImageLoader: only the members this app calls; a banner page asks it to load one image.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
