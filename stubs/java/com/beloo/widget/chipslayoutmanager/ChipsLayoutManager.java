// Stand-in for ChipsLayoutManager: only the members this app calls; a flow layout that puts chips in rows, wrapping at the width, optionally stretching each row to fill it.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 1;
    public static final int STRATEGY_FILL_VIEW = 1;

    private int rowStrategy;
    private boolean withLastRow;
    private int contentHeight;
    private int scrollY;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        /** Rows are always laid out horizontally. */
        public Builder setOrientation(int orientation) {
            // The orientation argument is ignored in this stub, unlike the library, where VERTICAL
            // arranges chips in columns instead of rows.
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            manager.rowStrategy = strategy;
            return this;
        }

        /** Whether the row strategy applies to the last row too. */
        public Builder withLastRow(boolean withLastRow) {
            manager.withLastRow = withLastRow;
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        boolean bounded = getWidthMode() != View.MeasureSpec.UNSPECIFIED;
        int width = bounded ? getWidth() - getPaddingLeft() - getPaddingRight() : Integer.MAX_VALUE;
        int top = getPaddingTop();
        int rowWidth = 0;
        List<View> row = new ArrayList<>();
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = outerWidth(child);
            if (!row.isEmpty() && rowWidth + w > width) {
                top += layoutRow(row, top, bounded && rowStrategy == STRATEGY_FILL_VIEW ? width - rowWidth : 0);
                row.clear();
                rowWidth = 0;
            }
            row.add(child);
            rowWidth += w;
        }
        if (!row.isEmpty()) {
            top += layoutRow(row, top, bounded && withLastRow && rowStrategy == STRATEGY_FILL_VIEW ? width - rowWidth : 0);
        }
        contentHeight = top + getPaddingBottom();
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollY);
    }

    private int outerWidth(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    /** Lays out one row, sharing {@code extra} pixels among its chips; returns the row height. */
    private int layoutRow(List<View> row, int top, int extra) {
        int left = getPaddingLeft();
        int height = 0;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            int add = extra / row.size() + (i < extra % row.size() ? 1 : 0);
            if (add > 0) {
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + add, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = outerWidth(child);
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            left += w;
            height = Math.max(height, h);
        }
        return height;
    }

    @Override
    public boolean canScrollVertically() {
        return contentHeight > getHeight();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int d = Math.max(-scrollY, Math.min(dy, contentHeight - getHeight() - scrollY));
        scrollY += d;
        offsetChildrenVertical(-d);
        return d;
    }
}
