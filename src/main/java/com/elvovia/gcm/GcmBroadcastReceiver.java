package com.elvovia.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvovia.base.MainApplication;

/**
 * The push receiver the manifest registers: hands a message the host delivers to the app's push
 * handling.
 */
public class GcmBroadcastReceiver extends AbstractGcmBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		handleMessage(context, intent.getExtras());
	}

	@Override
	public void handleMessage(Context context, Bundle b2) {
		((MainApplication) context.getApplicationContext()).handlePushMessage(context, b2);
	}
}
