package com.elvovia.base.callback;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

/**
 * A background job that reports once to handler.method(String url, T result, AjaxStatus status)
 * on the main thread: with success, failure, or a failure after the timeout (ms; 0 = none).
 */
public abstract class AbstractTimeoutCallback<T> {

	private final WeakCallback<T> cb;
	private final int timeout;
	private boolean done;
	private final Runnable timer = new Runnable() {
		@Override
		public void run() {
			failure("timeout");
		}
	};

	public AbstractTimeoutCallback(Class<T> type, Object handler, String callback, int timeout) {
		this.cb = new WeakCallback<T>(handler, callback, type);
		this.timeout = timeout;
	}

	protected abstract String getUrl();

	protected abstract void work();

	public void async() {
		if (timeout > 0) {
			AQUtility.postDelayed(timer, timeout);
		}
		work();
	}

	protected void success(T result) {
		finish(result, new AjaxStatus(200, "OK"));
	}

	protected void failure(String message) {
		finish(null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, message));
	}

	private void finish(final T result, final AjaxStatus status) {
		synchronized (this) {
			if (done) {
				return;
			}
			done = true;
		}
		AQUtility.removePost(timer);
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				cb.callback(getUrl(), result, status);
			}
		});
	}
}
