/*
 * Reads and writes the app's default SharedPreferences through static helpers that fetch the
 * context from MainApplication on each call, so the class itself caches nothing. Every write ends
 * in putRaw, which picks the editor call by the value's runtime class, stores anything else as its
 * toString text, and applies. The typed getters read the raw map and convert stored text back,
 * falling back to the default. JSON, lists and Serializable objects travel as strings. The server
 * URL, server name and boolean configs let a stored preference override the bundled resource.
 */
package com.elvovia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.elvovia.base.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static access to the app's default shared preferences and its config resources. Putting null
 * removes the key.
 */
public class PrefUtility {

	/**
	 * Key of the live base URL; getSecure appends "_dev" to it for the dev backend.
	 */
	public static final String SERVER_URL = "server_url";
	private static final String SERVER_NAME = "server_name";
	private static final String DEVICE_ID = "device_id";

	private static Context context() {
		return MainApplication.getContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/**
	 * Going through getAll gives one lookup whatever type the value was stored with, so the typed
	 * getters below can convert instead of hitting the ClassCastException a typed
	 * SharedPreferences getter throws on a mismatch.
	 */
	private static Object raw(String key) {
		return prefs().getAll().get(key);
	}

	private static void putRaw(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		// Null removes the key, so a later get returns its default; Integer, Double and every
		// other type fall to putString and come back as text.
		if (value == null) {
			e.remove(key);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			e.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			e.putFloat(key, (Float) value);
		} else {
			e.putString(key, value.toString());
		}
		// apply updates the in-memory map at once and writes to disk in the background, so a get
		// right after a put already sees the new value.
		e.apply();
	}

	public static String get(String key, String def) {
		Object v = raw(key);
		return v == null ? def : v.toString();
	}

	public static boolean getBoolean(String key, boolean def) {
		Object v = raw(key);
		// Stored text goes through parseBoolean, so "true" in any letter case gives true and any
		// other text, such as "false" or "1", gives false rather than an error.
		return v instanceof Boolean ? (Boolean) v : v == null ? def : Boolean.parseBoolean(v.toString());
	}

	public static long getLong(String key, long def) {
		Object v = raw(key);
		try {
			// Any Number is converted, so a stored Float 1.5 gives 1; text that is not a whole
			// number, such as "1.5", gives def.
			return v instanceof Number ? ((Number) v).longValue() : v == null ? def : Long.parseLong(v.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float getFloat(String key, float def) {
		Object v = raw(key);
		try {
			return v instanceof Number ? ((Number) v).floatValue() : v == null ? def : Float.parseFloat(v.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static JSONObject getJSON(String key) {
		String s = get(key, null);
		try {
			// Text that is not a JSON object is logged and gives null, the same answer as a
			// missing key.
			return s == null ? null : new JSONObject(s);
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		}
	}

	public static <T> List<T> getList(Class<T> cls, String key) {
		String s = get(key, null);
		if (s == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		try {
			JSONArray ja = new JSONArray(s);
			for (int i = 0; i < ja.length(); i++) {
				// For String each element goes through optString, so numbers become text instead
				// of failing the cast; for other classes a mismatched element throws
				// ClassCastException, which is caught below and leaves the list with the elements
				// read so far.
				list.add(cls.cast(cls == String.class ? ja.optString(i) : ja.opt(i)));
			}
		} catch (Exception e) {
			AQUtility.debug(e);
		}
		return list;
	}

	/** Reads back a Serializable stored with put(String, Serializable). */
	public static <T> T getObject(Class<T> cls, String key) {
		String s = get(key, null);
		if (s == null) {
			return null;
		}
		try {
			// NO_WRAP must match the flag used when encoding; bad Base64, a changed class or the
			// wrong class all log and give null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
			return cls.cast(in.readObject());
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		}
	}

	public static void put(String key, String value) {
		putRaw(key, value);
	}

	public static void put(String key, boolean value) {
		putRaw(key, value);
	}

	public static void put(String key, Long value) {
		putRaw(key, value);
	}

	public static void putFloat(String key, float value) {
		putRaw(key, value);
	}

	public static void put(String key, JSONObject value) {
		putRaw(key, value);
	}

	public static void putList(String key, List<?> list) {
		putRaw(key, list == null ? null : new JSONArray(list));
	}

	public static void put(String key, Serializable value) {
		String s = null;
		if (value != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(value);
				out.close();
				s = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				// On failure nothing is written, so the earlier value stays; a null value instead
				// removes the key.
				AQUtility.report(e);
				return;
			}
		}
		putRaw(key, s);
	}

	/** A stable id of this install: ANDROID_ID when there is one, else a random UUID, kept in prefs. */
	public static String getDeviceId() {
		String id = get(DEVICE_ID, null);
		// The stored id is checked first, so the first id found is kept for every later call;
		// without ANDROID_ID a random UUID is made once and saved.
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
			}
			put(DEVICE_ID, id);
		}
		return id;
	}

	/**
	 * Base URL of the backend that server_name picks (no trailing slash): LIVE preference
	 * "server_url", DEV "server_url_dev", else the config string of that name.
	 */
	public static String getSecure() {
		boolean dev = isDev();
		// An empty or missing preference falls back to the resource of the same build flavour.
		String url = get(dev ? SERVER_URL + "_dev" : SERVER_URL, null);
		if (TextUtils.isEmpty(url)) {
			url = context().getString(dev ? R.string.server_url_dev : R.string.server_url);
		}
		// Strips every trailing slash, so "host/api//" becomes "host/api" and callers can append
		// paths starting with "/".
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public static String getServer() {
		return getSecure();
	}

	private static String getServerName() {
		// Without a stored server_name the prd_build config decides; a stored value other than
		// "LIVE" or "DEV" makes both isDev and isLive false, and getSecure then uses the live key.
		return get(SERVER_NAME, getBoolConfig("prd_build") ? "LIVE" : "DEV");
	}

	public static boolean isDev() {
		return "DEV".equals(getServerName());
	}

	public static boolean isLive() {
		return "LIVE".equals(getServerName());
	}

	public static boolean isTestDevice() {
		return getBoolConfig("test_device");
	}

	/** A boolean config by name: the preference of that name, else the config resource; false when there is neither. */
	public static boolean getBoolConfig(String name) {
		Context c = context();
		// getIdentifier gives 0 when no bool resource has this name, making the default false; a
		// preference under the same name still wins over the resource.
		int id = c.getResources().getIdentifier(name, "bool", c.getPackageName());
		return getBoolean(name, id != 0 && c.getResources().getBoolean(id));
	}
}
