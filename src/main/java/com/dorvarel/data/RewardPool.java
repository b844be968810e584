package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A lucky draw pool; draw5 is "Y" when five draws at once are offered.
 */
public class RewardPool extends Data {

	private String poolID;
	private String poolName;
	private String draw5;

	public String getPoolID() {
		return poolID;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getDraw5() {
		return draw5;
	}
}
