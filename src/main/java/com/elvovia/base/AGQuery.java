package com.elvovia.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.elvovia.base.callback.ActivityCallback;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * The app's AQuery: the android-query API plus REST helpers (get with the params in the query
 * string, put and JSON post), color resources, and activity results handed to a named method.
 */
public class AGQuery extends AbstractAQuery<AGQuery> {

	private static int requestCode = 0x4000;
	/** Pending startActivityForResult calls by request code: the request intent and the method. */
	private static final Map<Integer, Object[]> pending = new HashMap<Integer, Object[]>();

	public AGQuery(Activity act) {
		super(act);
	}

	public AGQuery(View root) {
		super(root);
	}

	public AGQuery(Activity act, View root) {
		super(act, root);
	}

	public AGQuery(Context context) {
		super(context);
	}

	public static synchronized int makeRequestCode() {
		return ++requestCode & 0xffff;
	}

	public AGQuery textColorId(int id) {
		return textColor(getContext().getResources().getColor(id));
	}

	public AGQuery backgroundColorId(int id) {
		return backgroundColor(getContext().getResources().getColor(id));
	}

	public AGQuery refreshing(boolean refreshing) {
		if (view instanceof SwipeRefreshLayout) {
			((SwipeRefreshLayout) view).setRefreshing(refreshing);
		}
		return this;
	}

	/** GET with the non-null params appended to the query string. */
	public <K> AGQuery get(String url, Map<String, ?> params, Class<K> type, Object handler, String callback) {
		return ajax(withQuery(url, params), type, handler, callback);
	}

	/** As get, with AQuery's file cache expiry (0: use any cached copy, -1: always fetch). */
	public <K> AGQuery get(String url, Map<String, ?> params, Class<K> type, long expire, Object handler, String callback) {
		return ajax(withQuery(url, params), type, expire, handler, callback);
	}

	/** PUT with the params as a url-encoded form body. */
	public <K> AGQuery put(String url, Map<String, ?> params, Class<K> type, Object handler, String callback) {
		AjaxCallback<K> cb = new AjaxCallback<K>();
		cb.url(url).type(type).method(METHOD_PUT).params(params).weakHandler(handler, callback);
		return ajax(cb);
	}

	/** POST with the JSON text as body. */
	public <K> AGQuery post(String url, JSONObject json, Class<K> type, AjaxCallback<K> cb) {
		try {
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			cb.url(url).type(type).method(METHOD_POST).header("Content-Type", "application/json")
					.param(POST_ENTITY, entity);
		} catch (Exception e) {
			AQUtility.report(e);
			return this;
		}
		return ajax(cb);
	}

	private static String withQuery(String url, Map<String, ?> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		Uri.Builder b = Uri.parse(url).buildUpon();
		for (Map.Entry<String, ?> e : params.entrySet()) {
			if (e.getValue() != null) {
				b.appendQueryParameter(e.getKey(), e.getValue().toString());
			}
		}
		return b.build().toString();
	}

	/**
	 * Starts the intent for a result. The intent's "aq.acb" extra names the ActivityCallback class
	 * that gets the result; it then calls the named method of the activity.
	 */
	public AGQuery startActivityForResult(Activity act, Intent intent, String callback) {
		int code = makeRequestCode();
		synchronized (pending) {
			pending.put(code, new Object[]{intent, callback});
		}
		act.startActivityForResult(intent, code);
		return this;
	}

	/** Hands a result started by startActivityForResult to its callback; false if not ours. */
	public static boolean onActivityResult(Object handler, int code, Intent result) {
		Object[] p;
		synchronized (pending) {
			p = pending.remove(code);
		}
		if (p == null) {
			return false;
		}
		Intent source = (Intent) p[0];
		try {
			ActivityCallback cb = (ActivityCallback) Class.forName(source.getStringExtra("aq.acb")).newInstance();
			cb.onActivityResult(source, code, handler, (String) p[1], result);
		} catch (Exception e) {
			AQUtility.report(e);
		}
		return true;
	}
}
