/*
 * Draws a light grey ring as the track and, over it, an arc in the app's primary colour with round
 * ends, sweeping progress/100 of the full circle. Progress is clamped to 0-100 when set and
 * redrawn at once; setProgressWithAnimation drives the same float setter through an
 * ObjectAnimator.
 */
package com.dorvarel.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dorvarel.android.R;

/**
 * Ring that fills clockwise from the top with a progress of 0 to 100.
 */
public class CircularProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 8 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(width);
        track.setColor(Color.LTGRAY);
        bar.set(track);
        bar.setStrokeCap(Paint.Cap.ROUND);
        bar.setColor(getResources().getColor(R.color.app_primary_color));
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public void setProgressWithAnimation(float progress, int duration) {
        // Animates from the current getProgress value to the target through the setProgress(float)
        // setter, which is found by the property name, so renaming these methods breaks the
        // animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the view; at density 3 the
        // 24px stroke is inset by 12px.
        float inset = track.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, track);
        // The -90 start angle begins at the top; progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, progress * 360 / 100, false, bar);
    }
}
