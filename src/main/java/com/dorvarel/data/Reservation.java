package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A table booking. start is in epoch milliseconds; customer is "<first>,<last>"; status is e.g.
 * "confirmed", "cancelled" or "rejected" (then reject holds the reason).
 */
public class Reservation extends Data {

	private String id;
	private String number;
	private Brand brand;
	private Store store;
	private long memberId;
	private int seat;
	private long start;
	private String phone;
	private String customer;
	private String status;
	private String reject;

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public Brand getBrand() {
		return brand;
	}

	public Store getStore() {
		return store;
	}

	public long getMemberId() {
		return memberId;
	}

	public int getSeat() {
		return seat;
	}

	public long getStart() {
		return start;
	}

	public String getPhone() {
		return phone;
	}

	public String getCustomer() {
		return customer;
	}

	public String getStatus() {
		return status;
	}

	public String getReject() {
		return reject;
	}

	public boolean isRejected() {
		return "rejected".equals(status);
	}
}
