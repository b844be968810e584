/*
 * A district that implements IRegion with its admin1 code, name and centre coordinates; getSubs
 * always returns null, so a walk down the region tree ends at a district.
 */
package com.dorvarel.data;

import com.dorvarel.interfaces.IRegion;
import com.elvovia.base.data.Data;

import java.util.List;

/**
 * District within a Geo, with its centre.
 */
public class Region extends Data implements IRegion {

	private String admin1;
	private String name;
	private double latitude;
	private double longitude;

	@Override
	public String getAdmin1() {
		return admin1;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * A district has no subdivisions.
	 */
	@Override
	public List<Region> getSubs() {
		return null;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
