/*
 * Gives static access to one shared set of lottery figures, all zero until update copies them from
 * a Crm. A null Crm leaves the figures unchanged.
 */
package com.dorvarel.manager;

import com.dorvarel.data.Crm;

public class LotteryManager {
	
	private static LotteryManager singleton;
	public static LotteryManager getInstance() {
		if (singleton == null) {
			singleton = new LotteryManager();
		}
		return singleton;
	}
	
	public static void update(Crm crm) {
		if (crm != null) {
			LotteryManager instance = getInstance();
			// The lottery target goes into current, and the lottery balance into drawChances.
			instance.base = crm.getLotteryBase();
			instance.current = crm.getLotteryTarget();
			instance.rewardCount = crm.getRewardCount();
			instance.drawChances = crm.getLotteryBalance();
		}
	}
	
	private double base;
	private double current;
	private int rewardCount;
	private int drawChances;
	
	private LotteryManager() {
		
	}
	
	public static double getBase() {
		return getInstance().base;
	}
	
	public static double getCurrent() {
		return getInstance().current;
	}
	
	public static int getRewardCount() {
		return getInstance().rewardCount;
	}
	
	public static int getDrawChances() {
		return getInstance().drawChances;
	}
	
}
