/*
 * Builds in code a 48dp square frame holding the menu item's icon and a red rounded count badge,
 * and sends a click on the frame to one listener with the id given to setOnClickListener. The
 * click handler reads the listener and id when the click happens, so they can be set before or
 * after the view is created. A click with no listener does nothing.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

import com.dorvarel.android.R;

/**
 * Menu action view: an icon (R.id.iv_icon) with a count badge (R.id.tv_badge1) at its top right.
 * The screens set the icon and the count in onPrepareOptionsMenu.
 */
public class BadgeActionProvider extends ActionProvider {

    public interface OnClickListener {
        void onClick(int id);
    }

    private int clickId;
    private OnClickListener listener;

    public BadgeActionProvider(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier listener; clickId is the value onClick receives, not the view's own id.
     */
    public void setOnClickListener(int id, OnClickListener listener) {
        this.clickId = id;
        this.listener = listener;
    }

    @Override
    public View onCreateActionView() {
        // Without a MenuItem the icon stays empty and the frame gets no content description.
        return onCreateActionView(null);
    }

    @Override
    public View onCreateActionView(MenuItem item) {
        Context context = getContext();
        // The sizes below are in dp and are converted with the display density; for example, 48dp
        // at density 2 gives 96 pixels.
        float dp = context.getResources().getDisplayMetrics().density;
        FrameLayout frame = new FrameLayout(context);
        int size = (int) (48 * dp);
        frame.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        ImageView icon = new ImageView(context);
        icon.setId(R.id.iv_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (item != null) {
            icon.setImageDrawable(item.getIcon());
            frame.setContentDescription(item.getTitle());
        }
        frame.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        TextView badge = new TextView(context);
        badge.setId(R.id.tv_badge1);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (16 * dp));
        badge.setPadding((int) (3 * dp), 0, (int) (3 * dp), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(8 * dp);
        badge.setBackground(bg);
        // The badge is 16dp high and at least 16dp wide, so with the 8dp corner radius a one-digit
        // count shows as a round dot.
        frame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (16 * dp), Gravity.TOP | Gravity.END));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(clickId);
            }
        });
        return frame;
    }
}
