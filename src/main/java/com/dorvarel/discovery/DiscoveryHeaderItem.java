/*
 * Section header row for the discovery list: its value is the header text, it always reports
 * itself as a header, and it never expands.
 */
package com.dorvarel.discovery;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

public class DiscoveryHeaderItem implements DiscoveryListItem<String>, ParentListItem {
    private String header;

    public DiscoveryHeaderItem(String header) {
        this.header = header;
    }

    @Override
    public String getValue() {
        return header;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public List<?> getChildItemList() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
