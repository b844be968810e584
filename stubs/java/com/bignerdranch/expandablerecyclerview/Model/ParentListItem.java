// Stand-in for expandablerecyclerview 2.1.1's ParentListItem: only the members this app calls; a list row that can expand into child rows.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

public interface ParentListItem {
    /** The child rows; null means none. */
    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
