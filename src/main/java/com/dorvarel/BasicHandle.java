/*
 * Account handle that signs each request with HTTP Basic authentication. Both applyToken overloads
 * build an "Authorization" header from username and password, plus a "Host" header from the
 * request URL. Credentials and member id live in default shared preferences under "basic." keys.
 * The no-argument constructor leaves the fields null until initialize reads them, and store writes
 * preferences without touching the fields. auth does nothing and the session never expires or
 * re-authenticates, so authenticated depends only on a loaded member id.
 */
package com.dorvarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;

public class BasicHandle extends AccountHandle {
    private String username;
    private String password;
	private Long memberId;
    private static final String USER = "basic.user";
    private static final String PASSWORD = "basic.password";

	private static final String MEMBER_ID = "basic.memberId";

	public BasicHandle(){}
	
    public BasicHandle(String username, String password) {
        this.username = username;
        this.password = password;
    }

	/**
	 * A stored member id that is not a number makes Long.valueOf throw NumberFormatException out
	 * of this method.
	 */
	public void initialize(){
		username = fetchPref(USER);
		password = fetchPref(PASSWORD);

		String memberIdStr = fetchPref(MEMBER_ID);
		if (memberIdStr == null) {
			memberId = null;
		} else {
			memberId = Long.valueOf(memberIdStr);
		}
	}

	private String fetchPref(String key){
        Context context = MainApplication.getContext();
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return str;
	}

    private void storePref(String key, String value){
        Context context = MainApplication.getContext();
        SharedPreferences.Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
        et.putString(key, value);
        AQUtility.apply(et);
    }
	
	/**
	 * Writes to preferences only; initialize must run before the fields reflect these values. A
	 * null memberId removes its key.
	 */
	public void store(String user, String password, Long memberId){
		storePref(USER, user);
		storePref(PASSWORD, password);

		storePref(MEMBER_ID, memberId == null ? null : String.valueOf(memberId));
		
	}
	
	public Long getMemberId(){
		return memberId;
	}

	@Override
	protected void auth() {
	}

	@Override
	public boolean authenticated() {
		// True only after initialize has found a stored member id.
		return memberId != null;
	}
	
	@Override
	public void unauth(){
        storePref(USER, null);
        storePref(PASSWORD, null);

        storePref(MEMBER_ID, null);
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest req) {

		// For example, user "ann" with password "pw" gives "ann:pw", which Base64 encodes as
		// "Basic YW5uOnB3". NO_WRAP keeps the value on one header line.
		String t = username + ":" + password;
        byte[] t64 = t.getBytes();
        Uri url = Uri.parse(cb.getUrl());

        String a = "Basic " + new String(android.util.Base64.encode(t64, 0, t64.length, android.util.Base64.NO_WRAP));
        
        req.addHeader("Host", url.getHost());
        req.addHeader("Authorization", a);
        
    }

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		// Never reports expiry, so a 401 response does not lead to reauth.
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}
	
	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
		
		String t = username + ":" + password;
		byte[] t64 = t.getBytes();
        Uri url = Uri.parse(cb.getUrl());

        String a = "Basic " + new String(android.util.Base64.encode(t64, 0, t64.length, android.util.Base64.NO_WRAP));
        
        conn.setRequestProperty("Host", url.getHost());
        conn.setRequestProperty("Authorization", a);
	}

	
}
