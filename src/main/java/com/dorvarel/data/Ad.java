/*
 * Holds a banner or promotion as parsed fields: its type, name, the stages it applies to, start
 * and end dates, and images and links keyed by name.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Banner or promotion; "type" is e.g. "image", "referral", "referral-order", "popup".
 */
public class Ad extends Data {

	private String type;
	private String name;
	private List<String> stages;
	private Date start;
	private Date end;
	private Image image;
	private Map<String, Image> images;
	private Map<String, Link> links;

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public List<String> getStages() {
		return stages;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * The "image" key, else the "default" entry of "images".
	 */
	@Override
	public Image getImage() {
		return image != null ? image : getImage("default");
	}

	public Map<String, Link> getLinks() {
		return links;
	}

	public Link getLink(String name) {
		// Without a links map every name yields null rather than an exception.
		return links != null ? links.get(name) : null;
	}
}
