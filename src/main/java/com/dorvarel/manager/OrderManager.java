/*
 * Holds a single process-wide cart: the current Order plus the store and brand being browsed.
 * Callers start a cart with createOrder, then addItem and removeItem change its line list and
 * recalculate it through Order.calculate. isEmpty and getQuantity read the cart, and setOrder
 * swaps in another order.
 */
package com.dorvarel.manager;

import com.dorvarel.data.Brand;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.data.Store;

import java.util.List;

public class OrderManager {

    private static OrderManager singleton;
    private Order order;

    private Store currentStore;
    private Brand currentBrand;

    public static OrderManager getInstance() {
        if (null == singleton) {
            singleton = new OrderManager();
        }
        return singleton;
    }

    private OrderManager() {
        order = new Order();
    }

    public boolean isEmpty() {
        // A null order, possible after setOrder(null), counts as empty.
        return order == null || order.getOrderItems().isEmpty();
    }

    public int getQuantity() {
        if (null != order && null != order.getOrderItems()) {
            // Counts order lines, not units: two lines of any quantity give 2.
            return order.getOrderItems().size();
        } else {
            return 0;
        }
    }

    public void createOrder(long storeId) {
        // Replaces any existing cart and drops its items; takeout starts off.
        this.order = new Order();
        order.setStoreId(storeId);
        order.setTakeout(false);
    }

    public void addItem(String store, List<ItemGroup> groups, List<Item> items) {
        OrderItem orderItem = new OrderItem(store, groups, items);
        order.addOrderItem(orderItem);
        order.calculate();
    }

    public void removeItem(OrderItem item) {
        // Removal relies on OrderItem equality; recalculating keeps the totals in step with the
        // remaining lines.
        order.getOrderItems().remove(item);
        order.calculate();
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return this.order;
    }

    public Store getCurrentStore() {
        return currentStore;
    }

    public void setCurrentStore(Store currentStore) {
        this.currentStore = currentStore;
    }

    public Brand getCurrentBrand() {
        return currentBrand;
    }

    public void setCurrentBrand(Brand currentBrand) {
        this.currentBrand = currentBrand;
    }
}
