/*
 * Launches the camera app to capture a photo into a fixed temp.jpg in the external cache, then
 * passes that file to a named callback method, or null if nothing was written. async resolves the
 * file and builds the capture intent. The intent carries the file path, so onActivityResult reads
 * it back from the source intent rather than from the camera's result intent.
 */
package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.elvovia.base.AGQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;

public class CameraCallback implements ActivityCallback{

	private Activity act;
	private String callback;
	
	public CameraCallback() {}
	
	public CameraCallback(Activity act, String callback) {
		this.act = act;
		this.callback = callback;
	}

	public void async() {
		File temp = makePhotoFile();
		if (temp == null) {
			return;
		}
		// Removing any earlier photo means a cancelled capture leaves no file, so the length check
		// in onActivityResult yields null instead of a stale image.
		temp.delete();
		Uri uri;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			uri = Uri.fromFile(temp);
		} else {
			uri = FileProvider.getUriForFile(act, act.getPackageName(), temp);
		}
		Intent int1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
				uri);
		// The class name under "aq.acb" and the absolute temp path are stored on the outgoing
		// intent; "tempFile" is read back in onActivityResult.
		int1.putExtra("aq.acb", getClass().getName());
		int1.putExtra("tempFile", temp.getAbsolutePath());

		new AGQuery(act).startActivityForResult(act, int1, callback);
	}
	
	private File makePhotoFile() {
		File temp = null;
		try {
			File root = act.getExternalCacheDir();
			// getExternalCacheDir can return null (no external storage), which throws here; the
			// exception is reported and null returned, so async launches nothing.
			root.mkdirs();
			temp = new File(root, "temp.jpg");
		} catch (Exception e1) {
			AQUtility.report(e1);
		}
		return temp;
	}

	@Override
	public void onActivityResult(Intent sourceIntent, int requestCode,
			Object objCallback, String methodCallback, Intent result) {
		String tempFile = sourceIntent.getStringExtra("tempFile");
		AQUtility.debug("ccb on act result", tempFile);
		File file = new File(tempFile);
		
		// A missing file also has length 0, so cancel and empty output both reach the callback as
		// a null File with an empty URL.
		if (file.length() == 0) {
			file = null;
		} 
		WeakCallback callback = new WeakCallback(objCallback, methodCallback, File.class);
		callback.callback("", file, new AjaxStatus());
	}
}
