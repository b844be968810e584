package com.dorvarel.order;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a grid: horizontal and vertical gaps between cells, and left, top, right and bottom
 * margins around the grid (pixels). The gaps are shared out so every column keeps the same width.
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal, vertical, left, top, right, bottom;

    public GridSpaceDecoration(int horizontal, int vertical, int left, int top, int right, int bottom) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        int spans = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        int column = position % spans;
        // each cell gets the same share of the row's margins and gaps
        int share = (left + right + (spans - 1) * horizontal) / spans;
        outRect.left = left + column * (horizontal - share);
        outRect.right = share - outRect.left;
        int row = position / spans;
        outRect.top = row == 0 ? top : vertical;
        outRect.bottom = row == (state.getItemCount() - 1) / spans ? bottom : 0;
    }
}
