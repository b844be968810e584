// Stand-in for expandablerecyclerview 2.1.1's ExpandableRecyclerAdapter: only the members this app calls; shows parent rows and, under each expanded parent, its child rows.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.Model.ParentWrapper;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    private final List<? extends ParentListItem> parentItemList;
    /** One entry per row: a ParentWrapper or a child item. */
    private final List<Object> items = new ArrayList<>();

    public ExpandableRecyclerAdapter(List<? extends ParentListItem> parentItemList) {
        this.parentItemList = parentItemList;
        for (ParentListItem parent : parentItemList) {
            ParentWrapper wrapper = new ParentWrapper(parent);
            items.add(wrapper);
            if (parent.isInitiallyExpanded()) {
                wrapper.setExpanded(true);
                items.addAll(children(parent));
            }
        }
    }

    private static List<?> children(ParentListItem parent) {
        List<?> children = parent.getChildItemList();
        return children != null ? children : Collections.emptyList();
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    /** position: the parent's index in the parent list. */
    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, ParentListItem parentListItem);

    /** position: the child's index among its parent's children. */
    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childListItem);

    public List<? extends ParentListItem> getParentItemList() {
        return parentItemList;
    }

    /** The row at an adapter position: a ParentWrapper or a child item; null when out of range. */
    public Object getListItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Expands the parent at this adapter position. */
    public void onParentListItemExpanded(int position) {
        ParentWrapper wrapper = (ParentWrapper) items.get(position);
        if (wrapper.isExpanded()) return;
        wrapper.setExpanded(true);
        List<?> children = children(wrapper.getParentListItem());
        items.addAll(position + 1, children);
        notifyItemRangeInserted(position + 1, children.size());
    }

    /** Collapses the parent at this adapter position. */
    public void onParentListItemCollapsed(int position) {
        ParentWrapper wrapper = (ParentWrapper) items.get(position);
        if (!wrapper.isExpanded()) return;
        wrapper.setExpanded(false);
        int count = 0;
        while (position + 1 < items.size() && !(items.get(position + 1) instanceof ParentWrapper)) {
            items.remove(position + 1);
            count++;
        }
        notifyItemRangeRemoved(position + 1, count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ParentWrapper ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == TYPE_PARENT ? onCreateParentViewHolder(viewGroup) : onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof ParentWrapper) {
            ParentListItem parent = ((ParentWrapper) item).getParentListItem();
            // The parent's index in the parent list is passed here, unlike the library's 2.1.1
            // adapter, which passes the row's flat adapter position.
            onBindParentViewHolder((PVH) holder, parentItemList.indexOf(parent), parent);
        } else {
            int parentPosition = position - 1;
            while (!(items.get(parentPosition) instanceof ParentWrapper)) parentPosition--;
            // The index is counted back from the nearest parent row above, so a child two rows
            // below its parent gets 1. The library's 2.1.1 adapter passes the row's flat adapter
            // position instead.
            onBindChildViewHolder((CVH) holder, position - parentPosition - 1, item);
        }
    }
}
