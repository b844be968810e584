/*
 * Spaces RecyclerView grid cells. Every item gets a 6dp left inset, and items below the first row
 * also get a 4dp top inset. The row width comes from the GridLayoutManager's span count.
 */
package com.dorvarel.ui.FrequencyProgram;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.AQUtility;

public class GridDivider extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        int columnCount = getColumnCount(parent);

        outRect.left = AQUtility.dip2pixel(parent.getContext(), 6f);
        // Adapter positions below the span count are in the first row. For example, with 5
        // columns, position 4 gets no top gap and position 5 gets 4dp.
        if (position < columnCount) {
            outRect.top = 0;
        } else {
            outRect.top = AQUtility.dip2pixel(parent.getContext(), 4f);
        }
    }

    private int getColumnCount(RecyclerView parent) {
        // The cast requires the RecyclerView to use a GridLayoutManager.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        return layoutManager.getSpanCount();
    }
}
