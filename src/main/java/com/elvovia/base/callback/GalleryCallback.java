package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.elvovia.base.AGQuery;
import com.elvovia.base.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery and hands a file Uri of a copy of it (null when none
 * was picked or it can't be read) to the named method: method(String url, Uri uri, AjaxStatus status).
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
		Uri uri = result == null ? null : copy(result.getData());
		new WeakCallback<Uri>(objCallback, methodCallback, Uri.class).callback("", uri, new AjaxStatus());
	}

	/** The picked image copied to a file in the cache folder, as a file Uri; null when it can't be read. */
	private Uri copy(Uri picked) {
		if (picked == null) {
			return null;
		}
		Context c = MainApplication.getContext();
		File file = new File(c.getCacheDir(), "gallery.jpg");
		try (InputStream in = c.getContentResolver().openInputStream(picked);
				OutputStream out = new FileOutputStream(file)) {
			if (in == null) {
				return null;
			}
			AQUtility.copy(in, out);
			return Uri.fromFile(file);
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		}
	}
}
