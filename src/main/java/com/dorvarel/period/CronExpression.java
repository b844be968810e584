package com.dorvarel.period;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A Quartz-style cron expression "sec min hour day-of-month month day-of-week [year]". A field
 * takes *, numbers, names (JAN-DEC, SUN-SAT = 1-7), lists a,b, ranges a-b (which may wrap) and
 * steps x/n or a-b/n. Day-of-month or day-of-week may be "?" (not used); day-of-month may be "L"
 * (last day); day-of-week may be "L" (Saturday), "xL" (last x of the month) or "x#n" (n-th x).
 * For example "* * 9-17 ? * MON-FRI" holds on weekdays from 9:00:00 to 17:59:59.
 */
public class CronExpression {
	protected static final int SECOND = 0, MINUTE = 1, HOUR = 2, DAY_OF_MONTH = 3, MONTH = 4, DAY_OF_WEEK = 5, YEAR = 6;
	/** Markers that getSet holds for "*" (besides every value) and for "?". */
	protected static final int ALL_SPEC = 99, NO_SPEC = 98;
	private static final int[] MIN = {0, 0, 0, 1, 1, 1, 1970};
	private static final int[] MAX = {59, 59, 23, 31, 12, 7, 2199};
	private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
	private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

	private final List<TreeSet<Integer>> sets = new ArrayList<TreeSet<Integer>>();
	private boolean lastDayOfMonth;
	private int lastDayOfWeek, nthDayOfWeek, nth;
	private TimeZone timeZone = TimeZone.getDefault();

	public CronExpression(String expression) throws ParseException {
		if (expression == null) {
			throw new ParseException("No cron expression", 0);
		}
		String[] fields = expression.trim().toUpperCase(Locale.US).split("\\s+");
		if (fields.length < 6 || fields.length > 7) {
			throw new ParseException("A cron expression has 6 or 7 fields: " + expression, 0);
		}
		for (int f = SECOND; f <= YEAR; f++) {
			TreeSet<Integer> set = new TreeSet<Integer>();
			sets.add(set);
			for (String part : (f < fields.length ? fields[f] : "*").split(",")) {
				parse(f, part, set);
			}
		}
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The values of a field (SECOND … YEAR), with the ALL_SPEC / NO_SPEC markers.
	 */
	protected SortedSet<Integer> getSet(int type) {
		return sets.get(type);
	}

	/**
	 * Whether the second of date (in this expression's time zone) matches.
	 */
	public boolean isSatisfiedBy(Date date) {
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(date);
		int day = c.get(Calendar.DAY_OF_MONTH), days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int weekday = c.get(Calendar.DAY_OF_WEEK);
		TreeSet<Integer> dom = sets.get(DAY_OF_MONTH), dow = sets.get(DAY_OF_WEEK);
		boolean domOk = dom.contains(NO_SPEC) || dom.contains(day) || lastDayOfMonth && day == days;
		boolean dowOk = dow.contains(NO_SPEC) || dow.contains(weekday) || lastDayOfWeek == weekday && day + 7 > days
				|| nthDayOfWeek == weekday && (day - 1) / 7 + 1 == nth;
		return domOk && dowOk && sets.get(SECOND).contains(c.get(Calendar.SECOND))
				&& sets.get(MINUTE).contains(c.get(Calendar.MINUTE))
				&& sets.get(HOUR).contains(c.get(Calendar.HOUR_OF_DAY))
				&& sets.get(MONTH).contains(c.get(Calendar.MONTH) + 1)
				&& sets.get(YEAR).contains(c.get(Calendar.YEAR));
	}

	private void parse(int f, String s, TreeSet<Integer> set) throws ParseException {
		if (s.equals("?") && (f == DAY_OF_MONTH || f == DAY_OF_WEEK)) {
			set.add(NO_SPEC);
			return;
		} else if (s.equals("L") && f == DAY_OF_MONTH) {
			lastDayOfMonth = true;
			return;
		} else if (s.equals("L") && f == DAY_OF_WEEK) {
			s = "7";
		} else if (s.length() > 1 && s.endsWith("L") && f == DAY_OF_WEEK) {
			lastDayOfWeek = number(f, s.substring(0, s.length() - 1));
			return;
		} else if (s.indexOf('#') > 0 && f == DAY_OF_WEEK) {
			nthDayOfWeek = number(f, s.substring(0, s.indexOf('#')));
			nth = number(DAY_OF_WEEK, s.substring(s.indexOf('#') + 1));
			if (nth > 5) {
				throw error(s, s.indexOf('#') + 1);
			}
			return;
		}
		boolean all = s.startsWith("*"), range = all;
		int start = MIN[f], end = MAX[f], step = 1, pos = all ? 1 : 0;
		if (!all) {
			ValueSet v = value(f, s, 0);
			start = end = v.value;
			pos = v.pos;
			if (pos < s.length() && s.charAt(pos) == '-') {
				v = value(f, s, pos + 1);
				end = v.value;
				pos = v.pos;
				range = true;
			}
		}
		if (pos < s.length() && s.charAt(pos) == '/') {
			try {
				step = Integer.parseInt(s.substring(pos + 1));
			} catch (NumberFormatException e) {
				step = 0;
			}
			if (step <= 0) {
				throw error(s, pos + 1);
			}
			// "x/n" runs from x to the end of the field
			end = range ? end : MAX[f];
			pos = s.length();
		}
		if (pos != s.length()) {
			throw error(s, pos);
		}
		if (all && step == 1) {
			set.add(ALL_SPEC);
		}
		int size = MAX[f] - MIN[f] + 1;
		int span = end >= start ? end - start : end - start + size;
		for (int i = 0; i <= span; i += step) {
			set.add(start + i > MAX[f] ? start + i - size : start + i);
		}
	}

	/**
	 * Reads the number or name at pos; pos of the result is just after it.
	 */
	private ValueSet value(int f, String s, int pos) throws ParseException {
		int end = pos;
		while (end < s.length() && Character.isLetterOrDigit(s.charAt(end))) {
			end++;
		}
		String token = s.substring(pos, end);
		int name = f == MONTH ? MONTHS.indexOf(token) : f == DAY_OF_WEEK ? DAYS.indexOf(token) : -1;
		ValueSet v = new ValueSet();
		try {
			v.value = name >= 0 ? name + 1 : Integer.parseInt(token);
		} catch (NumberFormatException e) {
			throw error(s, pos);
		}
		if (v.value < MIN[f] || v.value > MAX[f]) {
			throw error(s, pos);
		}
		v.pos = end;
		return v;
	}

	private int number(int f, String s) throws ParseException {
		ValueSet v = value(f, s, 0);
		if (v.pos != s.length()) {
			throw error(s, v.pos);
		}
		return v.value;
	}

	private static ParseException error(String field, int pos) {
		return new ParseException("Invalid cron field: " + field, pos);
	}
}
