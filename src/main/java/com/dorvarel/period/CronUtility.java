/*
 * Converts between cron strings and hour and weekday selections. The static getters parse an
 * expression through the inherited parser and read its hour and day-of-week value sets. The two
 * builders go the other way, turning an hour range, or a 24-slot hour mask, plus a 7-slot weekday
 * mask back into a string. Each getter builds a fresh private instance, so calls share no state,
 * and a malformed expression surfaces as ParseException.
 */
package com.dorvarel.period;

import java.text.ParseException;
import java.util.TreeSet;

public class CronUtility extends CronExpression {
	private CronUtility(String cronExpression) throws ParseException
	{
		super(cronExpression);
	}

	private boolean[] getWeekdays()
	{
		// Day value n sets slot n-1, and values outside 1..7 are skipped.
		boolean[] weekdays = new boolean[7];
		// field 5: day of week
		TreeSet<Object> days = new TreeSet<Object>(getSet(5));
		for (Object dayValue : days) {
			// Going through String.valueOf accepts any element type whose text is a decimal
			// integer.
			Integer day = Integer.valueOf(String.valueOf(dayValue));
			if (isValidDay(day)) {
				weekdays[day-1] = true;
			}
		}
		return weekdays;
	}
	
	private boolean[] getTimeHours()
	{
		// Hours index the array directly, so hour 0 is slot 0, and values outside 0..23 are
		// dropped.
		boolean[] hours = new boolean[24];
		// field 2: hour
		TreeSet<Object> hourSet = new TreeSet<Object>(getSet(2));
		for (Object hourValue : hourSet) {
			Integer hour = Integer.valueOf(String.valueOf(hourValue));
			if (isValidHour(hour)) {
				hours[hour] = true;
			}
		}
		return hours;
	}
	
	private int getStartHour()
	{
		// Copying into a TreeSet sorts the values, so first() is the smallest hour; an empty set
		// gives 0.
		TreeSet<Object> hourSet = new TreeSet<Object>(getSet(2));
		if (hourSet.isEmpty())
			return 0;
		return Integer.valueOf(String.valueOf(hourSet.first()));
	}
	
	private int getEndHour()
	{
		TreeSet<Object> hourSet = new TreeSet<Object>(getSet(2));
		if (hourSet.isEmpty())
			return 0;
		Integer lastHour = Integer.valueOf(String.valueOf(hourSet.last()));
		// A largest value of 99 is discarded in favour of the next largest, e.g. {8, 17, 99} gives
		// 17.
		if (lastHour == 99) {
			hourSet.remove(lastHour);
			lastHour = Integer.valueOf(String.valueOf(hourSet.last()));
		}
		if (lastHour == null)
			return 0;
		
		return lastHour.intValue();
	}
	
	public static int getCronStartHour(String cronExpression) throws ParseException
	{
		CronUtility newInstance = new CronUtility(cronExpression);
		int startHour = newInstance.getStartHour();
		return startHour;
	}
	
	public static int getCronEndHour(String cronExpression) throws ParseException
	{
		CronUtility newInstance = new CronUtility(cronExpression);
		return newInstance.getEndHour();
	}
	
	public static boolean[] getCronWeekdays(String cronExpression) throws ParseException
	{
		CronUtility newInstance = new CronUtility(cronExpression);
		return newInstance.getWeekdays();
	}
	
	public static boolean[] getCronTimeHours(String cronExpression) throws ParseException
	{
		CronUtility newInstance = new CronUtility(cronExpression);
		return newInstance.getTimeHours();
	}
	
	public static String buildCronExpression(int startHour, int endHour, boolean[] weekdays)
	{
		String[] cronDays = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
		// For example, 8 and 17 with only slots 1 to 5 set give "* * 8-17 ? *
		// MON,TUE,WED,THU,FRI".
		if (startHour < 0 || startHour >= 24 || endHour < 0 || endHour >= 24 || weekdays == null || weekdays.length != cronDays.length) {
			throw new IllegalArgumentException();
		}
		
		boolean noDaySet = true;
		String dayString = "";
		for (int i = 0; i < weekdays.length; ++i) {
			if (weekdays[i]) {
				if (dayString.length() > 0) {
					dayString += ",";
				}
				dayString += cronDays[i];
				noDaySet = false;
			}
		}
		
		// A weekday mask with every slot false is rejected.
		if (noDaySet) {
			throw new IllegalArgumentException();
		}

        return "* * " + startHour + "-" + endHour + " ? * " + dayString;
	}

	/**
	 * Lists each set hour separately instead of a range, e.g. hours 9 and 14 with only slot 0 set
	 * give "* * 9,14 ? * SUN".
	 */
	public static String buildCronExpression(boolean[] hours, boolean[] weekdays)
	{
		String[] cronDays = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
		if (hours == null || hours.length != 24 
				|| weekdays == null || weekdays.length != cronDays.length) {
			throw new IllegalArgumentException();
		}
		
		boolean noDaySet = true;
		String dayString = "";
		for (int i = 0; i < weekdays.length; ++i) {
			if (weekdays[i]) {
				if (dayString.length() > 0) {
					dayString += ",";
				}
				dayString += cronDays[i];
				noDaySet = false;
			}
		}
		
		if (noDaySet) {
			throw new IllegalArgumentException();
		}

		boolean noHourSet = true;
		String hourString = "";
		for (int i = 0; i < hours.length; ++i) {
			if (hours[i]) {
				if (hourString.length() > 0) {
					hourString += ",";
				}
				hourString += i;
				noHourSet = false;
			}
		}
		
		// An all-false hour mask is rejected, the same as an empty weekday mask.
		if (noHourSet) {
			throw new IllegalArgumentException();
		}
		
        return String.format("* * %s ? * %s",hourString,dayString);		
	}

	private boolean isValidDay(int day) {
		return day == 1 || day == 2 || day == 3 || day == 4 
				|| day == 5 || day == 6 || day == 7;
	}
	
	private boolean isValidHour(int hour) {
		return hour >= 0 && hour <= 23;
	}
}
