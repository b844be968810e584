/*
 * Base RecyclerView adapter that holds a data list and can add one footer row after the data.
 * Subclasses give the item layout, set up each new view in initView and fill rows in drawView.
 * They may override getFooterLayout and drawFooter to add a footer. Any non-zero footer layout
 * adds an extra last position that is drawn as the footer.
 */
package com.dorvarel.ui;

import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.List;

public abstract class DataRecyclerViewAdapter<T> extends RecyclerView.Adapter<DataRecyclerViewAdapter<T>.ViewHolder> {

    public static final int ITEM_TYPE_DATA = 0;
    public static final int ITEM_TYPE_FOOTER = 1;

    private List<T> list = new ArrayList<>();

    public void setData(final List<T> list) {
        // Keeps the given list reference and redraws every row.
        this.list = list;
        this.notifyDataSetChanged();
    }

    public T get(int position) {
        // Reads the data list directly, so the footer position is not a valid index here.
        return list.get(position);
    }

    @NonNull
    @Override
    public final ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = null;
        if (viewType == ITEM_TYPE_DATA) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(getItemLayout(), viewGroup, false);
        } else if (viewType == ITEM_TYPE_FOOTER) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(getFooterLayout(), viewGroup, false);
        }

        // Runs once for each view created, not for each bind, so one-time setup such as listeners
        // belongs here.
        initView(itemView, viewType);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position, and only when a footer layout exists.
        if ((position == getItemCount() - 1) && (getFooterLayout() != 0))
            return ITEM_TYPE_FOOTER;
        return ITEM_TYPE_DATA;
    }

    protected abstract void initView(View itemView, int viewType);

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Exceptions from drawing are logged and the failing row is hidden, so it does not keep
        // showing another item's data.
        try {
            // Made visible again first, because a recycled view may have been hidden after a
            // failed draw.
            viewHolder.view.setVisibility(View.VISIBLE);
            if ((position == getItemCount() - 1) && (getFooterLayout() != 0))
                drawFooter(viewHolder.view, position);
            else
                drawView(viewHolder.view, position);
        } catch (Exception e) {
            viewHolder.view.setVisibility(View.INVISIBLE);
            Log.e("DataRecyclerViewAdapter", "Failed to draw row " + position, e);
            AQUtility.debug(e);
        }
    }

    protected void drawFooter(View view, int position) {
    }

    protected abstract void drawView(View view, int position);

    protected int getFooterLayout() {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Example: three items and a footer layout give 4 rows, with the footer at position 3.
        return list.size() + (getFooterLayout() != 0 ? 1 : 0);
    }

    protected abstract int getItemLayout();

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds bottom space under every row except the last, judged by the adapter's total
            // count, footer included.
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)
                outRect.bottom = mVerticalSpaceHeight;
        }
    }
}
