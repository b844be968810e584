/*
 * Represents one displayable part of an ordered item: a main Item plus its modifier Items, with a
 * combined label, a summed price, merged tags and the main item's image. toSubItems splits an
 * OrderItem's parallel group and item lists into these parts.
 */
package com.dorvarel.order;

import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.OrderItem;
import com.dorvarel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SubItem {
    private String image;
    private String display;
    private double price;
    private List<String> tags;

    /**
     * The list must be non-empty; its first element is the main item.
     */
    public SubItem(List<Item> items) {
        // display
        this.display = toDisplay(items);

        // price
        this.price = getSum(items);

        // tags
        this.tags = toTags(items);

        if (items.get(0).getImage() != null) {
            this.image = items.get(0).getImage().getUrl();
        }
    }

    private String toDisplay(List<Item> items) {
        final String main = items.get(0).getName();
        if (items.size() == 1) {
            return main;
        }

        List<String> subItems = new ArrayList<>();
        for (int i = 1; i < items.size(); i++) {
            final Item item = items.get(i);
            subItems.add(item.getName());
        }

        String temp = "";
        if (subItems.size() > 0) {
            // Two modifiers give, for example, "Burger(Cheese,Bacon)".
            temp = "(" + StringUtil.join(subItems, ",") + ")";
        }

        return main + temp;
    }

    private double getSum(List<Item> items) {
        double result = 0.0D;
        for (Item item : items) {
            // The price covers the main item and every modifier.
            result += item.getPrice();
        }
        return result;
    }

    private List<String> toTags(List<Item> items) {
        List<String> result = new ArrayList<>();
        for (Item item : items) {
            final List<String> tags = item.getTags();
            if (null != tags && tags.size() > 0) {
                result.addAll(tags);
            }
        }
        return result;
    }

    /**
     * Builds a part from ready values; tags stay null here.
     */
    public SubItem(String image, String display, double price) {
        this.image = image;
        this.display = display;
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public static List<SubItem> toSubItems(OrderItem orderItem) {
        List<ItemGroup> groups = orderItem.getItemGroups();
        List<Item> items = orderItem.getItems();

        List<List<Item>> subs = new ArrayList<>();
        // Groups and items are index-aligned: items.get(i) was chosen in groups.get(i), so items
        // needs at least as many entries as groups.
        for (int i = 0; i < groups.size(); i++) {
            ItemGroup group = groups.get(i);
            Item item = items.get(i);
            // A modifier joins the latest part, so the first group must not be a modifier;
            // otherwise subs is empty and get(-1) throws. For groups [main, modifier, main] with
            // items [A, B, C], the parts are [A,B] and [C], displayed as "A(B)" and "C".
            if (group.isModifier()) {
                subs.get(subs.size() - 1).add(item);
            } else {
                List<Item> newSubs = new ArrayList<>();
                newSubs.add(item);
                subs.add(newSubs);
            }
        }

        List<SubItem> result = new ArrayList<>(subs.size());
        for (List<Item> sub : subs) {
            result.add(new SubItem(sub));
        }

        return result;
    }
}
