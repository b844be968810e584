/*
 * Holds only a campaign's type string.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

public class Campaign extends Data {

	private String type;

	public String getType() {
		return type;
	}
}
