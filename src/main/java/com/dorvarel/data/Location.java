package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * Address of a store: region name and code, mall, shop note, a short hint, the full address and
 * a one-line form, phone, opening hours and position.
 */
public class Location extends Data {

	private String region;
	private String regionCode;
	private String mall;
	private String note;
	private String hint;
	private String full;
	private String line;
	private String phone;
	private String hours;
	private double latitude;
	private double longitude;

	public String getRegion() {
		return region;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public String getMall() {
		return mall;
	}

	public String getNote() {
		return note;
	}

	public String getHint() {
		return hint;
	}

	public String getFull() {
		return full;
	}

	public String getLine() {
		return line;
	}

	public String getPhone() {
		return phone;
	}

	public String getHours() {
		return hours;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
