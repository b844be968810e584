package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue ticket: number seq in queue queueId for seat people. status is "waiting", "called" or
 * "cancelled"; create is in epoch milliseconds.
 */
public class Ticket extends Data {

	/** A ticket is good for 8 hours after it is taken. */
	private static final long VALID_MILLIS = 8 * 3600 * 1000;

	private String id;
	private String queueId;
	private long seq;
	private int seat;
	private String status;
	private long create;
	private String qrcode;
	private long memberId;
	private Profile member;
	private Brand brand;
	private Store store;
	private Meta meta;

	public String getId() {
		return id;
	}

	public String getQueueId() {
		return queueId;
	}

	public long getSeq() {
		return seq;
	}

	public int getSeat() {
		return seat;
	}

	public String getStatus() {
		return status;
	}

	public long getCreate() {
		return create;
	}

	public String getQrcode() {
		return qrcode;
	}

	public long getMemberId() {
		return memberId;
	}

	public Profile getMember() {
		return member;
	}

	public Brand getBrand() {
		return brand;
	}

	public Store getStore() {
		return store;
	}

	public Meta getMeta() {
		return meta;
	}

	/**
	 * The tickets neither cancelled nor older than 8 hours, in order; null gives null.
	 */
	public static List<Ticket> filterActiveTicket(List<Ticket> tickets) {
		if (tickets == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		List<Ticket> active = new ArrayList<Ticket>();
		for (Ticket ticket : tickets) {
			if (!"cancelled".equals(ticket.getStatus()) && now - ticket.getCreate() <= VALID_MILLIS) {
				active.add(ticket);
			}
		}
		return active;
	}
}
