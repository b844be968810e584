/*
 * Base flow for opening a shared item from a link. work() reads the "key" query parameter and
 * fails at once if it is missing. Otherwise it posts the key, with parameters from the subclass,
 * to the subclass's path and passes the JSON reply to the subclass's transform. The listener is
 * told once, onFinish after a parsed reply and onFailure otherwise, and is then cleared.
 * Subclasses later act on the parsed result in receivedAction.
 */
package com.dorvarel.util.share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.AuthHandle;
import com.dorvarel.api.URLRecords;
import com.dorvarel.interfaces.DeepLinkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ReceiveHelper implements DeepLinkHelper {
	
	/**
	 * Read once when the class loads, so a later change to that preference does not reach
	 * requests.
	 */
	private static final String SECURE = PrefUtility.getSecure();
	
	protected abstract void transform(JSONObject json);
	protected abstract void putParameters(Map<String, String> params);
	protected abstract String getReceiveUrlPath();
	
	public interface OnReceiveListener {
		void onFinish(ReceiveHelper receive);
		void onFailure(AjaxStatus status);
	}
	
	private OnReceiveListener listener;
	private AjaxStatus status;
	
	protected String key;
	
	public ReceiveHelper(AuthHandle ah) {
		this.ah = ah;
	}
	
	private AuthHandle ah;
	
	public void work(final Context context, String url, OnReceiveListener listener) {
		Uri uri = Uri.parse(url);
		
		key = getKey(uri);
		if (TextUtils.isEmpty(key)) {
			// Status is null here because no request was made. The listener is not stored.
			listener.onFailure(null);
		} else {
			AQUtility.debug("getting shared", key);
			this.listener = listener;
			ajaxReceive(context);
		}
	}
	
	private String getKey(Uri uri) {
		return uri.getQueryParameter("key");
	}
	
	private void ajaxReceive(Context context) {
		String url = URLRecords.addUrlLocale(SECURE + getReceiveUrlPath());
		Map<String, String> params = new HashMap<String, String>();
		putParameters(params);
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// The handler is found by method name, so renaming ajaxReceiveCb breaks delivery.
		cb.auth(ah).url(url).params(params).type(JSONObject.class).handler(this, "ajaxReceiveCb");
		cb.async(context);
	}
	
	public void ajaxReceiveCb(String url, JSONObject json, AjaxStatus status) {
		AQUtility.debug("ajaxReceiveCb", json);
		boolean success = false;
		if (json != null) {
			try {
				// An exception from a subclass's transform counts as a failure and is reported
				// with this request's status.
				transform(json);
				success = true;
			} catch (Exception e) {
				AQUtility.debug(e);
			}
		} else {
			// getStatus only records replies that were null. A reply that fails to parse leaves
			// the earlier value in place.
			this.status = status;
		}
		
		if (listener != null) {
			if (success) {
				listener.onFinish(this);
			} else {
				listener.onFailure(status);
			}
			// Cleared so that a repeated callback does not report a second time.
			listener = null;
		}
	}

	public AjaxStatus getStatus() {
		return status;
	}
}
