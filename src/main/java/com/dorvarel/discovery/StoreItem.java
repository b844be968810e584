package com.dorvarel.discovery;

import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;

/**
 * A store card with its brand and its distance in metres from the user.
 */
public class StoreItem {
    private Store store;
    private int distance;
    private Brand brand;

    public StoreItem(Store store, int distance, Brand brand) {
        this.store = store;
        this.distance = distance;
        this.brand = brand;
    }

    public Store getStore() {
        return store;
    }

    public int getDistance() {
        return distance;
    }

    public Brand getBrand() {
        return brand;
    }
}
