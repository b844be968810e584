/*
 * An image view that, on every draw, sets its own layout height to six fifths of the drawable's
 * bitmap width and then draws normally. It draws nothing when there is no drawable, when the view
 * has no size yet, when the drawable is a nine-patch, or when the bitmap is empty.
 */
package com.dorvarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

public class PopupImageView extends AppCompatImageView {

    public PopupImageView(Context context) {
        super(context);
    }

    public PopupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return; // can't do, we don't have the size yet
        }
        measure(0, 0);

        if (drawable.getClass() == NinePatchDrawable.class) {
            return; // don't support ninepatch builder
        }

        // Any drawable other than a nine-patch is cast to BitmapDrawable. The mutable ARGB_8888
        // copy is used only for its width and height.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return; // can't do, nothing to draw with
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // The width is scaled as a float before truncating: width 103 gives 103 * 6 / 5 = 123.6,
        // kept as 123.
        params.height = (int) (bitmap.getWidth() * 6f / 5f);
        setLayoutParams(params);

        super.onDraw(canvas);

    }
}
