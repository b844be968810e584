/*
 * Static helpers that produce images: a QR-code chart URL built from text and size, a bitmap tiled
 * from a drawable resource, a copy of a bitmap clipped to rounded corners, and a copy with one
 * exact color swapped for another. The bitmap methods return a new bitmap rather than drawing into
 * the one passed in, and no state is kept between calls.
 */
package com.elvovia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ImageUtility {

	public static String generateQRCode(String content, int width, int height) {
		// Each side is capped at 500, so 800 by 300 requests 500x300. The content is appended
		// percent-encoded as a query value.
		return "https://chart.googleapis.com/chart?cht=qr&chs=" + Math.min(width, 500) + "x" + Math.min(height, 500)
				+ "&chl=" + Uri.encode(content);
	}

	/**
	 * Caps each side at 500 like the overload above; chld=L|n sets error-correction level L and a
	 * margin of n, so a margin of 2 yields chld=L|2.
	 */
	public static String generateQRCode(String content, int width, int height, int includeMarginInPixels) {
		return "https://chart.googleapis.com/chart?cht=qr&chs=" + Math.min(width, 500) + "x" + Math.min(height, 500)
				+ "&chld=L|" + includeMarginInPixels + "&chl=" + content;
	}

	/**
	 * Tiles the resource's bitmap in both directions across a width by height rectangle and
	 * renders it into a new bitmap with the source bitmap's config; the resource must be a
	 * BitmapDrawable or the cast throws ClassCastException.
	 */
	public static Bitmap getRepeatBackground(final Context context, final int drawableId, final int width,
			final int height) {
		final Drawable ninepatchDrawable = context.getResources().getDrawable(drawableId);
		final BitmapDrawable bitmapDrawable = (BitmapDrawable) ninepatchDrawable;

		final Rect newRect = new Rect(0, 0, width, height);
		bitmapDrawable.setTileModeX(android.graphics.Shader.TileMode.REPEAT);
		bitmapDrawable.setTileModeY(android.graphics.Shader.TileMode.REPEAT);
		bitmapDrawable.setBounds(newRect);

		final Bitmap bitmap = Bitmap.createBitmap(newRect.width(), newRect.height(), bitmapDrawable.getBitmap()
				.getConfig());
		final Canvas backgroundCanvas = new Canvas(bitmap);
		bitmapDrawable.draw(backgroundCanvas);

		return bitmap;
	}

	/**
	 * Paints an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
	 * pixels inside the mask survive and the corners stay transparent; the same rect is used as
	 * source and destination, so the source's top-left width by height region is copied unscaled.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int width, final int height,
			final int radius) {

		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float _radius = radius;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, _radius, _radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap replaceBitmapColor(final Bitmap bitmap, final int originalColor, final int targetColor) {
		// Works on a mutable ARGB_8888 copy and matches whole ARGB ints, so an originalColor of
		// 0xFF000000 replaces only opaque black, never 0x80000000.
		final Bitmap icon = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		final int width = icon.getWidth();
		final int height = icon.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (icon.getPixel(x, y) == originalColor)
					icon.setPixel(x, y, targetColor);
			}
		}
		return icon;
	}

}
