package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A member's bookmark; contentId is the store id as a string when type is "Store".
 */
public class Bookmark extends Data {

	private String contentId;
	private String type;
	private boolean favorite;
	private Store store;

	public String getContentId() {
		return contentId;
	}

	public String getType() {
		return type;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public Store getStore() {
		return store;
	}
}
