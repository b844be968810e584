/*
 * Provides two view animations: an endless horizontal sweep for a background image and a
 * half-second fade in or out.
 */
package com.dorvarel.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimUtil {

    public static void startBackgroundAnim(View pBgImage) {
        // Moves the view from one of its own widths to the left to one width to the right, with no
        // vertical offset. It plays linearly over 1350 ms and repeats forever. A null view is
        // ignored.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        in.setDuration(1350);
        in.setInterpolator(new LinearInterpolator());
        in.setRepeatCount(Animation.INFINITE);
        if (pBgImage != null)
            pBgImage.startAnimation(in);
    }

    public static AlphaAnimation getFadeAnimation(boolean isFadingIn,
                                                  Animation.AnimationListener listener) {
        AlphaAnimation fadeInAnimation;
        if (isFadingIn) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
        }

        fadeInAnimation.setDuration(500);
        // Keeps the final alpha after the animation ends, so a faded-out view stays invisible.
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(listener);

        return fadeInAnimation;
    }
}
