// Stand-in for flippablestackview's StackPageTransformer: only the members this app calls; the current card is on top, earlier pages lie stacked behind it, each smaller and peeking out above, and a swipe slides the top card off.
package com.bartoszlipinski.flippablestackview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackPageTransformer implements ViewPager.PageTransformer {

    public enum Orientation { VERTICAL }

    public enum Gravity { CENTER }

    private final int numberOfStacked;
    private final float currentPageScale;
    private final float topStackedScale;
    private final float overlapFactor;

    /** overlapFactor: the share of the free band above the current card that the stacked cards fill. */
    public StackPageTransformer(int numberOfStacked, Orientation orientation, float currentPageScale,
                                float topStackedScale, float overlapFactor, Gravity gravity) {
        this.numberOfStacked = Math.max(1, numberOfStacked);
        this.currentPageScale = currentPageScale;
        this.topStackedScale = topStackedScale;
        this.overlapFactor = overlapFactor;
    }

    @Override
    public void transformPage(View page, float position) {
        int height = page.getHeight();
        if (position > 0) {
            // the top card being swiped off (or already gone): it slides as the pager moves it
            page.setTranslationX(0);
            page.setTranslationY(0);
            page.setScaleX(currentPageScale);
            page.setScaleY(currentPageScale);
            page.setAlpha(1);
            return;
        }
        float depth = -position;
        float scale = Math.max(0, currentPageScale - depth * (currentPageScale - topStackedScale));
        float freeTop = height * (1 - currentPageScale) / 2;
        float wantedTop = freeTop - depth * freeTop * overlapFactor / numberOfStacked;
        page.setTranslationX(depth * page.getWidth());
        page.setTranslationY(wantedTop - height * (1 - scale) / 2);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(Math.max(0, Math.min(1, numberOfStacked - depth + 1)));
    }
}
