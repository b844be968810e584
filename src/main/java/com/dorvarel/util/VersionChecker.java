/*
 * Compares the installed app's versionName, split as major.minor.revision, with the numbers
 * carried by an Android object. An update is mandatory when the given major is higher, or when the
 * majors match and the given minor is higher. hasUpdate also counts a higher revision when major
 * and minor are equal. Installed 2.3.1 against 2.4.0 is mandatory; against 2.3.5 it is an optional
 * update.
 */
package com.dorvarel.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;
import com.dorvarel.data.Android;

public class VersionChecker {

	private Android androidVersion;

	private long major;
	private long minor;
	private long revision;

	private boolean validVersion;

	public VersionChecker(Android androidVersion) {
		this.androidVersion = androidVersion;
		final String appVersion = getAppVersion();
		setAppVersion(appVersion);
	}

	/**
	 * Returns "" when the package lookup throws.
	 */
	public static String getAppVersion() {
		String appVersion = "";
		try {
			Context context = MainApplication.getContext();
			PackageInfo packageInfo;
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
			AQUtility.debug(e);
		}
		return appVersion;
	}

	/**
	 * A versionName without exactly three dot-separated parts is marked invalid and leaves all
	 * three numbers at 0; a non-numeric part throws NumberFormatException.
	 */
	private void setAppVersion(String version) {
		String str[] = version.split("\\.");
		if (str.length == 3) {
			validVersion = true;
			major = Long.parseLong(str[0]);
			minor = Long.parseLong(str[1]);
			revision = Long.parseLong(str[2]);
		} else {
			validVersion = false;
		}
	}

	public boolean isValidVersion() {
		return validVersion;
	}

	public boolean hasMandatoryUpdate() {
		return (androidVersion.getMajor() > major
				|| (androidVersion.getMajor() == major && androidVersion.getMinor() > minor));
	}

	public boolean hasUpdate() {
		return (hasMandatoryUpdate() || (androidVersion.getMajor() == major && androidVersion.getMinor() == minor && androidVersion
				.getRevision() > revision));
	}
}
