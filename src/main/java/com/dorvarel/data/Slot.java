package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.Date;
import java.util.List;

/**
 * A time slot: a booking start, or a cake pickup window "HH:mm" to "HH:mm" with sub-slots.
 */
public class Slot extends Data {

	private Date start;
	private String startTime;
	private String endTime;
	private List<Slot> subs;

	public Date getStart() {
		return start;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public List<Slot> getSubs() {
		return subs;
	}
}
