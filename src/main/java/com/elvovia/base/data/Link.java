package com.elvovia.base.data;

/**
 * A link of a brand or group (e.g. a T&C page). Filled from JSON by Data.transform.
 */
public class Link extends Data {

	private static final long serialVersionUID = 1L;

	private String url, title, action;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
