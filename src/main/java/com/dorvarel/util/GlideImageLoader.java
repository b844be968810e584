/*
 * Lets the banner widget load its images with Glide, passing each path and target view straight
 * through.
 */
package com.dorvarel.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {
	@Override
	public void displayImage(Context context, Object path, ImageView imageView) {
		Glide.with(context).load(path).into(imageView);
	}
}
