package com.elvovia.util;

import android.text.format.DateUtils;

/**
 * Time display helpers.
 */
public class TimeUtility {

	/** "5 min. ago", "2 hr. ago", "Yesterday"; a date once it is more than a week before now. */
	public static CharSequence relativeSmartTime(long now, long time) {
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	}
}
