package com.elvovia.util;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's display locale: kept in the preference "pref.locale" and applied as the default
 * locale and to the application's resources.
 */
public class AppUtility {

	private static final String PREF_LOCALE = "pref.locale";

	/** "zh_HK" gives zh/HK, "en" gives en; null or empty gives null. */
	public static Locale makeLocale(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		String[] parts = name.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static Locale getAppLocale(Application app) {
		Locale locale = makeLocale(PrefUtility.get(PREF_LOCALE, null));
		return locale != null ? locale : Locale.getDefault();
	}

	/** Applies and saves the locale; a null locale changes nothing. */
	public static void setAppLocale(Application app, Locale locale) {
		if (locale == null) {
			return;
		}
		Locale.setDefault(locale);
		Resources res = app.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		PrefUtility.put(PREF_LOCALE, locale.toString());
	}
}
