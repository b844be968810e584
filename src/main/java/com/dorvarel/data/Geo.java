/*
 * A top-level area that implements IRegion with its admin1 code, name and districts; unlike
 * Region, getSubs returns the stored district list, which is null if never set.
 */
package com.dorvarel.data;

import com.dorvarel.interfaces.IRegion;
import com.elvovia.base.data.Data;

import java.util.List;

/**
 * Top-level area of startup "geo" with its districts.
 */
public class Geo extends Data implements IRegion {

	private String admin1;
	private String name;
	private List<Region> subs;

	@Override
	public String getAdmin1() {
		return admin1;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Region> getSubs() {
		return subs;
	}
}
