/*
 * Stores an activity period as one string, a cron expression and a daily clock window joined by "
 * :: ", as in "<cron> :: 09:00 - 18:00", and decides whether a moment lies inside it. toPeriod
 * builds that string, and getParts splits it for getCronExpression, getTimeRange and isValid.
 * isActiveTimeRange requires both the cron match and the clock window, each judged in GMT+8. The
 * list overloads count a list as active when any one period is. Time and TimeRange parse and print
 * the "HH:mm" and "HH:mm - HH:mm" forms.
 */
package com.dorvarel.util;

import com.dorvarel.period.CronExpression;
import com.dorvarel.period.CronUtility;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimePeriodUtility {
	private static final String DELIMITER = " :: ";

	public static String toPeriod(String cronExpression, TimeRange timeRange) {
		return cronExpression + DELIMITER + timeRange.toString();
	}

	public static String getCronExpression(String period) {
		final String[] parts = getParts(period);
		if (parts == null) {
			return null;
		}
		return parts[0];
	}

	public static TimeRange getTimeRange(String period) {
		final String[] parts = getParts(period);
		if (parts == null) {
			return null;
		}
		// If the second part lacks " - ", the TimeRange keeps null ends and its toString throws.
		return new TimeRange(parts[1]);
	}

	public static boolean isValid(String period) {
		return getParts(period) != null;
	}

	/**
	 * Requires exactly two parts. Text without the delimiter, or with nothing after it (split
	 * drops trailing empty strings), gives null. A null period throws NullPointerException.
	 */
	private static String[] getParts(String period) {
		final String[] parts = period.split(DELIMITER);
		if (parts == null || parts.length != 2) {
			return null;
		}
		return parts;
	}

	/**
	 * A null or empty list gives null. Periods that fail to split are skipped, and an all-invalid
	 * list gives "". Two valid periods give "09:00 - 12:00, 14:00 - 18:00".
	 */
	public static String getReadableTimeRanges(List<String> period) {
		if (period == null || period.size() < 1) {
			return null;
		}
		String timeRangeStr = "";
		for (String per : period) {
			final TimeRange timeRange = TimePeriodUtility.getTimeRange(per);
			if (timeRange == null) {
				continue;
			}
			if (timeRangeStr.equals("")) {
				timeRangeStr += timeRange.toString();
			} else {
				timeRangeStr = timeRangeStr + ", " + timeRange.toString();
			}
		}
		return timeRangeStr;
	}

	/**
	 * Only the first period's cron part is read; a ParseException gives null.
	 */
	public static boolean[] getDays(List<String> period) {
		if (period == null || period.size() < 1) {
			return null;
		}
		final String per = period.get(0);
		try {
			return CronUtility.getCronWeekdays(getCronExpression(per));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The whole string goes to CronExpression, with no " :: " split. Null means no restriction and
	 * returns true; any exception during parsing or matching returns false.
	 */
	public static boolean isActiveDuration(String period, long timeInMills) {
		if (period == null) {
			return true;
		}
		try {
			CronExpression cronExpression = new CronExpression(period);
			cronExpression.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			boolean satisfiedBy = cronExpression.isSatisfiedBy(new Date(timeInMills));
			return satisfiedBy;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null or empty list means no restriction, so always active.
	 */
	public static boolean isActiveDuration(List<String> period, long timeInMills) {
		if (period == null || period.size() == 0) {
			return true;
		}
		for (String per : period) {
			final boolean activeTimeRange = isActiveTimeRange(per, timeInMills);
			if (activeTimeRange) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A period that fails to split returns true as unrestricted. Otherwise the cron, in GMT+8, and
	 * the clock window must both match, and any exception gives false.
	 */
	public static boolean isActiveTimeRange(String period, long timeInMills) {
		try {
			final String cron = getCronExpression(period);
			final TimePeriodUtility.TimeRange timeRange = TimePeriodUtility.getTimeRange(period);
			if (cron == null || timeRange == null) {
				return true;
			}
			CronExpression cronExpression = new CronExpression(cron);
			cronExpression.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			boolean satisfiedBy = cronExpression.isSatisfiedBy(new Date(timeInMills));
			if (satisfiedBy && timeRange.isSatisfied(timeInMills)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads only the clock windows, not the cron parts. Returns today's end time for the first
	 * window containing timeInMills, otherwise Long.MAX_VALUE. A period without " :: " throws
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	public static long getNextEndTime(List<String> period, long timeInMills) {
		if (period == null) {
			return Long.MAX_VALUE;
		}
		for (String per : period) {
			String[] timeRange = per.split(DELIMITER)[1].split(" - ");
			TimePeriodUtility.Time start = new TimePeriodUtility.Time(timeRange[0]);
			TimePeriodUtility.Time end = new TimePeriodUtility.Time(timeRange[1]);
			if (timeInMills >= start.getCurrentTimeInMillis() && timeInMills <= end.getCurrentTimeInMillis()) {
				return end.getCurrentTimeInMillis();
			}
		}
		return Long.MAX_VALUE;
	}

	private static class TimeRange {
		private static final String SYM_TIMERANGE = " - ";
		private Time start;
		private Time end;

		public TimeRange(Time startTime, Time endTime) {
			this.start = startTime;
			this.end = endTime;
		}

		public TimeRange(String timeRangeStr) {
			String[] times = timeRangeStr.split(SYM_TIMERANGE);

			if (times != null && times.length == 2) {
				start = new Time(times[0]);
				end = new Time(times[1]);
			}
		}

		public Time getStart() {
			return start;
		}

		public void setStart(Time start) {
			this.start = start;
		}

		public Time getEnd() {
			return end;
		}

		public void setEnd(Time end) {
			this.end = end;
		}

		@Override
		public String toString() {
			return start.toString() + SYM_TIMERANGE + end.toString();
		}

		/**
		 * Both bounds sit on the current date in GMT+8, not on the date of timeInMills, and both
		 * are inclusive. A window whose end is before its start, such as 22:00 - 02:00, matches no
		 * moment. The end bound keeps MILLISECOND at 0 because the same Calendar is reused.
		 */
		public boolean isSatisfied(long timeInMills) {
			final Calendar acalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
			acalendar.set(Calendar.HOUR_OF_DAY, start.getHour());
			acalendar.set(Calendar.MINUTE, start.getMinute());
			acalendar.set(Calendar.SECOND, 0);
			acalendar.set(Calendar.MILLISECOND, 0);
			final long startMillis = acalendar.getTimeInMillis();

			acalendar.set(Calendar.HOUR_OF_DAY, end.getHour());
			acalendar.set(Calendar.MINUTE, end.getMinute());
			acalendar.set(Calendar.SECOND, 0);
			final long endMillis = acalendar.getTimeInMillis();

			return (timeInMills >= startMillis && timeInMills <= endMillis);
		}
	}

	public static class Time {
		private static final String SYM_TIME = ":";
		private int hour;
		private int minute;

		public Time() {
			hour = 0;
			minute = 0;
		}

		/**
		 * "9:5" gives hour 9 and minute 5, printed as "09:05". Text that does not split into
		 * exactly two parts leaves 00:00, and non-numeric parts throw NumberFormatException.
		 */
		public Time(String timeStr) {
			String[] times = timeStr.split(SYM_TIME);

			if (times != null && times.length == 2) {
				this.hour = Integer.valueOf(times[0]);
				this.minute = Integer.valueOf(times[1]);
			}
		}

		public Time(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		@Override
		public String toString() {
			return getHour(hour) + SYM_TIME + getMinute(minute);
		}

		/**
		 * Pads single digits to two characters for the "HH:mm" form.
		 */
		public String getHour(int hour) {
			return hour > 9 ? String.valueOf(hour) : "0" + hour;
		}

		public String getMinute(int minute) {
			return minute > 9 ? String.valueOf(minute) : "0" + minute;
		}

		/**
		 * Returns today's date in GMT+8 at this hour and minute, with seconds and milliseconds
		 * zeroed.
		 */
		public long getCurrentTimeInMillis() {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
			calendar.set(Calendar.HOUR_OF_DAY, getHour());
			calendar.set(Calendar.MINUTE, getMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}
	}
}
