package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * One entry of the member's activity log.
 */
public class Activity extends Data {

	private String desc;
	private long create;

	public String getDesc() {
		return desc;
	}

	public long getCreate() {
		return create;
	}
}
