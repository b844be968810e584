/*
 * Delivers an FCM instance-id token to a named callback method, keyed by senderId, and reuses a
 * token cached in preferences while it is still valid. async first asks getRegistrationId for the
 * cached token; it counts only if the stored app versionCode matches the current one and less than
 * an hour has passed since it was stored. Otherwise, or when refresh(true) was called first,
 * registerBackground requests a token from Firebase. On success it stores token, version and
 * expiry and then calls back; on failure it calls back with a null token. Preferences are shared
 * by every instance, and clear() drops the stored token.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmRegisterCallback {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Lifespan (one hour) of a registration until it is considered expired.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600;

    /**
     * Target expecting a String token; each async call invokes it from exactly one path: cached,
     * success or failure.
     */
    private WeakCallback callback;
    private String senderId;
    private Context context;
    private boolean refresh;

    public FcmRegisterCallback(Context context, String senderId, Object obj, String cb) {
        this.context = context;
        this.senderId = senderId;
        
        callback = new WeakCallback(obj, cb, String.class);
    }


  /**
   * Returns this for chaining, e.g. new FcmRegisterCallback(ctx, id, obj,
   * "cb").refresh(true).async() skips the cache.
   */
  public FcmRegisterCallback refresh(boolean refresh) {
      this.refresh = refresh;
      
      return this;
  }

  public void async() {
        String old = getRegistrationId(context);
        AQUtility.debug("old regId", old);
        // A valid cached token is ignored when refresh is true, forcing a new Firebase request.
        if (old != null && !refresh) {
            callback.callback(senderId, old, new AjaxStatus());
        } else {
            registerBackground();
        }
    }

    private void registerBackground() {
      // The task completes asynchronously, so async returns before the callback fires on this
      // path; listeners without an executor run on the main thread.
      FirebaseInstanceId.getInstance().getInstanceId()
              .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                  @Override
                  public void onSuccess(InstanceIdResult instanceIdResult) {
                      AQUtility.debug("google return token",instanceIdResult.getToken());
                      setRegistrationId(context, instanceIdResult.getToken());
                      callback.callback(senderId, instanceIdResult.getToken(), new AjaxStatus());
                  }
              })
              .addOnFailureListener(new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception e) {
                      AQUtility.debug("google return error",e.getMessage());
                      // The failure path passes a null token and a status of code 500 carrying the
                      // exception message.
                      callback.callback(senderId, null, new AjaxStatus(500,e.getMessage()));
                  }
              });

    }

    private void setRegistrationId(Context context, String regId) {
        PrefUtility.put(PROPERTY_REG_ID,regId);
        PrefUtility.put(PROPERTY_APP_VERSION,getAppVersion(context));
        // Expiry is stored as an absolute time: a token saved at 1,000,000 ms expires after
        // 4,600,000 ms.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        PrefUtility.put(PROPERTY_ON_SERVER_EXPIRATION_TIME, Long.valueOf(expirationTime));

    }

    public static void clear() {
        // Only the token is cleared; the stale version and expiry remain, but a null token already
        // makes getRegistrationId return null.
        PrefUtility.put(PROPERTY_REG_ID,(String) null);
    }
    /**
     * Gets the stored registration ID, if there is one.
     *
     * @return registration ID, or null if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        try{
            String registrationId = PrefUtility.get(PROPERTY_REG_ID,null);
            if (registrationId == null) {
                return null;
            }
            // Check if app was updated; if so, it must clear registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            Long registeredVersion = PrefUtility.getLong(PROPERTY_APP_VERSION, 0L);
            Long currentVersion = getAppVersion(context);
            if (registeredVersion.longValue() != currentVersion.longValue() || isRegistrationExpired()) {
                AQUtility.debug("push", "App version changed or registration expired.");
                return null;
            }
            return registrationId;
        }catch(Exception e){
            AQUtility.debug(e);
            return null;
        }

    }

    private static Long getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return Long.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve, so this is wrapped as an unchecked
            // exception rather than reported to the callback.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks if the registration has expired.
     *
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        // A missing expiry defaults to -1, which the current time always exceeds, so such a token
        // counts as expired.
        long expirationTime = PrefUtility.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1L
        );
        return System.currentTimeMillis() > expirationTime;
    }
}
