// Stand-in for Google Analytics (play-services-analytics): only the members this app calls; hits are logged on the device, nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
