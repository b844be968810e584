package com.elvovia.base.callback;

import android.content.Intent;

/**
 * Gets the result of an activity started with AGQuery.startActivityForResult and passes it on to
 * the handler's method of the given name.
 */
public interface ActivityCallback {

	void onActivityResult(Intent sourceIntent, int requestCode, Object objCallback, String methodCallback, Intent result);
}
