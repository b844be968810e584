/*
 * Models one brand row of the discovery list as an expandable parent: the brand is the row's
 * value, and each child is a DiscoveryStoreItem for one of its stores. Children are built once, in
 * the constructor, and only when the brand has two or more stores, so a brand with a single store
 * has nothing to expand.
 */
package com.dorvarel.discovery;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryBrandItem implements DiscoveryListItem<Brand>, ParentListItem {
    private Brand brand;
    private List<DiscoveryStoreItem> storeItems;
    private boolean initiallyExpanded;

    public DiscoveryBrandItem(Brand brand) {
        this(brand, false);
    }
    public DiscoveryBrandItem(Brand brand, boolean initiallyExpanded) {
        this.brand = brand;
        this.initiallyExpanded = initiallyExpanded;

        this.storeItems = new ArrayList<>();
        List<Store> stores = brand.getStores();
        // A null, empty or one-store list leaves storeItems empty. With three stores, three
        // children are added in store order.
        if (stores != null && stores.size() > 1) {
            for (Store store : stores) {
                storeItems.add(new DiscoveryStoreItem(brand, store));
            }
        }
    }

    /**
     * Replaces only the value. storeItems keeps the children built from the constructor's brand.
     */
    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    @Override
    public Brand getValue() {
        return brand;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public List<?> getChildItemList() {
        return storeItems;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return initiallyExpanded;
    }
}
