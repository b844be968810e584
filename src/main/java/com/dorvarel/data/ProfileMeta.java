package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.List;

/**
 * Counters of the member's open tickets, bookings and orders, and the lucky draw pools.
 */
public class ProfileMeta extends Data {

	private int ticketCount;
	private int reservationCount;
	private int orderCount;
	private List<RewardPool> rewardPools;

	public int getTicketCount() {
		return ticketCount;
	}

	public int getReservationCount() {
		return reservationCount;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public List<RewardPool> getRewardPools() {
		return rewardPools;
	}
}
