package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.Date;
import java.util.List;

/**
 * Booking availability of a store for parties of min to max seats: the bookable days (epoch
 * milliseconds), the free slots, a booking's length in minutes and the terms.
 */
public class ReservationList extends Data {

	private List<Long> dates;
	private int min;
	private int max;
	private List<Slot> availableSlots;
	private long duration = 60;
	private String tnc;

	public List<Long> getDates() {
		return dates;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public List<Slot> getAvailableSlots() {
		return availableSlots;
	}

	public long getDuration() {
		return duration;
	}

	public String getTnc() {
		return tnc;
	}

	/**
	 * True when a party of this size fits and a free slot starts in the same minute as time.
	 */
	public boolean hasAvailableSlot(int seats, Date time) {
		if (seats < min || seats > max || availableSlots == null) {
			return false;
		}
		for (Slot slot : availableSlots) {
			Date start = slot.getStart();
			if (start != null && start.getTime() / 60000 == time.getTime() / 60000) {
				return true;
			}
		}
		return false;
	}
}
