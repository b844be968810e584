/*
 * Holds an id and a set of queue figures and labels as plain fields, each with a getter and
 * setter. It has no logic or validation of its own.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

public class Meta extends Data {

	/**
	 * The id, prefix and name stay null and every long queue field stays 0 until set, so a reader
	 * cannot tell an unset figure from a real zero.
	 */
	private String id;
	private long queueAverage;
	private long queueHistory;
	private long queueTickets;
	private long queueLast;
	private long queueCurrent;
	private long queueRange;
	private String queuePrefix;
	private String queueName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getQueueAverage() {
		return queueAverage;
	}

	public void setQueueAverage(long queueAverage) {
		this.queueAverage = queueAverage;
	}

	public String getQueuePrefix() {
		return queuePrefix;
	}

	public void setQueuePrefix(String queuePrefix) {
		this.queuePrefix = queuePrefix;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public long getQueueHistory() {
		return queueHistory;
	}

	public void setQueueHistory(long queueHistory) {
		this.queueHistory = queueHistory;
	}

	public long getQueueTickets() {
		return queueTickets;
	}

	public void setQueueTickets(long queueTickets) {
		this.queueTickets = queueTickets;
	}

	public long getQueueLast() {
		return queueLast;
	}

	public void setQueueLast(long queueLast) {
		this.queueLast = queueLast;
	}

	public long getQueueCurrent() {
		return queueCurrent;
	}

	public void setQueueCurrent(long queueCurrent) {
		this.queueCurrent = queueCurrent;
	}

	public long getQueueRange(){
		return queueRange;
	}

	public void setQueueRange(long queueRange) {
		this.queueRange = queueRange;
	}
}
