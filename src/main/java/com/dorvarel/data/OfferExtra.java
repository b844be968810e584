/*
 * Holds extra offer terms as strings, with a Y-flag check and accessors whose names differ from
 * the fields they read.
 */
package com.dorvarel.data;

import android.text.TextUtils;

import com.elvovia.base.data.Data;

public class OfferExtra extends Data {

	private String isTransaferrable;
	private String ApplicableForTakeAway;
	/**
	 * These start as empty strings, so their getters return "" rather than null until set.
	 */
	protected String Usage = "";
	protected String EligibleStores = "";


	@Override
	public String toString() {
		return "OfferExtra{" +
				"isTransaferrable='" + isTransaferrable + '\'' +
				", ApplicableForTakeAway='" + ApplicableForTakeAway + '\'' +
				", Usage='" + Usage + '\'' +
				", EligibleStores='" + EligibleStores + '\'' +
				'}';
	}

	public String getApplicableForTakeAway() {
		return ApplicableForTakeAway;
	}

	public void setApplicableForTakeAway(String applicableForTakeAway) {
		ApplicableForTakeAway = applicableForTakeAway;
	}

	/**
	 * Null or empty gives false; otherwise only the exact string "Y" gives true.
	 */
	public boolean isTransaferrable() {
		if(TextUtils.isEmpty(isTransaferrable)){
			return false;
		}
		return isTransaferrable.equals("Y");
	}
	
	public String getUsagedescription(){
		return Usage;
	}
	
	public void setUsagedescription(String Usage){
		this.Usage = Usage;
	}

	/**
	 * Reads EligibleStores; its setter below is spelled setApplicablesshop.
	 */
	public String getApplicableshop(){
		return EligibleStores;
		}

	public void setApplicablesshop(String EligibleStores){
		this.EligibleStores = EligibleStores;
		}

}
