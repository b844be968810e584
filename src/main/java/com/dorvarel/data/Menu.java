/*
 * Holds the menu's categories and its item groups; both getters return the stored lists as they
 * are, null if never set.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.List;

/**
 * The cake shop's menu.
 */
public class Menu extends Data {

	private List<Category> categories;
	private List<ItemGroup> groups;

	public List<Category> getCategories() {
		return categories;
	}

	public List<ItemGroup> getGroups() {
		return groups;
	}
}
