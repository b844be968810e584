package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.List;
import java.util.Map;

/**
 * Menu category. Its first group holds the main items; later groups are options.
 */
public class Category extends Data {

	private String id;
	private String name;
	private boolean published;
	private Map<String, Image> images;
	private List<ItemGroup> groups;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isPublished() {
		return published;
	}

	public List<ItemGroup> getGroups() {
		return groups;
	}

	/**
	 * True when the first group has a published item that is not sold out.
	 */
	public boolean isMainItemAvailable() {
		if (groups == null || groups.isEmpty()) {
			return false;
		}
		for (Item item : groups.get(0).getPublishedItem()) {
			if (!item.isSoldOut()) {
				return true;
			}
		}
		return false;
	}
}
