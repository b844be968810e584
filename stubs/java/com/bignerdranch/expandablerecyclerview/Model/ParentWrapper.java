// Stand-in for expandablerecyclerview 2.1.1's ParentWrapper: only the members this app calls; a parent row in the adapter's flat list, with its expanded state.
package com.bignerdranch.expandablerecyclerview.Model;

public class ParentWrapper {
    private final ParentListItem parentListItem;
    private boolean expanded;

    public ParentWrapper(ParentListItem parentListItem) {
        this.parentListItem = parentListItem;
    }

    public ParentListItem getParentListItem() {
        return parentListItem;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
