/*
 * Holds one record of the member: its creation time, brand, store, location and CRM fields, all
 * read-only.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A rewards, stamp or spending record of the member.
 */
public class Record extends Data {

	private long create;
	private Brand brand;
	private Store store;
	private Location location;
	private RecordCrm crm;

	public long getCreate() {
		return create;
	}

	public Brand getBrand() {
		return brand;
	}

	public Store getStore() {
		return store;
	}

	public Location getLocation() {
		return location;
	}

	public RecordCrm getCrm() {
		return crm;
	}
}
