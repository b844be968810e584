/*
 * Sets up app-wide libraries at process start and keeps a few static values that other code reads
 * and writes through plain accessors. onCreate runs in a fixed sequence: fonts, deep links,
 * Facebook, the server label, the network timeout, analytics, locale selection, location and
 * beacon services, and finally crash reporting. Push handling, the push registration URL and its
 * auth handle are supplied to the base class through overrides. The Google Analytics tracker and
 * the Facebook callback manager are created on first request and then reused from static fields.
 */
package com.dorvarel;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.elvovia.location.LocationManager;
import com.elvovia.proximity.BeaconRangeService;
import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.util.NotificationUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.RegistrationData;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import io.branch.referral.Branch;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Locale;

import org.json.JSONObject;

public class MainApplication extends com.elvovia.base.MainApplication {

    /**
     * Set in onCreate through getAppTracker, which returns this same instance on every later call.
     */
    public static Tracker mTracker;
    private static CallbackManager callbackManager;
    public static Bundle bundle;
    /**
     * Starts true and changes only through setPopupDialogIsShow.
     */
    public static boolean popupDialogIsShow = true;

    public static String referralCode;
    public static String deepLinkReferralCode;
    public static int numberOfEntries;
    public static int magicSwitchIndex;

    public static String getReferralCode() {
        return referralCode;
    }

    public static int getMagicSwitchIndex() {
        return MainApplication.magicSwitchIndex;
    }

    public static void setMagicSwitchIndex(int index) {
        MainApplication.magicSwitchIndex = index;
    }

    public static String getDeepLinkReferralCode() {
        return deepLinkReferralCode;
    }

    public static void setDeepLinkReferralCode(String deepLinkReferralCode) {
        MainApplication.deepLinkReferralCode = deepLinkReferralCode;
    }

    public static int getNumberOfEntries() {
        return MainApplication.numberOfEntries;
    }

    public static void setNumberOfEntries(int numberOfEntries) {
        MainApplication.numberOfEntries = numberOfEntries;
    }

    public static void setReferralCode(String referralCode) {
        MainApplication.referralCode = referralCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/robotoregular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        Branch.getAutoInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Records which backend is in use under the "server_name" preference, as "DEV" or "LIVE".
        if(PrefUtility.isDev()){
            PrefUtility.put("server_name", "DEV");
        }else{

            PrefUtility.put("server_name", "LIVE");
        }

        // AQuery timeouts are in milliseconds, so requests wait up to 60 seconds.
        AjaxCallback.setTimeout(60000);

        AQUtility.setDebug(true);
        AQUtility.debug("MainApplication, onCreate");

        Log.i("isDev", String.valueOf(PrefUtility.isDev()));

        new FlurryAgent.Builder().withLogEnabled(false)
                .build(this, getString(R.string.flurry_app_id));

        // Null when no locale choice has been stored, which sends the code to the default-language
        // branches below.
        String lang = PrefUtility.get("pref.locale", null);
        // getDisplayLanguage returns the language's display name rather than its code, which is
        // why it is compared with the profile_lang_chinese_word string resource below.
        String defaultCode = Locale.getDefault().getDisplayLanguage();

        Log.i("LangTest", defaultCode);

        mTracker = getAppTracker();

        Locale locale = null;
        // Both calls before the locale choice sit inside the try, so if either one throws, locale
        // stays null and the finally block falls back to en_US.
        try {
            new AuthHandle();
            ProfileManager.getDefault().getProfile();

            if(lang != null){
                locale = AppUtility.makeLocale(lang);
            }else if(getString(R.string.profile_lang_chinese_word).equalsIgnoreCase(defaultCode)){
                locale = AppUtility.makeLocale("zh_HK");
            }else{
                locale = AppUtility.makeLocale("zh_HK");
            }

        } catch (Exception e) {
            AQUtility.debug(e);

            Log.i("LangTest Exception", e.toString());
        }finally{
            // Runs on both success and failure, so a locale is always applied; en_US is used only
            // when none was chosen or an exception occurred.
            if(locale == null){
                locale = AppUtility.makeLocale("en_US");
            }
            setConfigLocale(this, locale);
            WebView webView = new WebView(this);
            webView.destroy();
        }

        LocationManager.getInstance().onStart();
        BeaconRangeService.start(this);

        RegistrationData.resetSavedRegistrationDataTime();

        AppCenter.start(this, getString(R.string.app_center_id),
                Analytics.class, Crashes.class);

    }

    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle) {
        MainApplication.bundle = bundle;
    }

    public static boolean isPopupDialogIsShow() {
        return popupDialogIsShow;
    }

    public static void setPopupDialogIsShow(boolean popupDialogIsShow) {
        MainApplication.popupDialogIsShow = popupDialogIsShow;
    }

    /**
     * The manager is created on the first call and kept in a static field, so every caller after
     * that shares the same instance.
     */
    public static CallbackManager getFacebookCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /**
     * Joins the two parts with an underscore, so ("zh", "HK") becomes "zh_HK", the same form
     * onCreate passes to makeLocale.
     */
    public static void setConfigLocale(final Application app, final String language, final String country) {
        final Locale target = AppUtility.makeLocale(language + "_" + country);
        AppUtility.setAppLocale(app, target);
    }

    public static void setConfigLocale(final Application app, final Locale target) {
        AQUtility.debug("translating to another language");
        AppUtility.setAppLocale(app, target);
    }

    @Override
    public Resources getResources() {
        // Runs on every resource lookup through this Application and updates res with a
        // Configuration set to defaults before returning it.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public boolean shouldReportElvovia() {
        return false;
    }

    @Override
    protected String getPushRegisterUrl() {
        return PrefUtility.getSecure();
    }

    @Override
    protected AccountHandle getPushRegisterAuth() {
        return new AuthHandle();
    }

    @Override
    protected boolean handlePush(String msg) {

        // When NotificationUtil.canReceivePush is false, the message is dropped and true is
        // returned without parsing or displaying anything.
        if (!NotificationUtil.canReceivePush())
            return true;

        try {
            JSONObject json = new JSONObject(msg);

            // optString does not throw on a missing key, so a payload lacking action, url or msg
            // still parses and is still displayed.
            String action = json.optString("action");
            String url = json.optString("url");
            String message = json.optString("msg");

            AQUtility.debug("global push message handle", json);
            AQUtility.debug("action", action);
            AQUtility.debug("ulr", url);
            AQUtility.debug("msg", message);

            // The raw message string, not the parsed fields, is what displayNotification receives.
            NotificationUtil.displayNotification(this, msg);

            // Returns false for the "ticket", "message" and "link" actions and true for any other
            // action; for example, "promo" yields true. Malformed JSON lands in the catch and
            // yields false.
            boolean ignore = ("ticket".equals(action) || "message".equals(action) || "link".equals(action));
            return !ignore;

        } catch (Exception e) {
            AQUtility.debug(e);
            return false;
        }
    }

    @Override
    protected String getGcmSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }

    /*
     * ================================
     * Start google analytics only
     * ================================
     */

    synchronized public Tracker getAppTracker() {

        // The method is synchronized on the application instance, so concurrent first callers
        // still create only one tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(
                    this.getApplicationContext()).newTracker(R.xml.global_tracker);

            mTracker.enableExceptionReporting(true);
            mTracker.setSessionTimeout(-1);
            Log.i("GA", "Analy  tics Test");
        }

        return mTracker;
    }
}
