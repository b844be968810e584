// Stand-in for expandablerecyclerview 2.1.1's ParentViewHolder: only the members this app calls; a tap on the row expands or collapses it.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentWrapper;

public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int position = getBindingAdapterPosition();
        if (!(getBindingAdapter() instanceof ExpandableRecyclerAdapter) || position == RecyclerView.NO_POSITION) return;
        ExpandableRecyclerAdapter<?, ?> adapter = (ExpandableRecyclerAdapter<?, ?>) getBindingAdapter();
        if (((ParentWrapper) adapter.getListItem(position)).isExpanded()) {
            adapter.onParentListItemCollapsed(position);
        } else {
            adapter.onParentListItemExpanded(position);
        }
    }
}
