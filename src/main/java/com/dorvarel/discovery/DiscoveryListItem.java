/*
 * Common contract for discovery rows: a typed value, plus whether the row is a section header.
 */
package com.dorvarel.discovery;

public interface DiscoveryListItem<T> {
    T getValue();
    boolean isHeader();
}
