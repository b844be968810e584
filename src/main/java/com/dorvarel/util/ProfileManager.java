/*
 * Keeps the member's profile in a singleton created on first use, loads it from the server and
 * caches the latest copy in preferences. Callers pass a ProfileListener to init, refresh or the
 * sign-in methods, and each listener is queued; while a request is in flight, further calls only
 * join the queue. profileCb clears the busy flag, stores and persists the new profile and pushes
 * related data to the lottery and favourite managers. It then notifies each queued listener and
 * empties the queue. The AuthHandle it owns authenticates every request and answers isSignedIn.
 */
package com.dorvarel.util;

import android.os.Build;
import android.text.TextUtils;

import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.dorvarel.AuthHandle;
import com.dorvarel.MainApplication;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Membership;
import com.dorvarel.data.Profile;
import com.dorvarel.manager.FavoriteManager;
import com.dorvarel.manager.LotteryManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileManager {
    private static final String PROFILE_PREF_KEY = "elvovia.maxims.profile";
    private static ProfileManager singleton;
    private Profile profile;
    private List<ProfileListener> listeners;
    private AuthHandle auth;
    private AQuery aq;
    private String OSVersion, appVersion;
    /**
     * Set when a request is sent and cleared in profileCb; while it is set, ajaxProfile only
     * queues the listener.
     */
    private boolean busy;

    private ProfileManager() {
        aq = new AQuery(MainApplication.getContext());
        auth = new AuthHandle();
        listeners = new LinkedList<ProfileListener>();
    }

    public static ProfileManager getDefault() {
        if (singleton == null) {
            singleton = new ProfileManager();
        }
        return singleton;
    }

    public static Profile getDefaultProfile() {
        ProfileManager pm = getDefault();
        return pm.getProfile();
    }

    public static boolean isDeveloper() {
        try {
            ProfileManager pm = getDefault();
            Profile profile = pm.getProfile();
            if (profile != null) {
                String email = profile.getEmail();
                if (email.endsWith("@devteam-one.example") || email.endsWith("@devteam-two.example") || email.endsWith("@devteam-three.example"))
                    return true;
            }
        } catch (Exception e) {
            AQUtility.debug(e);
        }
        return false;
    }

    public void init(ProfileListener pl) {
        long expire = -1; // always reload
        ajaxProfile(expire, pl);
    }

    public void refresh(ProfileListener pl) {
        long expire = -1; // always reload
        ajaxProfile(expire, pl);
    }

    public void refresh() {
        refresh(null);
    }

    public AuthHandle getAuth() {
        return auth;
    }

    /**
     * Needs a loaded profile with a non-null membership list. The entry with a matching id is
     * replaced in place, or the new one goes to the front. For example, with ids [3,5], updating 5
     * keeps the order, while adding 7 gives [7,3,5].
     */
    public void update(Membership membership){
        List<Membership> memberships = profile.getMemberships();
        boolean replace = false;
        for(int i = 0 ; i < memberships.size(); i++){
            Membership m = memberships.get(i);
            if(m.getId() == membership.getId()){
                memberships.set(i, membership);
                replace = true;
                break;
            }
        }
        if(!replace){
            memberships.add(0, membership);
        }
        profile.setMemberships(memberships);
    }

    /**
     * When nothing is held in memory, for example after a process restart, this falls back to the
     * copy saved by profileCb. It returns null if no copy was saved.
     */
    public Profile getProfile() {
        if (profile == null) {
            JSONObject obj = PrefUtility.getJSON(PROFILE_PREF_KEY);
            if (obj != null)
                profile = new Profile(obj);
        }
        return profile;
    }

    /**
     * Clearing the queue means listeners registered before logout are not called by a later
     * response.
     */
    public void logout() {
        auth.unauth();
        profile = null;
        if (listeners != null) {
            listeners.clear();
        }
    }

    public boolean isSignedIn() {
        return auth.authenticated();
    }

    public void setCredential(String user, String password) {
        auth.setUser(user, password);
    }

    public void setFBCredential(String user, String password) {
        auth.setFbUser(user, password);
    }

    public void signInSession(String user, String mxid) {
        auth.storeSession(user, mxid);
    }

    public void signin(String user, String password, ProfileListener pl) {
        setCredential(user, password);
        refresh(pl);
    }

    public void signinFb(String email, String fbToken, ProfileListener pl) {
        setFBCredential(email, fbToken);
        refresh(pl);
    }

    private void ajaxProfile(long expire, ProfileListener listener) {
        // A listener already in the queue is not added twice. A null from refresh() is queued too;
        // its call in profileCb throws, and the exception is caught and logged.
        if (!listeners.contains(listener))
            listeners.add(listener);

        if (busy) // we are busy loading profile
            return;
        // The isLogout preference defaults to "true", so with no stored value the request takes
        // the logout branch.
        boolean logout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));

        String url;
        if (logout) {
            // use unexisted url for logout
            url = "***";
        } else {
            url = PrefUtility.getSecure() + "/api/v1/mx1/member.json";
        }

        url = URLRecords.addUrlLocale(URLRecords.addGroupId(url));
        busy = true;

        AQUtility.debug("expire?", expire);
        // The OS and app versions are read once, cached in fields and sent as request headers each
        // time.
        if(TextUtils.isEmpty(OSVersion)) OSVersion = Build.VERSION.RELEASE;
        AQUtility.debug("OS Version", OSVersion);
        if(TextUtils.isEmpty(appVersion)) appVersion = VersionChecker.getAppVersion();
        AQUtility.debug("app version", appVersion);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("OSType", "Android");
        headers.put("OSVer", OSVersion);
        headers.put("AppVer", appVersion);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        for (Map.Entry<String, String> h : headers.entrySet()) cb.header(h.getKey(), h.getValue());
        cb.url(url)
                .type(JSONObject.class)
                .fileCache(true)
                .expire(expire)
                .handler(this, "profileCb")
                .policy(Constants.CACHE_PERSISTENT);
        aq.auth(auth)
                .ajax(cb);
    }

    public void profileCb(String url, JSONObject data, AjaxStatus status) {
        busy = false;

        AQUtility.debug("profile cb", data);
        if (data != null) {
            // Only the "data" member is used, both in memory and for the persisted copy. A
            // response with no data keeps the previous profile.
            this.profile = Data.transform(Profile.class, data.optJSONObject("data"));

            // saving a copy
            PrefUtility.put(PROFILE_PREF_KEY, data.optJSONObject("data"));
            LotteryManager.update(profile.getCrm());
            FavoriteManager.getInstance().setBookmarks(profile.getBookmarks());
        }

        if (listeners.size() > 0) {
            // Iterates over a copy because a callback may call refresh or logout, and both change
            // the live list.
            for (ProfileListener listener : new LinkedList<ProfileListener>(listeners)) {
                try {
                    // When isLogout is true, logout clears the auth and the profile before each
                    // listener runs, so those listeners receive a null profile.
                    boolean logout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
                    if (logout) {
                        logout();
                        listener.profileCallback(profile, status);
                    } else {
                        listener.profileCallback(profile, status);
                    }
                } catch (Exception e) {
                    AQUtility.debug(e);
                }
            }
            // Each listener hears about one response only; a later response needs a new
            // registration.
            listeners.clear();
        }
    }

    public interface ProfileListener {
        public void profileCallback(Profile profile, AjaxStatus status);
    }

}
