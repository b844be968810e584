package com.dorvarel.discovery;

import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;

/**
 * Child row of a DiscoveryBrandItem: one store of the brand.
 */
public class DiscoveryStoreItem {
    private Brand brand;
    private Store store;

    public DiscoveryStoreItem(Brand brand, Store store) {
        this.brand = brand;
        this.store = store;
    }

    public Brand getBrand() {
        return brand;
    }

    public Store getStore() {
        return store;
    }
}
