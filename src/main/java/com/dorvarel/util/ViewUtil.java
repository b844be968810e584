/*
 * Helpers that show or hide an empty-state view and re-stroke dashed-line drawables held by
 * ImageViews.
 */
package com.dorvarel.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarel.android.R;

public class ViewUtil {

	public static void emptyViewChangeToNoData(Context context, View emptyView) {
		ImageView ivState = (ImageView) emptyView.findViewById(R.id.iv_empty_state);
		TextView tvState1 = (TextView) emptyView.findViewById(R.id.tv_empty_state1);
		TextView tvState2 = (TextView) emptyView.findViewById(R.id.tv_empty_state2);
		emptyView.setVisibility(View.VISIBLE);
	}

	public static void emtpyViewChangeToNoConnection(Context context, View emptyView) {
		ImageView ivState = (ImageView) emptyView.findViewById(R.id.iv_empty_state);
		TextView tvState1 = (TextView) emptyView.findViewById(R.id.tv_empty_state1);
		TextView tvState2 = (TextView) emptyView.findViewById(R.id.tv_empty_state2);
		emptyView.setVisibility(View.VISIBLE);
	}

	public static void emptyViewGone(Context context, View emptyView) {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Re-applies the stroke with the given width and color. dashWidthPixels sets both dash length
	 * and gap, so 4 gives 4-pixel dashes with 4-pixel gaps. The drawable must be a
	 * GradientDrawable or the cast throws ClassCastException; a null drawable is left alone.
	 */
	public static void updateDashedLineColor(ImageView iv, int color, int widthPixels, int dashWidthPixels) {
		if (iv == null)
			return;

		final Drawable drawable = iv.getDrawable();
		GradientDrawable grad = (GradientDrawable) drawable;
		if (grad != null)
			grad.setStroke(widthPixels, color, dashWidthPixels, dashWidthPixels);
	}

    /**
     * For the vertical line the GradientDrawable is wrapped in a RotateDrawable, so it is
     * unwrapped first and then stroked the same way; either cast throws ClassCastException for
     * other drawable types.
     */
    public static void updateVeritcalDashedLineColor(ImageView iv, int color, int widthPixels, int dashWidthPixels) {
        if (iv == null)
            return;
        RotateDrawable rotateDrawable = (RotateDrawable) iv.getDrawable();
        if (rotateDrawable != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
            if (gradientDrawable != null) {
                gradientDrawable.setStroke(widthPixels, color, dashWidthPixels, dashWidthPixels);
            }
        }
    }

}
