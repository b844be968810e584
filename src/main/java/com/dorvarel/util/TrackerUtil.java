/*
 * Reports one analytics event to both the Google Analytics tracker held by MainApplication and
 * Flurry, where the action becomes the parameter name and the label its value.
 */
package com.dorvarel.util;

import com.dorvarel.MainApplication;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public class TrackerUtil {

	public static void trackEvent(String category, String action, String label) {
		MainApplication.mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label).build());
		Map<String, String> params = new HashMap<String, String>();
		params.put(action, label);
		// false logs an untimed event.
		FlurryAgent.logEvent(category, params, false);
	}
}
