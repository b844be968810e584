/*
 * Fetches a URL's body as a string and keeps successful results in one in-memory map shared by
 * every instance. A later load of the same URL is then answered at once, without a request.
 * loadUrl checks the map first. Otherwise it starts an AndroidQuery async request, whose callback
 * loadUrlCb stores an HTTP 200 non-empty body and then notifies the listener. The static clear
 * methods drop every entry or one entry.
 */
package com.dorvarel.ui.webview;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class CacheHelper {
    /**
     * Static, so entries outlive any single helper and stay until clear is called; keys are full
     * URLs.
     */
    private static Map<String, String> cache = new HashMap<>();
    private String url;
    private OnUrlLoadedListener listener;

    public CacheHelper(String url, OnUrlLoadedListener listener) {
        super();
        this.url = url;
        this.listener = listener;
    }

    public void loadUrl(Context context) {
        // look up in cache first
        if (cache.containsKey(url)) {
            String tmpResult = cache.get(url);
            // A cached hit is only used when there is a listener to receive it; with no listener
            // the code falls through to a network request.
            if (!TextUtils.isEmpty(tmpResult) && listener != null) {
                listener.onLoaded(url, tmpResult);
                return;
            }
        }

        // load if not found in cache
        AjaxCallback<String> cb = new AjaxCallback<>();
        cb.url(url)
                .type(String.class)
                .handler(CacheHelper.this, "loadUrlCb");
        cb.async(context);
    }

    public void loadUrlCb(String url, String result, AjaxStatus status) {
        if (status != null
                && status.getCode() == HttpURLConnection.HTTP_OK
                && !TextUtils.isEmpty(result)) {
            cache.put(url, result);
        }

        // The listener is called on failure too, so it can receive a null or empty result and must
        // cope with that.
        if (listener != null) {
            listener.onLoaded(url, result);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(OnUrlLoadedListener listener) {
        this.listener = listener;
    }

    public static void clear() {
        cache.clear();
    }

    public static void clear(String url) {
        if (!TextUtils.isEmpty(url) && cache.containsKey(url)) {
            cache.remove(url);
        }
    }

    public interface OnUrlLoadedListener {
        void onLoaded(String url, String result);
    }
}
