package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.base.AGQuery;

/**
 * Lets the user pick an image from the gallery and hands its Uri (null when none was picked) to
 * the named method: method(String url, Uri uri, AjaxStatus status).
 */
public class GalleryCallback implements ActivityCallback {

	private Activity act;
	private String callback;

	public GalleryCallback() {}

	public GalleryCallback(Activity act, String callback) {
		this.act = act;
		this.callback = callback;
	}

	public void async() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		intent.putExtra("aq.acb", getClass().getName());
		new AGQuery(act).startActivityForResult(act, intent, callback);
	}

	@Override
	public void onActivityResult(Intent sourceIntent, int requestCode, Object objCallback, String methodCallback, Intent result) {
		Uri uri = result == null ? null : result.getData();
		new WeakCallback<Uri>(objCallback, methodCallback, Uri.class).callback("", uri, new AjaxStatus());
	}
}
