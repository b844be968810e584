// Stand-in for BugSense: only the members this app calls; exceptions are written to the log, nothing is sent.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void sendException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "session closed");
    }
}
