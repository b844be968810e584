/*
 * Holds what the user picked within one ItemGroup, with a count for each item. addItem and
 * removeItem keep the item list and the quantity map in step while applying the group's rules.
 * Modifier groups replace items of the same sub-group, repeat groups count repeats up to the
 * group's max, and other groups keep each item once. getItemNames, getTotal and isCompleted read
 * this state for display, pricing and validation.
 */
package com.dorvarel.order;

import android.text.TextUtils;

import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserSelection {
    private ItemGroup group;
    private List<Item> items;
    /**
     * Each item added through addItem gets an entry here; items passed to the constructor do not,
     * so getQuantity reports 0 for them.
     */
    private Map<Item, Integer> quantities;
    /**
     * Once set, this stays set until setNoNeed(false); adding items does not reset it.
     */
    private boolean noNeed = false;

    public UserSelection(ItemGroup group, List<Item> items) {
        this.group = group;
        this.items = items;
        this.quantities = new HashMap<>();
    }

    public ItemGroup getGroup() {
        return group;
    }

    private void setGroup(ItemGroup group) {
        this.group = group;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * A non-empty list is merged through addItem, so group rules and counts apply. An empty or
     * null list clears the selection instead.
     */
    public void setItems(List<Item> items) {
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                addItem(item);
            }
        } else {
            clear();
        }
    }

    public boolean isNoNeed() {
        return noNeed;
    }

    public void setNoNeed(boolean noNeed) {
        this.noNeed = noNeed;
    }

    public boolean hasSelectedItem() {
        return items != null && !items.isEmpty();
    }

    public boolean hasSelectedItem(Item item) {
        return items != null && items.contains(item);
    }

    public void addItem(Item item) {
        if (null == item) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        if (this.group.isModifier() && !TextUtils.isEmpty(item.getGroup())) {
            // Makes items that share a non-empty sub-group name exclusive: picking one drops any
            // earlier pick with the same name, along with its count.
            removeItemsWithSameGroup(item);
        }
        if (!items.contains(item)) {
            items.add(item);
            quantities.put(item, 1);
        } else {
            // if repeatable
            if (this.group.isRepeat() && canAddItem()) {
                final Integer quantity = quantities.get(item);
                quantities.put(item, quantity + 1);
            }
        }
    }

    public void removeItem(Item item) {
        if (items == null || item == null) {
            return;
        }
        if (this.group.isRepeat()) {
            if (quantities.containsKey(item)) {
                // Repeat groups step down one at a time; the item leaves the list when its count
                // reaches zero.
                int q = quantities.get(item) - 1;
                quantities.put(item, q);
                if (q <= 0) {
                    items.remove(item);
                    quantities.remove(item);
                }
            }
        } else {
            items.remove(item);
            if (quantities.containsKey(item)) {
                quantities.remove(item);
            }
        }
    }

    private void removeItemsWithSameGroup(Item item) {
        Item it;
        for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
            it = iterator.next();
            final String group = it.getGroup();
            if (!TextUtils.isEmpty(group) && group.equals(item.getGroup())) {
                iterator.remove();
                if (quantities.containsKey(it)) {
                    quantities.remove(it);
                }
            }
        }

    }

    public int getQuantity(Item item) {
        if (!quantities.containsKey(item)) {
            return 0;
        } else {
            return quantities.get(item);
        }
    }

    public void selectNoNeed() {
        noNeed = true;
        clear();
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
        quantities.clear();
    }

    public String getItemNames() {
        if (!hasSelectedItem()) {
            return "";
        }
        List<String> names = new ArrayList<>(items.size());
        for (Item item : items) {
            String name = item.getName();

            // get quantity of the item
            Integer quantity = quantities.get(item);
            if (null != quantity && quantity > 1) {
                // For counts 2 and 1 this gives, for example, "Coke ×2,Fries".
                name = name + " ×" + quantity;
            }

            names.add(name);
        }
        return StringUtil.join(names, ",");
    }

    public double getTotal() {
        BigDecimal result = BigDecimal.ZERO;
        if (!hasSelectedItem()) {
            return result.doubleValue();
        }
        for (Item item : items) {
            int quantity = getQuantity(item);
            // new BigDecimal(double) keeps the double's exact binary value, so the sum is only as
            // exact as the prices; price 12.5 at quantity 2 plus price 8 at quantity 1 gives 33.0.
            result = result.add(new BigDecimal(item.getPrice()).multiply(new BigDecimal(quantity)));
        }
        return result.doubleValue();
    }

    public boolean isCombo() {
        return this.group.isModifier() || this.group.getMin() > 1 || this.group.getMax() > 1;
    }

    public int getSelectedItemCount() {
        if (null == items) {
            return 0;
        }
        if (group.isRepeat()) {
            int selected = 0;
            for (Item item : items) {
                // In repeat groups every repeat counts: item A at 2 and item B at 1 give 3.
                selected += quantities.get(item);
            }
            return selected;
        }
        return items.size();
    }

    public boolean isCompleted() {
        if (this.noNeed
                || this.group.isModifier()
                || this.group.isOptional()) {
            // These cases need no minimum count.
            return true;
        }
        int min = this.group.getMin();
        return this.getSelectedItemCount() >= min;
    }

    // a max of 100 means no limit
    private boolean canAddItem() {
        int max = this.group.getMax();
        if (max == 100) {
            return true;
        }
        int selected = this.getSelectedItemCount();
        // With max 3 and 3 already selected, adding is refused.
        return selected < max;
    }
}
