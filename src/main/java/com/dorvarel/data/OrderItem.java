/*
 * Holds one dish as the groups of a category and the item chosen in each. getTotal adds the chosen
 * prices. updateGroupIds and updateItemIds rebuild the id lists from the object lists; nothing
 * else keeps the ids in step, so they must be called again after either object list changes.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One ordered dish: itemGroups and items are parallel lists, items[i] being the choice made in
 * itemGroups[i].
 */
public class OrderItem extends Data {

	private String categoryId;
	private List<ItemGroup> itemGroups;
	private List<Item> items;
	private List<String> groupIds;
	private List<String> itemIds;

	public OrderItem() {
	}

	public OrderItem(String categoryId, List<ItemGroup> itemGroups, List<Item> items) {
		this.categoryId = categoryId;
		this.itemGroups = itemGroups;
		this.items = items;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public List<ItemGroup> getItemGroups() {
		return itemGroups;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Sum of the chosen items' prices.
	 */
	public double getTotal() {
		// BigDecimal.valueOf uses each double's decimal string form, so prices of 0.1 and 0.2 sum
		// to 0.3 rather than 0.30000000000000004.
		BigDecimal total = BigDecimal.ZERO;
		if (items != null) {
			for (Item item : items) {
				total = total.add(BigDecimal.valueOf(item.getPrice()));
			}
		}
		return total.doubleValue();
	}

	public List<String> getGroupIds() {
		return groupIds;
	}

	public List<String> getItemIds() {
		return itemIds;
	}

	public void updateGroupIds() {
		// A null group list leaves any earlier groupIds in place instead of clearing them;
		// updateItemIds does the same for items.
		if (itemGroups != null) {
			groupIds = new ArrayList<String>();
			for (ItemGroup group : itemGroups) {
				groupIds.add(group.getId());
			}
		}
	}

	public void updateItemIds() {
		if (items != null) {
			itemIds = new ArrayList<String>();
			for (Item item : items) {
				itemIds.add(item.getId());
			}
		}
	}
}
