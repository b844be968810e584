// Stand-in for Google Analytics' Tracker: only the members this app calls; each hit is written to the log and dropped.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker() {
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        Log.d("GoogleAnalytics", "hit " + all);
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void setSessionTimeout(long seconds) {
    }
}
