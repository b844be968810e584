/*
 * Holds one shared cake order: the chosen category, the item group, and a list of items. After
 * every add or remove, the price total is recomputed from that list. clear resets all four for a
 * new order.
 */
package com.dorvarel.manager;

import com.dorvarel.data.Category;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;

import java.util.ArrayList;
import java.util.List;

public class CakeOrderManager {

	private static CakeOrderManager manager;
	public static CakeOrderManager getInstance() {
		if (manager == null) {
			manager = new CakeOrderManager();
		}
		return manager;
	}
	private CakeOrderManager() {	}
	
	private List<Item> items = new ArrayList<Item>();
	private Category category;
	private ItemGroup group;
	private double total = 0;
	
	public void clear() {
		items.clear();
		total = 0;
		category = null;
		group = null;
	}
	
	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		this.category = category;
	}
	
	public ItemGroup getGroup() {
		return group;
	}
	public void setGroup(ItemGroup group) {
		this.group = group;
	}
	
	/**
	 * Returns the live list; changing it directly leaves total stale until the next add or remove.
	 */
	public List<Item> getItems() {
		return items;
	}
	
	public double getTotal() {
		return total;
	}
	
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	/**
	 * Sums prices from scratch: items at 120 and 80 give 200, and removing the 120 item gives 80.
	 */
	private void calculate() {
		double total = 0;
		for (Item item : items) {
			total += item.getPrice();
		}
		this.total = total;
	}
	
	public void addCake(Item cake) {
		items.add(cake);
		calculate();
	}
	
	public void removeCake(Item cake) {
		items.remove(cake);
		calculate();
	}
}
