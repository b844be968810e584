package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A cuisine of startup "filters.styles": code and display name.
 */
public class Filter extends Data {

	private String value;
	private String display;

	public String getValue() {
		return value;
	}

	public String getDisplay() {
		return display;
	}
}
