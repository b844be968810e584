package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.List;

/**
 * A store's queue for parties of min to max seats. Numbers run from current (now called) to last
 * (last taken) and wrap at range; periods are "<cron> :: HH:mm - HH:mm" opening times.
 */
public class Queue extends Data {

	private String id;
	private long min;
	private long max;
	private long current;
	private long last;
	private long range;
	private String prefix;
	private List<String> periods;
	private String tnc;

	public String getId() {
		return id;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public long getCurrent() {
		return current;
	}

	public long getLast() {
		return last;
	}

	public long getRange() {
		return range;
	}

	public String getPrefix() {
		return prefix;
	}

	public List<String> getPeriods() {
		return periods;
	}

	public String getTnc() {
		return tnc;
	}
}
