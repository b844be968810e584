package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.Map;

/**
 * A prepared search with its title and "banner" image.
 */
public class SavedQuery extends Data {

	private String title;
	private Map<String, Image> images;

	public String getTitle() {
		return title;
	}
}
