/*
 * Abstract broadcast receiver. Its onReceive only turns on AQUtility debug logging and logs the
 * call. Subclasses must implement handleMessage, which takes the context and a Bundle.
 */
package com.elvovia.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.androidquery.util.AQUtility;

public abstract class AbstractGcmBroadcastReceiver extends BroadcastReceiver {

	@Override	
	public void onReceive(Context context, Intent intent) {
		AQUtility.setDebug(true);
		AQUtility.debug("onReceive");
	}

	public abstract void handleMessage(Context context, Bundle b2);

}
