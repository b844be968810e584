/*
 * Static wrappers that build Android intents and start them for market and browser pages, maps,
 * phone numbers, settings screens, other apps, a contact row found by a WhatsApp id, and share
 * sheets. The six-argument share narrows system share targets to a package list, such as the one
 * from getDefaultTextPackages, and falls back to the plain share when none match. Where launch
 * failures are caught they are reported through AQUtility, and boolean methods return false; call,
 * openPhone, openWifiSettings, openApp and openAppSettings let startActivity exceptions reach the
 * caller.
 */
package com.elvovia.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IntentUtility {

	/**
	 * Filled lazily and handed out as the same mutable list, so caller edits show up in later
	 * calls, and a cleared list gets the six defaults back on the next call.
	 */
	private static final List<String> defaultTextPackages = new ArrayList<String>();

	public static List<String> getDefaultTextPackages() {
		if (defaultTextPackages.isEmpty()) {
			defaultTextPackages.add("com.google.android.apps.docs");
			defaultTextPackages.add("com.whatsapp");
			defaultTextPackages.add("com.tencent.mm");
			defaultTextPackages.add("com.facebook.katana");
			defaultTextPackages.add("com.google.android.gm");
			defaultTextPackages.add("com.android.email");
		}
		return defaultTextPackages;
	}

	public static boolean openMarket(Activity act) {
		String url = getMarketUrl(act);
		return openBrowser(act, url);
	}

	public static String getMarketUrl(Activity act) {
		String appId = getAppId(act);
		return "market://details?id=" + appId;
	}

	/**
	 * Uses the default locale's language as hl, so en gives hl=en and any zh locale gives
	 * hl=zh_tw.
	 */
	public static String getWebMarketUrl(Activity act) {
		String language = Locale.getDefault().getLanguage();
		if ("zh".equals(language)) {
			language = "zh_tw";
		}
		String appId = getAppId(act);
		return "https://market.android.com/details?id=" + appId + "&hl=" + language;
	}

	private static String getAppId(Activity act) {
		return act.getApplicationInfo().packageName;
	}

	public static boolean openBrowser(Activity act, String url) {
		// Null yields false without launching; any exception, such as no activity handling the
		// URI, is reported and also yields false.
		if (url == null) {
			return false;
		}
		try {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			act.startActivity(it);
			return true;
		} catch (Exception e) {
			AQUtility.report(e);
			return false;
		}

	}

	public static boolean openMap(Activity act, String label, double latitude, double longitude) {
		try {
			// Centers at 0,0 zoom 1 and puts the point in the query, so latitude 25.03, longitude
			// 121.56 and label Shop give geo:0,0?z=1&q=25.03,121.56(Shop).
			String uri = "geo:0,0?z=1&q=" + latitude + "," + longitude + "(" + label + ")";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			act.startActivity(it);
			return true;
		} catch (Exception e) {
			AQUtility.report(e);
			return false;
		}
	}

	public static void openShare(Activity act, String title, String message) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		try {
			AQUtility.debug("share act start");
			act.startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	/**
	 * Builds one explicit intent per share activity whose package is in packageList, skipping the
	 * Docs upload activity; Facebook gets richText as both text and stream, others get plainText
	 * with shareBy as subject. With no matches it falls back to openShare with shareBy as title;
	 * if nothing handles text sharing, nothing is shown.
	 */
	public static void openShare(Activity act, String title, String shareBy, String plainText, String richText, List<String> packageList) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("text/plain");
		PackageManager pm = act.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				if (packageList.contains(packageName) && !"com.google.android.apps.docs.shareitem.UploadSharedItemActivity".equals(className)) {
					if ("com.facebook.katana".equals(packageName)) {
						Intent fbIntent = new Intent();
						fbIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
						fbIntent.setAction(Intent.ACTION_SEND);
						fbIntent.setType("text/plain");
						fbIntent.putExtra(Intent.EXTRA_TEXT, richText);
						fbIntent.putExtra(Intent.EXTRA_STREAM, richText);
						fbIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						fbIntent.setPackage(packageName);
						targetedShareIntents.add(fbIntent);
					} else {
						Intent targetedShareIntent = new Intent();
						targetedShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
						targetedShareIntent.setAction(Intent.ACTION_SEND);
						targetedShareIntent.setType("text/plain");
						targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, plainText);
						targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBy);
						targetedShareIntent.setPackage(packageName);
						targetedShareIntents.add(targetedShareIntent);
					}
				}
			}
			try {
				if (!targetedShareIntents.isEmpty()) {
					// The first intent becomes the chooser's target and the rest go in
					// EXTRA_INITIAL_INTENTS, so only these targets are listed; remove(0) keeps the
					// first from appearing twice.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					act.startActivity(chooserIntent);
				} else {
					IntentUtility.openShare(act, shareBy, plainText);
				}
			} catch (Exception e) {
				AQUtility.debug(e);
			}
		}
	}

	// ACTION_CALL need permission CALL_PHONE
	public static void call(Activity act, String phone) {
		String url = "tel:" + phone.trim();
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(url));
		act.startActivity(intent);
	}

	/**
	 * Uses ACTION_VIEW on the tel: URI, so the number is shown to the user instead of being dialed
	 * directly as in call.
	 */
	public static void openPhone(Activity act, String phone) {
		String url = "tel:" + phone.trim();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		act.startActivity(intent);
	}

	public static void openWifiSettings(Activity act) {
		Intent it = new Intent(Settings.ACTION_WIFI_SETTINGS);
		act.startActivity(it);
	}

	public static boolean openWhatsApp(Activity act, String phoneNumber) {
		String id = phoneNumber + "@s.whatsapp.net";
		AQUtility.debug("whatsappId", id);

		Cursor cursor = null;
		boolean isSuccess = false;
		try {
			cursor = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, "data1=?", new String[] { id }, null);

			Intent it = null;
			// A null cursor throws here and is reported like any other failure, so the result
			// stays false.
			if (cursor.moveToFirst()) {
				String lookupKey = cursor.getString(0);
				Uri uri = Uri.parse("content://com.android.contacts/data/" + lookupKey);
				it = new Intent(Intent.ACTION_VIEW, uri);
			}
			if (it != null) {
				act.startActivity(it);
				isSuccess = true;
			}
		} catch (Exception e) {
			AQUtility.report(e);
		} finally {
			AQUtility.close(cursor);
		}
		return isSuccess;
	}

	/**
	 * Starts the package's launch intent when one exists, otherwise its market page, adding
	 * NEW_TASK because starting an activity from a non-Activity Context needs it.
	 */
	public static void openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		context.startActivity(intent);
	}

	public static void openAppSettings(final Context context) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// These flags keep the settings screen off the back stack and out of recents once the user
		// leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
