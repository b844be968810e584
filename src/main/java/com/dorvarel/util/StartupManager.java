/*
 * Loads and caches the app's startup configuration: a JSON request fetches it, the "data" part is
 * saved in preferences with a timestamp and the app language, and getters lazily build typed views
 * of it (tags, group links, styles, regions, version, lottery texts). Every getter reads through
 * getData, so the saved JSON survives restarts until a new response replaces it. startupCb swaps
 * in the new JSON and calls clear so the cached views are rebuilt on next access. A busy flag
 * allows one request at a time, and the listener given to check or refresh is told when it ends.
 */
package com.dorvarel.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Link;
import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.dorvarel.MainApplication;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Android;
import com.dorvarel.data.Filter;
import com.dorvarel.data.Geo;
import com.dorvarel.data.Group;
import com.dorvarel.data.Region;
import com.dorvarel.data.Tag;
import com.dorvarel.interfaces.IRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupManager {
	/**
	 * Only instance, created on first getDefault call; the private constructor keeps others from
	 * being made.
	 */
	private static StartupManager singleton;
	/**
	 * The saved "data" object, loaded lazily by getData and replaced by startupCb.
	 */
	private JSONObject jo;
	private StartupListener listener;

	private Map<String, Tag> tagMap;
	private Map<String, IRegion> regionMap;

	private Group group;
	private Map<String, Filter> styles;
	private String ticker;
	private Android version;

	private String lotteryPopup, lotteryMessage, lotteryLicence, lotteryMessage2;
	private boolean isLotteryOn;
	/**
	 * Maps each LinkType to the link identifier looked up in the group's links by getUrl and
	 * getTitle.
	 */
	private static Map<LinkType, String> urlMap = new HashMap<LinkType, String>();
	static {
		urlMap.put(LinkType.APP_TC, "appTc");
		urlMap.put(LinkType.RESERVE_TC, "reserveTc");
		urlMap.put(LinkType.QUEUE_TC, "queueTc");
		urlMap.put(LinkType.LOTTERY_TC, "lotteryTc");
		urlMap.put(LinkType.AVAILABLE_STORES, "availableStores");
		urlMap.put(LinkType.LOTTERY_STEPS, "lotterySteps");
		urlMap.put(LinkType.SURVEY, "survey");
		urlMap.put(LinkType.PRIVACY, "privacy");
		urlMap.put(LinkType.REWARDS_LIST, "rewardsList");
		urlMap.put(LinkType.FAQ, "faq");
		urlMap.put(LinkType.CONTACT_US, "contactUs");
		urlMap.put(LinkType.CAKE_TC, "cakeTc");
	}

	private List<Geo> geoList;

	/**
	 * True from sending the request until startupCb runs, so ajaxStartup and refresh don't start a
	 * second one.
	 */
	private boolean busy;

	private static String STARTUP_PREF_KEY = "elvovia.maxims.startup",
			STARTUP_PREF_TIME_KEY = "elvovia.maxims.startup.time",
			STARTUP_PREF_LANGUAGE_KEY = "elvovia.maxims.startup.language";

	public static StartupManager getDefault() {
		if (singleton == null) {
			singleton = new StartupManager();
		}

		return singleton;
	}

	public boolean isCheckRequired() {
		// With no saved timestamp pre is 0, so a check is required on first run.
		long pre = PrefUtility.getLong(STARTUP_PREF_TIME_KEY, 0);
		long now = System.currentTimeMillis();
		// 12 hours
		return now - pre > 43200000L;
	}

	public JSONObject getData() {
		if (jo == null) {
			jo = PrefUtility.getJSON(STARTUP_PREF_KEY);
		}
		return jo;
	}

	public void check(Context context, StartupListener listener) {
		this.listener = listener;
		// cache expires after 1 hour
		ajaxStartup(context, 3600000L);
	}

	/**
	 * Leaves the stored listener as it is, so startupCb notifies whichever listener was last set,
	 * if any.
	 */
	public void check(Activity activity) {
		if (isCheckRequired()) {
			ajaxStartup(activity, 3600000L);
		}
	}

	private StartupManager() {

	}

	/**
	 * Drops every derived cache so the getters rebuild them from the current JSON.
	 */
	public void clear() {
		geoList = null;

		tagMap = null;
		regionMap = null;

		group = null;
		styles = null;
		ticker = null;
		version = null;
	}

	public void refresh(Context context, StartupListener listener) {

		if (busy == false) {
			this.listener = listener;
			ajaxStartup(context, -1L);
		} else {
			// While a request is running, the caller is answered at once with the current JSON
			// field, which can be null, and a null status.
			listener.startupCallback(jo, null);
		}

	}

	/**
	 * The handler is named by string, so startupCb must keep its name, public access and
	 * parameters.
	 */
	private void ajaxStartup(Context context, long expire) {
		if (busy) {
			return;
		}

		String url = PrefUtility.getSecure() + URLRecords.START_UP_URL;
		url = URLRecords.addUrlLocale(url);

		busy = true;

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// Unlike check, refresh passes -1 here instead of the one-hour window.
		cb.url(url).type(JSONObject.class).fileCache(true).expire(expire).handler(this, "startupCb").policy(Constants.CACHE_PERSISTENT);

		cb.async(context);

	}

	/**
	 * The jo parameter shadows the field: the listener gets the whole response, or null on
	 * failure, while only its "data" object is stored.
	 */
	public void startupCb(String url, JSONObject jo, AjaxStatus status) {
		busy = false;

		AQUtility.debug("startup cb", jo);

		if (jo != null) {
			JSONObject jdata = jo.optJSONObject("data");
			PrefUtility.put(STARTUP_PREF_KEY, jdata);
			PrefUtility.put(STARTUP_PREF_TIME_KEY, System.currentTimeMillis());

			// The app language is saved with the data so it can later be compared with the device
			// setting.
			Locale mLocale = AppUtility.getAppLocale(MainApplication.getApp());
			String lang = mLocale.getLanguage();
			AQUtility.debug("Startup language is", lang);
			PrefUtility.put(STARTUP_PREF_LANGUAGE_KEY, lang);
			this.jo = jdata;
			// Runs after the field is replaced, so views rebuilt later come from the new data.
			clear();
		}

		if (listener != null) {
			listener.startupCallback(jo, status);
		}
	}

	/**
	 * Keyed by each tag's string, so a repeated tag keeps the last one. With no data it returns
	 * null without caching, but a missing "tags" array caches an empty map.
	 */
	public Map<String, Tag> getTags() {
		if (tagMap == null) {

			JSONObject data = getData();
			if (data == null) {
				return null;
			}

			JSONArray jtags = data.optJSONArray("tags");

			tagMap = new HashMap<String, Tag>();

			if (jtags == null) {
				return tagMap;
			}

			List<Tag> tags = Data.transform(Tag.class, jtags);
			if (tags != null) {
				for (Tag t : tags) {
					String ss = t.getTag();
					tagMap.put(ss, t);
				}
			}
		}

		return tagMap;
	}

	/**
	 * Keeps the order of ids, skipping unknown ids and tags that aren't confirmed.
	 */
	public List<Tag> getTags(List<String> ids) {
		List<Tag> tags = new ArrayList<Tag>();

		if (ids != null) {
			Map<String, Tag> tagMap = getTags();

			if (tagMap != null) {
				for (String id : ids) {
					Tag t = tagMap.get(id);
					if (t != null && t.isConfirmed()) {
						tags.add(t);
					}
				}
			}
		}

		return tags;
	}

	public Group getGroup() {
		// A null result isn't remembered, so the lookup is retried on each call.
		if (group == null) {
			JSONObject data = getData();
			if (data == null) {
				return null;
			}

			JSONObject jo = data.optJSONObject("group");
			group = Data.transform(Group.class, jo);
		}
		return group;
	}

	public String getTicker() {
		// An empty ticker isn't cached, so a missing "ticker" (optString gives "") is read again
		// on every call.
		if (TextUtils.isEmpty(ticker)) {
			JSONObject data = getData();
			if (data == null) {
				return "";
			}

			ticker = data.optString("ticker");
		}
		return ticker;
	}

	public Map<String, Filter> getStyles() {
		if (styles == null) {
			JSONObject data = getData();
			if (data == null) {
				return null;
			}

			JSONObject jo = data.optJSONObject("filters");
			JSONArray arr = null;

			if (jo != null) {
				arr = jo.optJSONArray("styles");
			}

			if (arr != null) {

				List<Filter> fs = Data.transform(Filter.class, arr);
				if (fs != null) {
					// LinkedHashMap keeps the server's order of styles, keyed by each filter's
					// value.
					styles = new LinkedHashMap<String, Filter>();
					for (Filter f : fs) {
						String id = f.getValue();
						styles.put(id, f);
					}
				}

			}
		}
		return styles;
	}

	public String getElvoviaHost() {
		JSONObject jo = getData();
		if (jo == null) {
			return null;
		}

		// With data loaded, a missing key gives "" rather than null.
		return jo.optString("elvoviaHost");
	}

	public String getMX1Host() {
		JSONObject jo = getData();
		if (jo == null) {
			return null;
		}

		return jo.optString("mx1Host");
	}

	public int getVerifyCodeLength() {
		JSONObject jo = getData();
		if (jo == null) {
			return -1;
		}

		// -1 stands for no data or no value.
		return jo.optInt("verifyCodeLength", -1);
	}

	public int getQrRefresh() {
		JSONObject jo = getData();
		if (jo == null) {
			return 0;
		}

		return jo.optInt("qrRefresh", 0);
	}

	public List<Geo> getGeoList() {
		if (geoList == null) {

			JSONObject data = getData();
			if (data == null) {
				// A fresh empty list is returned and not cached, so a later call can still pick up
				// data.
				return new ArrayList<Geo>();
			}

			JSONArray arr = data.optJSONArray("geo");

			if (arr == null) {
				return new ArrayList<Geo>();
			}

			geoList = Data.transform(Geo.class, arr);
		}

		return geoList;
	}

	public IRegion getRegion(String admin1) {
		return getRegionMap().get(admin1);
	}

	/**
	 * Flattens each geo and its subregions into one map keyed by admin1. A subregion with the same
	 * admin1 as its parent is put after it and replaces it.
	 */
	public Map<String, IRegion> getRegionMap() {
		if (regionMap == null) {
			// The map is cached even when empty, so data arriving later is seen only after clear.
			regionMap = new HashMap<String, IRegion>();

			List<Geo> gs = getGeoList();
			if (gs != null) {
				for (Geo g : gs) {
					regionMap.put(g.getAdmin1(), g);

					List<Region> subs = g.getSubs();
					if (subs != null) {
						for (Region r : subs) {
							regionMap.put(r.getAdmin1(), r);
						}
					}
				}
			}
		}

		return regionMap;
	}

	public String getLotteryPopup() {
		if (TextUtils.isEmpty(lotteryPopup)) {
			JSONObject data = getData();
			// isNull is true for a missing key and for a JSON null, so both leave the field as it
			// was.
			if (data != null && !data.isNull("lotteryPopup")) {
				lotteryPopup = data
						.optString("lotteryPopup", null);
			}
		}
		return lotteryPopup;
	}

	public String getLotteryMessage() {
		if (TextUtils.isEmpty(lotteryMessage)) {
			JSONObject data = getData();
			if (data != null && !data.isNull("lotteryMessage")) {
				lotteryMessage = data.optString(
						"lotteryMessage", null);
			}
		}
		return lotteryMessage;
	}

	public String getLotteryMessage2() {
		if (TextUtils.isEmpty(lotteryMessage2)) {
			JSONObject data = getData();
			if (data != null && !data.isNull("lotteryMessage2")) {
				lotteryMessage2 = data.optString(
						"lotteryMessage2", null);
			}
		}
		return lotteryMessage2;
	}

	public String getLotteryLicence() {
		if (TextUtils.isEmpty(lotteryLicence)) {
			JSONObject data = getData();
			if (data != null && !data.isNull("lotteryLicense")) {
				lotteryLicence = data.optString(
						"lotteryLicense", "--");
			}
		}
		return lotteryLicence;
	}

	/**
	 * Read again on every call; without data the last value read is returned, false at first.
	 */
	public boolean isLotteryOn() {
		JSONObject data = getData();
		if (data != null) {
			isLotteryOn = data.optBoolean("lotteryOn",false);
		}
		return isLotteryOn;
	}

	public enum LinkType {
		/**
		 * pageName is null for types that have no page name.
		 */
		APP_TC("T&C page"), RESERVE_TC(null), QUEUE_TC(null), LOTTERY_TC(null), AVAILABLE_STORES(null), LOTTERY_STEPS("Tutorial page"), REWARDS_LIST(null), SURVEY(null), PRIVACY(
				"Privacy policy page"), FAQ("Q&A page"), CONTACT_US("Contact us page"), CAKE_TC(null);
		
		private final String pageName;
		private LinkType(String name) {
			this.pageName=name;
		}
		public String getPageName() {
			return pageName;
		}
	}

	public String getUrl(LinkType type) {
		String identifer = urlMap.get(type);
		// getDefault returns this same instance, since the constructor is private.
		Group group = getDefault().getGroup();
		Link link = null;
		String url = "";

		// Gives "" when the group or the link is missing.
		if (group != null) {
			link = group.getLink(identifer);

			if (link != null) {
				url = link.getUrl();
			}
		}

		return url;

	}
	public String getTitle(LinkType type) {
		String identifer = urlMap.get(type);
		Group group = getDefault().getGroup();
		Link link = null;
		String title = "";

		if (group != null) {
			link = group.getLink(identifer);

			if (link != null) {
				title = link.getTitle();
			}
		}

		return title;

	}

	public Android getVersion() {
		if (version == null) {
			JSONObject data = getData();
			if (data == null) {
				return null;
			}
			data = data.optJSONObject("android");
			if (data != null) {
				version = Data.transform(Android.class, data);
			}
		}
		return version;
	}

	public String getStartupLocale() {
		// Falls back to "en" when no startup response has saved a language.
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getString(STARTUP_PREF_LANGUAGE_KEY, "en");
	}

	public boolean isStartupLanguageNotSameWithDeviceConfig() {
		boolean isInSideLang = false;
		{
			Locale mLocale = AppUtility.getAppLocale(MainApplication.getApp());
			// The comparison ignores case; for example a saved "EN" matches an app language of
			// "en".
			if (!mLocale.getLanguage().equalsIgnoreCase(getStartupLocale())) {
				isInSideLang = true;
				AQUtility.debug("Welcome check", mLocale.getLanguage());
			}
		}
		return isInSideLang;
	}

	public boolean isInitRequired() {
		return true;
	}

	/**
	 * Called after each startup request, and at once by refresh when a request is already running.
	 */
	public interface StartupListener {
		void startupCallback(JSONObject jo, AjaxStatus status);
	}
}
