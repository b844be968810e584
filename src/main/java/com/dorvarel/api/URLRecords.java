package com.dorvarel.api;

import android.net.Uri;

import com.elvovia.util.AppUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.Constants;
import com.dorvarel.MainApplication;

import java.util.Locale;

/**
 * Relative API paths plus helpers that append query parameters. Each helper parses the given URL
 * and returns a new string built from it.
 */
public class URLRecords {

    public static String START_UP_URL = "/api/v1/mx1/startup.json";
    public static String PROFILE_EDIT_URL = "/api/v1/reward/member/me.json";

    /**
     * Appends a group ID query parameter to the given URL.
     *
     * @param url The URL to append the group ID to.
     * @return The URL with the group ID appended as a query parameter.
     */
    public static String addGroupId(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        // The group ID is a fixed value, so every call adds the same "groupId=10000" pair. Calling
        // it on a URL that already has one appends a second pair rather than replacing it.
        builder.appendQueryParameter("groupId", String.valueOf(Constants.MX_GROUP_ID));
        uri = builder.build();
        return uri.toString();
    }

    /**
     * Appends a locale query parameter to the given URL based on the current app locale.
     *
     * @param url The URL to append the locale to.
     * @return The URL with the locale appended as a query parameter.
     */
    public static String addUrlLocale(String url) {

        // The locale is read on every call, so a change to the app locale shows up in the next URL
        // built.
        Locale locale = AppUtility.getAppLocale(MainApplication.getApp());
        AQUtility.debug("URL Locale modifier called located", locale.getLanguage() + " *** " + url);
        Uri uri;
        if ("zh".equals(locale.getLanguage())) {
            Uri urlElements = Uri.parse(url);

            Uri.Builder builder = urlElements.buildUpon();
            builder.appendQueryParameter("locale", "zh");
            uri = builder.build();
            AQUtility.debug("From add URL Locale", uri.toString());
            return uri.toString();
        } else {
            Uri parsedUrl = Uri.parse(url);
            Uri.Builder builder = parsedUrl.buildUpon();
            builder.appendQueryParameter("locale", "en");
            uri = builder.build();
            AQUtility.debug("From add URL Locale", uri.toString());
            return uri.toString();
        }
    }

}
