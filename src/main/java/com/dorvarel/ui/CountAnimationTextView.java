/*
 * Animates the text as a whole number from one value to another over the duration set beforehand,
 * which starts at 0.
 */
package com.dorvarel.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that counts its number up (or down) over a set duration.
 */
public class CountAnimationTextView extends AppCompatTextView {

    private long duration;
    private ValueAnimator animator;

    public CountAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountAnimationTextView setAnimationDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public void countAnimation(int from, int to) {
        // Cancelling the running animation first stops two animators from writing the text at the
        // same time.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame shows the current integer, so counting from 0 to 100 shows
                // intermediate values and ends on 100.
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
