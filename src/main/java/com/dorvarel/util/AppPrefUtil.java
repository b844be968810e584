/*
 * Wraps PrefUtility to store and read two boolean flags under fixed keys, each read as false when
 * never set.
 */
package com.dorvarel.util;

import com.elvovia.util.PrefUtility;

/**
 * Application preference utility class
 */
public class AppPrefUtil {

	/**
	 * These key strings are what is saved; changing one makes reads miss previously stored values.
	 */
	private static final String MENU_IGNORE_TIME = "menu.ignore.time";
	
	public static void setMenuIgnoreTime(boolean what)
	{
		PrefUtility.put(MENU_IGNORE_TIME,what);
	}
	
	public static boolean isMenuIgnoreTime()
	{
		return PrefUtility.getBoolean(MENU_IGNORE_TIME, false);
	}
	
	/****************************************************************
	 * cache related flags
	 ****************************************************************/
	private static final String SHOULD_CACHE_FOR_DEBUG = "should.cache.for.debug";
	
	public static void setShouldCacheForDebug(boolean what) {
		PrefUtility.put(SHOULD_CACHE_FOR_DEBUG, what);
	}
	
	public static boolean shouldCacheForDebug() {
		return PrefUtility.getBoolean(SHOULD_CACHE_FOR_DEBUG, false);
	}
}
