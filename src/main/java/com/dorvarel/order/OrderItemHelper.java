/*
 * Splits an OrderItem into display sub-items through SubItem.toSubItems, keeping the first as the
 * main item and the rest as others.
 */
package com.dorvarel.order;

import com.dorvarel.data.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class OrderItemHelper {
    private OrderItem orderItem;
    private SubItem main;
    private List<SubItem> others;

    public OrderItemHelper(OrderItem orderItem) {
        this.orderItem = orderItem;

        final List<SubItem> subItems = SubItem.toSubItems(orderItem);
        // Needs at least one sub-item; an empty list throws here.
        main = subItems.get(0);
        if (subItems.size() == 1) {
            others = new ArrayList<>();
        } else {
            // subList is a view over the list returned by toSubItems, not a copy.
            others = subItems.subList(1, subItems.size());
        }
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public SubItem getMain() {
        return main;
    }

    public void setMain(SubItem main) {
        this.main = main;
    }

    public List<SubItem> getOthers() {
        return others;
    }

    public void setOthers(List<SubItem> others) {
        this.others = others;
    }
}
