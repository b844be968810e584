package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A store tag (facility, payment…): code, display name, whether it is shown, and a local icon.
 */
public class Tag extends Data {

	private String tag;
	private String name;
	private boolean confirmed;
	private int drawableId;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}
}
