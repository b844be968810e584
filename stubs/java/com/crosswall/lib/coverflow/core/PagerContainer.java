// Stand-in for crosswall coverflow's PagerContainer: only the members this app calls; a FrameLayout around a ViewPager child that lets the neighbouring pages show beside it and hands swipes anywhere in it to the pager.
package com.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout {
    private ViewPager pager;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount() && pager == null; i++) {
            if (getChildAt(i) instanceof ViewPager) pager = (ViewPager) getChildAt(i);
        }
        if (pager == null) {
            pager = new ViewPager(getContext());
            addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                invalidate();
            }
        });
    }

    public ViewPager getViewPager() {
        return pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pager == null) return super.onTouchEvent(ev);
        ev.offsetLocation(-pager.getLeft(), -pager.getTop());
        return pager.dispatchTouchEvent(ev);
    }
}
