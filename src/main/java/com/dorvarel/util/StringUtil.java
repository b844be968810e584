/*
 * Static helpers for text the app shows or checks: prices, dates, input checks for passwords,
 * phone numbers, e-mail, Octopus numbers and remarks, number abbreviation, and a transformation
 * that masks the start of a text field. The methods are independent except in two places.
 * isValidCakeRemark runs containsInvalidRemarkSymbol first and then getNumberOfEnglishCharacter.
 * formatToNumberLetter reads the shared suffixes table, which is filled once in the static block
 * and not changed afterwards. Date helpers build a fresh SimpleDateFormat on each call, using the
 * app locale from AppUtility and the device's default time zone unless noted.
 */
package com.dorvarel.util;

import android.content.res.Configuration;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StrikethroughSpan;
import android.util.Patterns;
import android.view.View;

import com.elvovia.util.AppUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Keys are powers of 1000 mapped to their suffix letter; floorEntry in formatToNumberLetter
	 * picks the largest key not above the value, so 2,500,000 selects 1000000L and "M".
	 */
	private static final NavigableMap<Long, String> suffixes = new TreeMap<Long, String>();
	static {
		suffixes.put(1000L, "k");
		suffixes.put(1000000L, "M");
		suffixes.put(1000000000L, "G");
		suffixes.put(1000000000000L, "T");
		suffixes.put(1000000000000000L, "P");
		suffixes.put(1000000000000000000L, "E");
	}

	/**
	 * Math.floor drops the fraction instead of rounding, so 12.99 gives "$12" and -0.5 gives
	 * "$-1"; with strikeThrough the span covers the whole text, dollar sign included.
	 */
	public static SpannableStringBuilder getPriceSpannableString(double price, boolean strikeThrough) {
		String priceStr = "$" + (int) Math.floor(price);
		SpannableStringBuilder ssb;
		Parcel parcel = Parcel.obtain();
		ssb = new SpannableStringBuilder(priceStr);
		if (strikeThrough) {
			ssb.setSpan(new StrikethroughSpan(), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		parcel.recycle();
		return ssb;
	}

	/**
	 * Produces two lines: day/month/year, then the full weekday name in the app locale.
	 */
	public static String getDayTimeFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\nEEEE", AppUtility.getAppLocale(MainApplication.getApp()));
		return sdf.format(calendar.getTime());
	}

	public static String getDayTimeNoWeekFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", AppUtility.getAppLocale(MainApplication.getApp()));
		return sdf.format(calendar.getTime());
	}

	/**
	 * "M" yields the month number without padding, 1 to 12.
	 */
	public static String getMonthFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("M", AppUtility.getAppLocale(MainApplication.getApp()));
		return monthDayFormat.format(calendar.getTime());
	}

	/**
	 * "dd" pads the day of month to two digits.
	 */
	public static String getDayFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("dd", AppUtility.getAppLocale(MainApplication.getApp()));
		return monthDayFormat.format(calendar.getTime());
	}

	public static String getWeekFormat(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("EEEE", AppUtility.getAppLocale(MainApplication.getApp()));
		return monthDayFormat.format(calendar.getTime());
	}

	/**
	 * "ha" gives the GMT+8 hour without padding plus the marker, e.g. "2PM"; Locale.US keeps
	 * the marker in English.
	 */
	public static String getHourFormat(long time) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		calendar.setTimeInMillis(time);
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("ha", Locale.US);
		// The formatter does not take its zone from the Calendar, because getTime carries only the
		// instant, so GMT+8 must be set on the formatter itself; without this the hour would
		// follow the device zone.
		monthDayFormat.setTimeZone(calendar.getTimeZone());
		return monthDayFormat.format(calendar.getTime());
	}

	/**
	 * Expects day/month/year separated by slashes, drops everything from the first "(" on, and
	 * reorders the parts as year-month-day joined by dashes, so "dd/MM/yyyy(x)" becomes
	 * "yyyy-MM-dd"; fewer than three slash parts throws ArrayIndexOutOfBoundsException and null
	 * throws NullPointerException.
	 */
	public static String getYearMonthDateFormat(String dateStr) {
		final String dateStr2 = dateStr.split("\\(")[0];
		String[] splitTime = dateStr2.split("/");
		StringBuilder sb = new StringBuilder();
		sb.append(splitTime[2]);
		sb.append("-");
		sb.append(splitTime[1]);
		sb.append("-");
		sb.append(splitTime[0]);
		return sb.toString();
	}

	/**
	 * Whitespace-only text is not blank; only null or length 0 returns true.
	 */
	public static boolean isBlank(String str) {
		return (str == null || str.isEmpty());
	}

	/**
	 * Checks length only, so "abcdef" passes; null throws NullPointerException.
	 */
	public static boolean has6OrMoreDigits(String str) {
		return str.length() >= 6;
	}

	/**
	 * Length check only, any characters allowed; null returns false.
	 */
	public static boolean mustBe8Digits(String str) {
		return (str != null && str.length() == 8);
	}

	/**
	 * Needs at least 8 characters with at least one ASCII letter and one digit in any order,
	 * enforced by the two lookaheads; "." does not match line terminators, so text with a newline
	 * fails, and null throws.
	 */
	public final static boolean isValidPassword(String target) {
		Pattern pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,}$");
		Matcher matcher = pattern.matcher(target);
		return matcher.matches();
	}

	/**
	 * Exactly eight ASCII digits with a first digit from 2 to 9, so "21234567" passes and
	 * "12345678" fails; null throws.
	 */
	public final static boolean isValidPhoneNumber(String target) {
		return target.matches("^[2-9]\\d{7}$");
	}

	/**
	 * Android's EMAIL_ADDRESS pattern must match the whole text, not just part of it.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Results of isValidCakeRemark; each limit constant names the length cap for that kind of
	 * text.
	 */
	public static enum RemarkValidationResult {
		valid, more_than_30_english_characters, more_than_16_chinese_words, more_than_20_mixing_words,
		invalid_symbols
	}

	/**
	 * Null or empty is valid. The symbol check runs first, so a disallowed character yields
	 * invalid_symbols even for long text. The length cap then depends on content: 30 for text with
	 * no CJK ideographs, 16 for text made only of them, 20 when mixed.
	 */
	public static RemarkValidationResult isValidCakeRemark(String str) {
		if (TextUtils.isEmpty(str)) {
			return RemarkValidationResult.valid;
		}
		if (containsInvalidRemarkSymbol(str)) {
			return RemarkValidationResult.invalid_symbols;
		}

		int englishCount = -1;
		int chineseCount = 0;
		int totalCount = str.length();
		// "English" here means any character outside the CJK ideograph blocks, so digits, spaces
		// and the full-width punctuation allowed by the symbol check all count toward it.
		englishCount = getNumberOfEnglishCharacter(str);

		if (totalCount == englishCount) { // all english
			AQUtility.debug("all english", englishCount);
		} else if (totalCount > englishCount) {
			AQUtility.debug("english count", englishCount);

			// Example: "Happy 生日" has 8 characters, 6 outside the CJK blocks (the space included)
			// and 2 inside, so it is mixed and valid because 8 is not above 20.
			chineseCount = totalCount - englishCount;
			AQUtility.debug("chinese count", chineseCount);
		}

		if (englishCount > 0 && chineseCount > 0) { // mixing
			if (totalCount > 20) {
				return RemarkValidationResult.more_than_20_mixing_words;
			} else {
				return RemarkValidationResult.valid;
			}
		} else if (englishCount == 0) { // chinese
			if (totalCount > 16) {
				return RemarkValidationResult.more_than_16_chinese_words;
			} else {
				return RemarkValidationResult.valid;
			}
		} else {
			// Every character is outside the CJK blocks here.
			if (totalCount > 30) {
				return RemarkValidationResult.more_than_30_english_characters;
			} else {
				return RemarkValidationResult.valid;
			}
		}
	}

	/**
	 * True when any character falls outside the allowed set. That set is ideographs from the CJK
	 * Unified Ideographs block, ASCII letters and digits, space, and comma, full stop, exclamation
	 * and question marks in ASCII and full-width forms. Empty text matches the pattern and gives
	 * false. The pattern is compiled on every call.
	 */
	public static boolean containsInvalidRemarkSymbol(String str) {
		Pattern pattern = Pattern.compile("^([\\p{InCJKUnifiedIdeographs}0-9a-zA-Z,.!?，。！？ ]*)$");
		Matcher matcher = pattern.matcher(str);
		return !matcher.matches();
	}

	/**
	 * Classifies each char, not each code point, so a character stored as a surrogate pair adds 2
	 * to the count.
	 */
	public static int getNumberOfEnglishCharacter(String str) {
		int numberOfEnglishCharacter = 0;
		for (int index = 0; index < str.length(); index++) {
			char character = str.charAt(index);
			Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(character);
			if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock)
					|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(unicodeBlock)
					|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(unicodeBlock)) {
				// not english
			} else {
				numberOfEnglishCharacter++;
			}
		}
		return numberOfEnglishCharacter;
	}

	/**
	 * Returns true as soon as one char lies outside the ranges isEmojiCharacter accepts.
	 * Characters above the Basic Multilingual Plane, many emoji among them, are stored as
	 * surrogate pairs whose halves fall in the excluded 0xD800–0xDFFF gap, so they lead to true.
	 */
	public static boolean containsEmoji(String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isEmojiCharacter(codePoint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts NUL, tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD; surrogates,
	 * 0xFFFE, 0xFFFF and the remaining control characters give false.
	 */
	public static boolean isEmojiCharacter(char codePoint) {
		return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD)
				|| ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
				|| ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
	}

	/**
	 * Adds a plain "s" only when the device language is English and number is above 1, so (2,
	 * "day") gives "days" while 0, 1 and negatives keep the word unchanged.
	 */
	public static String changeTextToPlural(long number, String value) {
		String valueText;
		final Configuration configuration = MainApplication.getContext().getResources().getConfiguration();
		String lang = configuration.locale.getLanguage();
		if (lang.equals("en") && number > 1) {
			valueText = value + "s";
		} else {
			valueText = value;
		}
		return valueText;
	}

	public static String dateToYearMonthDayDash(Date dateTime) {
		// Month-day-year with a 12-hour clock in the default locale and zone. The replace calls
		// lowercase the marker only when that locale prints "AM" or "PM".
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy  |  hh:mmaa");
		String date = df.format(dateTime);
		date = date.replace("AM", "am");
		date = date.replace("PM", "pm");
		return date;
	}

	public static String dateToYearMonthDaySlash(Date dateTime) {
		// Year/month/day order with the same 12-hour clock and marker handling as above.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd  hh:mmaa");
		String date = df.format(dateTime);
		date = date.replace("AM", "am");
		date = date.replace("PM", "pm");
		return date;
	}
	
	/**
	 * Locale.ENGLISH gives English month names whatever the device language; if formatting throws,
	 * the empty string is returned.
	 */
	public static String dateToMonthDayYear(Date dateTime) {
		String date = "";
		try {
			SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
			date = df.format(dateTime);
		} catch (Exception e) {
			
		}
		return date;
	}

	/**
	 * Day first, then the English month name and year; a formatting exception likewise yields "".
	 */
	public static String dateToDayMothYear(Date dateTime) {
		String date = "";
		try {
			SimpleDateFormat df = new SimpleDateFormat("dd MMMM, yyyy", Locale.ENGLISH);
			date = df.format(dateTime);
		} catch (Exception e) {
			
		}
		return date;
	}
	

	/**
	 * Takes the first run of digits in id that the negative lookahead accepts and parses it as a
	 * long, so "item42" gives 42. With no digits, the empty string fails to parse and 0 is
	 * returned, as it is for a run too long for a long.
	 */
	public static long generateNumberFromId(String msg, String id) {
		Pattern REGEX = Pattern.compile("(\\d+)(?!:.*\\d)");
		Matcher matches = REGEX.matcher(id);
		String answer = "";
		if (matches.find()) {
			answer = matches.group();
			AQUtility.debug("New Value for MSG is", answer);
		}
		long msgNumber = 0;
		try {
			msgNumber = Long.parseLong(answer);
		} catch (Exception ex) {
			AQUtility.debug(ex);
		}
		return msgNumber;
	}

	public static String formatToNumberLetter(long value) {
		// Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
		if (value == Long.MIN_VALUE)
			return formatToNumberLetter(Long.MIN_VALUE + 1);
		// A negative value is formatted as its magnitude with a leading minus, so -1500 gives
		// "-1.5k".
		if (value < 0)
			return "-" + formatToNumberLetter(-value);
		// Below 1000 no suffix applies, so 999 stays "999".
		if (value < 1000)
			return Long.toString(value); // deal with easy case

		// floorEntry cannot return null here, because value is at least 1000, the smallest key.
		Map.Entry<Long, String> e = suffixes.floorEntry(value);
		Long divideBy = e.getKey();
		String suffix = e.getValue();

		long truncated = value / (divideBy / 10); // the number part of the
													// output times 10
		boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
		// One decimal is kept only when the scaled number is below 100 and its tenths digit is
		// non-zero: 1500 gives truncated 15, so "1.5k"; 2000 gives 20, so "2k"; 12345 gives 123,
		// so "12k". Digits are cut, not rounded, so 1999 gives "1.9k".
		return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
	}

	/**
	 * Null or empty list gives ""; elements are appended in order with delim only between them, so
	 * ["a","b"] with ", " gives "a, b", and a null element appears as "null".
	 */
	public static String join(List<? extends CharSequence> list, String delim) {
		String str = "";
		if (list != null && list.size() > 0) {
			StringBuilder sb = new StringBuilder(str + list.get(0));
			for (int i = 1; i < list.size(); i++) {
				sb.append(delim).append(list.get(i));
			}
			return (sb.toString());
		}
		return str;
	}

	/**
	 * Case-sensitive substring match anywhere in the address; null throws.
	 */
	public static boolean isEmailForDevs(String email) {
		return (email.contains("devteam.example") || email.contains("cardteam.example"));
	}

	/**
	 * Pads with zeros to at least numberOfDigits digits but never truncates: (3, 7) gives "007",
	 * (2, 123) gives "123"; Locale.US keeps ASCII digits.
	 */
	public static String leadingZero(int numberOfDigits, int value) {
		if (numberOfDigits < 0 || value < 0) {
			throw new IllegalArgumentException("number of digits or number is negative");
		}

		String format = "%0" + numberOfDigits + "d";
		return String.format(Locale.US, format, value);
	}
	
	/**
	 * Null or empty counts as valid. Otherwise the trimmed text must be all digits and at least 8
	 * long, so " 12345678 " passes while "1234 5678" fails on the inner space.
	 */
	public static boolean isValidOctopusNumber(String octopusNumber) {
		if (!TextUtils.isEmpty(octopusNumber)) {
			String octopusNumberStr = octopusNumber.trim();
			if (!TextUtils.isDigitsOnly(octopusNumberStr) || octopusNumberStr.length() < 8) {
				return false;
			}
		}
		return true;
	}

	private static class MaskedCharSequence implements CharSequence {

		private CharSequence source;
		private char mask;
		private int maskIndex;

		/**
		 * @param source sequence that should be masked
		 * @param maskCharacter character used instead original charters
		 * @param maskIndex masked character count, starting from first char
		 */
		private MaskedCharSequence(CharSequence source, int maskIndex, char maskCharacter) {
			this.source = source;
			this.mask = maskCharacter;
			this.maskIndex = maskIndex;
		}

		@Override
		public int length() {
			return source.length();
		}

		/**
		 * With maskIndex 4 and mask '*', "12345678" reads as "****5678"; a maskIndex at or beyond
		 * the length masks every character.
		 */
		@Override
		public char charAt(int index) {
			if (index < maskIndex) {
				return mask;
			} else {
				return source.charAt(index);
			}
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return source.subSequence(start, end);
		}
	}

	/**
	 * The default constructor masks the first four characters with '*'. Overriding
	 * getTransformation replaces the parent's masking with this prefix-only masking.
	 */
	public static class MaskNumberTransformationMethod extends PasswordTransformationMethod {
		private char mask;
		private int maskIndex;

		public MaskNumberTransformationMethod() {
			this('*', 4);
		}

		public MaskNumberTransformationMethod(final char maskChar, final int maskChars) {
			this.mask = maskChar;
			this.maskIndex = maskChars;
		}

		@Override
		public CharSequence getTransformation(final CharSequence source, final View view) {
			return new MaskedCharSequence(source, maskIndex, mask);
		}
	}

}
