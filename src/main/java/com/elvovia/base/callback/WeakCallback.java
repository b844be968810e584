package com.elvovia.base.callback;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.lang.ref.WeakReference;

/**
 * An AjaxCallback that calls handler.method(String url, T value, AjaxStatus status) by name. The
 * handler is held weakly, so a callback never keeps a finished screen alive.
 */
public class WeakCallback<T> extends AjaxCallback<T> {

	private final WeakReference<Object> handler;
	private final String method;

	public WeakCallback(Object handler, String method, Class<T> type) {
		this.handler = new WeakReference<Object>(handler);
		this.method = method;
		type(type);
	}

	@Override
	public void callback(String url, T object, AjaxStatus status) {
		Object h = handler.get();
		if (h != null) {
			AQUtility.invokeHandler(h, method, true, true, new Class<?>[]{String.class, getType(), AjaxStatus.class}, url, object, status);
		}
	}
}
