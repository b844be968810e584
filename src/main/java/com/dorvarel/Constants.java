/*
 * Holds shared compile-time values: preference keys, feature type strings, a password pattern,
 * switches for location and QR scanning, and numeric limits. As interface fields, they are all
 * implicitly public static final.
 */
package com.dorvarel;

public interface Constants {
	String ANALYTICS_TRACK_ID = "UA-00000000-0";
	String IS_NOTICE = "is.notice";
	/**
	 * The lookaheads require at least one ASCII letter and one digit anywhere, and the tail then
	 * needs eight or more characters of any kind, so "abcdefg1" passes and "abcdefgh" fails.
	 */
	String REG_EXP_PASSWORD = "^(?=.*[A-Za-z])(?=.*\\d).{8,}$";

	long MX_GROUP_ID = 10000L;

	String FEATURE_NONE = "none";
	String FEATURE_QUEUING = "queuing";
	String FEATURE_RESERVATION = "booking";
	String FEATURE_PRE_ORDER = "preorder";

	boolean ENABLE_LOCATION = false;
	boolean ENABLE_SCAN_QR_CODE = false;
	int NEARBY_DISTANCE = 3000;


	String PREF_LAST_QUERY = "pref.last.query";
	String PREF_LAST_REGION_CODES = "pref.last.region.codes";
	String PREF_LAST_LATITUDE = "pref.last.latitude";
	String PREF_LAST_LONGITUDE = "pref.last.longitude";
	String PREF_SAVED_REG_DATA = "pref.saved.reg.data";
	String PREF_SAVED_REG_DATA_TIME = "pref.saved.reg.data.time";
	String RESEND_TIMES = "pref.resend.time";

	int MAX_TICKETS_COUNT = 3;

	String PREF_STAFF_CODE = "pref.staff.code";

}
