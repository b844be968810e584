package com.elvovia.channel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * A push channel: a long-lived GET of url?token=... (through the proxy when one is given) whose
 * response lines are the messages. Events reach the listener on the main thread.
 */
public class ChannelAPI {

	public interface ChannelAPIEventListener {
		void onChannelAPIOpen();

		void onChannelAPIUpdateEvent(String data);

		void onChannelAPIClosed();

		void onChannelAPIError(String code, String desc);
	}

	private static final int OPEN = 0, UPDATE = 1, CLOSED = 2, ERROR = 3;

	private final String url;
	private final ChannelAPIEventListener listener;
	private final Proxy proxy;
	private long lastConnect;
	private Thread reader;

	public ChannelAPI(Context context, String url, String host, String token, ChannelAPIEventListener listener, String proxyHost, String proxyPort) {
		this.url = Uri.parse(TextUtils.isEmpty(url) ? host : url).buildUpon().appendQueryParameter("token", token).build().toString();
		this.listener = listener;
		int port = !TextUtils.isEmpty(proxyPort) && TextUtils.isDigitsOnly(proxyPort) ? Integer.parseInt(proxyPort) : 0;
		this.proxy = proxyHost == null || port <= 0 ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
	}

	public long getLastConnect() {
		return lastConnect;
	}

	/** Opens the channel unless it is open already. */
	public synchronized void connect() {
		if (reader != null && reader.isAlive()) {
			return;
		}
		lastConnect = System.currentTimeMillis();
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		}, "channel");
		reader.start();
	}

	private void listen() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			int code = conn.getResponseCode();
			if (code != 200) {
				post(ERROR, String.valueOf(code), conn.getResponseMessage());
				return;
			}
			post(OPEN, null, null);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				if (line.length() > 0) {
					post(UPDATE, line, null);
				}
			}
			post(CLOSED, null, null);
		} catch (Exception e) {
			post(ERROR, "-101", e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void post(final int event, final String data, final String desc) {
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				if (event == OPEN) {
					listener.onChannelAPIOpen();
				} else if (event == UPDATE) {
					listener.onChannelAPIUpdateEvent(data);
				} else if (event == CLOSED) {
					listener.onChannelAPIClosed();
				} else {
					listener.onChannelAPIError(data, desc);
				}
			}
		});
	}
}
