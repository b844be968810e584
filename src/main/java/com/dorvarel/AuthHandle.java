/*
 * Holds the login session for the ajax layer. The constructor loads the sid, user name, password,
 * Facebook id and token, and member id from default shared preferences. auth builds a login
 * request from whichever credentials are present and saves the returned session id. The
 * account-handle callbacks then use that state: getNetworkUrl and getCacheUrl append the sid as a
 * query parameter, expired treats HTTP 401 as a lapsed session, and reauth allows a new auth
 * round. The sid key depends on the "prd_build" flag, so production and test sessions are stored
 * under separate keys.
 */
package com.dorvarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.api.URLRecords;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Session handle for the ajax layer. It keeps sid, credentials (the password in memory only) and
 * member id in default shared preferences and appends the sid to every request URL.
 */
public class AuthHandle extends AccountHandle implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Session id. authenticated checks it against null; it is set by the auth callback or by
     * storeSession and cleared by unauth.
     */
    private String sid;
    private String user;
    /**
     * Parsed from preferences in initialize; stays null when the stored value is missing or is not
     * a number.
     */
    private Long memberId;

    /**
     * A non-null fbToken with an empty user makes apply choose the Facebook login request.
     */
    private String fbToken;
    private String facebookId;
    private String password;

    /**
     * FBTOKEN, FBUSER and TOKEN are prefixes that always get a suffix (the secure base value or a
     * build flavour); the other keys are used whole.
     */
    private static final String FBTOKEN = "auth.fbtoken.";
    private static final String FBUSER = "auth.fbuser.";
    private static final String TOKEN = "auth.token.";
    private static final String MEMBER_ID = "auth.memberId";
    private static final String USER = "auth.user";
    private static final String PASSWORD = "auth.password";

    /**
     * Picks the sid key from the "prd_build" config flag, e.g. "auth.token.prd" when the flag is
     * true and "auth.token.uat" otherwise.
     */
    private static String getTokenKey() {
        boolean isPrd = PrefUtility.getBoolConfig("prd_build");
        String str;
        if (isPrd) {
            str = TOKEN + "prd";
        } else {
            str = TOKEN + "uat";
        }
        return str;
    }

    /**
     * Reads the sid under the current key. If it is empty, tries two older keys in turn: TOKEN
     * plus the secure base value, then TOKEN plus a fixed host chosen by the build flag. When
     * either one holds a value, it is copied to the current key and removed from the older key, so
     * later reads hit the current key directly.
     */
    private String fetchSid(){
        String key = getTokenKey();
        String s = fetchPref(key);
        if(TextUtils.isEmpty(s)){
            String oldKey = TOKEN + PrefUtility.getSecure();
            s = fetchPref(oldKey);

            if(TextUtils.isEmpty(s)){
                boolean isPrd = PrefUtility.getBoolConfig("prd_build");
                if(isPrd){
                    oldKey = TOKEN + "https://mxoneapp.appspot.com";
                }else{
                    oldKey = TOKEN + "https://maxims.elvovia.com";
                }
                s = fetchPref(oldKey);
            }
            // oldKey holds whichever older key was read last, so only the key that produced the
            // value is cleared.
            if(!TextUtils.isEmpty(s)){
                storePref(key, s);
                storePref(oldKey, null);
            }
        }
        return s;
    }

    public AuthHandle(){
        initialize();
    }

    /**
     * Called from the constructor, so every new AuthHandle reflects whatever was last stored. The
     * Facebook keys carry the secure base value as a suffix, so a different base value reads a
     * different pair.
     */
    private void initialize(){
        sid = fetchSid();
        user = fetchPref(USER);
        password = fetchPref(PASSWORD);

        facebookId = fetchPref(FBUSER + PrefUtility.getSecure());
        fbToken = fetchPref(FBTOKEN + PrefUtility.getSecure());

        String memberIdStr = fetchPref(MEMBER_ID);
        // A stored value that is not a number is swallowed here and leaves memberId null. One
        // example is the "null" text that storeToken writes for a null member id.
        if (memberIdStr != null) {
            try{
                memberId = Long.valueOf(memberIdStr);
            }catch (Exception e){
            }
        }
    }

    /**
     * Changes memory only; nothing reaches preferences until storeToken runs. A non-empty user
     * makes apply send username and password.
     */
    public void setUser(String user, String password){
        this.user = user;
        this.password = password;
    }

    /**
     * Changes memory only; apply uses these values only when user is null or empty.
     */
    public void setFbUser(String user, String fbToken){
        this.facebookId = user;
        this.fbToken = fbToken;
    }

    public Long getMemberId() {
        return memberId;
    }

    /**
     * Returns null when the key is absent.
     */
    private String fetchPref(String key){
        Context context = MainApplication.getContext();
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return str;
    }

    /**
     * Persists the sid and every in-memory credential but the password, whose key is cleared so
     * no plain-text copy stays on the device. Null fields are written as null; a null memberId is
     * written as the string "null".
     */
    public void storeToken(String sid){
        String key = getTokenKey();
        storePref(key, sid);
        storePref(USER, user);
        storePref(PASSWORD, null);

        storePref(MEMBER_ID, String.valueOf(memberId));
        storePref(FBUSER + PrefUtility.getSecure(), facebookId);
        storePref(FBTOKEN + PrefUtility.getSecure(), fbToken);
    }

    /**
     * Passing a null value to putString removes the key, which is how the clearing calls elsewhere
     * work; AQUtility.apply then commits the edit.
     */
    private void storePref(String key, String value){
        Context context = MainApplication.getContext();
        SharedPreferences.Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
        et.putString(key, value);
        AQUtility.apply(et);
    }

    @Override
    public boolean authenticated() {
        // Only the in-memory sid counts; stored credentials without a sid do not make the handle
        // authenticated.
        return sid != null;
    }

    @Override
    public void unauth(){
        sid = null;
        storePref(getTokenKey(), null);
        storePref(USER, null);
        storePref(PASSWORD, null);

        storePref(MEMBER_ID, null);
        storePref("GCM_TOKEN", null);
        storePref(FBUSER + PrefUtility.getSecure(), null);
        storePref(FBTOKEN + PrefUtility.getSecure(), null);
        AQUtility.debug("unauth executed");

    }

    @Override
    public void auth() {

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                AQUtility.debug("auth", jo);

                if(jo != null){
                    String sid = jo.optString("sessionId", null);

                    // For example, a 12-character id is kept, stored through storeToken and
                    // reported as success. A missing id or one of 10 characters or fewer is
                    // reported as failure with code 401 and "ERROR_CREDENTIAL".
                    if(sid != null && sid.length() > 10){
                        AuthHandle.this.sid = sid;
                        AuthHandle.this.storeToken(sid);
                        AuthHandle.this.success(MainApplication.getContext());
                    }else{
                        AuthHandle.this.failure(MainApplication.getContext(), 401, "ERROR_CREDENTIAL");
                    }

                    AQUtility.debug("sid", sid);
                }else{
                    // With no JSON body, the failure carries the transport status code and its
                    // error text, or the status message when there is no error text.
                    AuthHandle.this.failure(MainApplication.getContext(), status.getCode(), status.getError() != null ? status.getError() : status.getMessage());
                }
            }

        };

        apply(cb);
        cb.async(MainApplication.getContext());

    }

    /**
     * Sends the same request as auth, but the caller's callback receives the response. Nothing is
     * stored here, so saving the session through storeSession is left to the caller.
     */
    public void login(AjaxCallback<JSONObject> cb){
        apply(cb);
        cb.async(MainApplication.getContext());

    }

    /**
     * Chooses one of three requests. With a non-empty user, it sends username and password to
     * login.json. With an empty user and a non-null fbToken, it sends facebookId and token to
     * flogin.json. Otherwise it calls login.json with no params. Each path prefixes the secure
     * base value and passes the URL through URLRecords.addUrlLocale.
     */
    private void apply(AjaxCallback<JSONObject> cb){

        Map<String, String> params = new HashMap<String, String>();
        if (user == null || user.isEmpty()) {
            if (fbToken != null) {

                // authenticate using fbToken
                String url = "/api/v1/mx1/flogin.json";

                params.put("facebookId", facebookId);
                params.put("token", fbToken);

                AQUtility.debug("auth with fbtoken", facebookId);
                url = PrefUtility.getSecure() + url;
                url = URLRecords.addUrlLocale(url);
                AQUtility.debug("auth with", url);

                AQUtility.debug("auth with", user);

                cb.url(url).type(JSONObject.class).params(params);
            } else {
                // no credentials: request the login endpoint without params
                String url = "/api/v1/mx1/login.json";

                url = PrefUtility.getSecure() + url;
                url = URLRecords.addUrlLocale(url);
                AQUtility.debug("auth with", url);

                AQUtility.debug("auth with", user);

                cb.url(url).type(JSONObject.class).params(params);
            }
        } else {
            String url = "/api/v1/mx1/login.json";

            params.put("username", user);
            params.put("password", password);
            AQUtility.debug("auth with fbtoken", user);

            url = PrefUtility.getSecure() + url;
            url = URLRecords.addUrlLocale(url);
            AQUtility.debug("auth with", url);

            AQUtility.debug("auth with", user);

            cb.url(url).type(JSONObject.class).params(params);
        }
    }

    @Override
    public String getNetworkUrl(String url) {

        // Appends the sid with "?" when the URL has no query yet and "&" otherwise. For example,
        // "/a.json" becomes "/a.json?sid=abc" and "/a.json?x=1" becomes "/a.json?x=1&sid=abc".
        int i = url.indexOf('?');

        if(i == -1){
            url += "?";
        }else{
            url += "&";
        }

        url += "sid=" + sid;

        return url;
    }

    @Override
    public String getCacheUrl(String url) {
        // The cache key gets the same sid suffix, so cached responses are kept apart per session.
        return getNetworkUrl(url);
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        // Only a 401 status marks the session as expired.
        return status.getCode() == 401;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        AQUtility.debug("reauth check");
        // Returns true on every call, so a request that expired flags is allowed to trigger a new
        // auth.
        return true;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Sets the sid and saves it through storeToken, then overwrites the member id key with mid.
     * That replaces the value storeToken just wrote from the memberId field; the memberId field
     * itself is not changed.
     */
    public void storeSession(String sid, String mid) {
        this.sid = sid;
        this.storeToken(this.sid);
        this.storePref(MEMBER_ID, mid);
    }

}
