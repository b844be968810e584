package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice within a category: pick min to max of its items. A modifier group changes the item
 * chosen before it; an optional one may be skipped; in a repeat one an item may be picked again.
 */
public class ItemGroup extends Data {

	private String id;
	private String name;
	private int min;
	private int max;
	private boolean modifier;
	private boolean optional;
	private boolean repeat;
	private List<Item> items;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isModifier() {
		return modifier;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isRepeat() {
		return repeat;
	}

	/**
	 * The list itself (never null), so callers may add to it.
	 */
	public List<Item> getItems() {
		if (items == null) {
			items = new ArrayList<Item>();
		}
		return items;
	}

	/**
	 * The published items, in order; a new list on each call.
	 */
	public List<Item> getPublishedItem() {
		List<Item> list = new ArrayList<Item>();
		for (Item item : getItems()) {
			if (item.isPublished()) {
				list.add(item);
			}
		}
		return list;
	}
}
