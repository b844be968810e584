/*
 * Serves as the base for fragments. When the activity is created it builds a fresh AuthHandle and
 * gets the FirebaseAnalytics instance. onStart applies the locale saved under "pref.locale", and
 * onResume tracks the page name when one has been set. The tracking methods normalize names as the
 * activity base does, with spaces replaced by underscores and "_Uat" added on dev builds, and send
 * them to Firebase.
 */
package com.dorvarel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.NavDrawerActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseFragment extends com.elvovia.base.BaseFragment {

    protected AuthHandle ah;
    /**
     * Set in onActivityCreated; track and setGAUserId read it, so they need to run after that.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Public slot for an action that subclasses can carry out in peformPendingAction.
     */
    public NavDrawerActivity.IntentAction mPendingAction;
    protected String pageName;


    @Override
    public void onActivityCreated(Bundle bundle){
        ah = new AuthHandle();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
        super.onActivityCreated(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // May be null when no locale was chosen; it is passed to makeLocale as-is.
        String locale = PrefUtility.get("pref.locale", null);

        // apply the locale chosen by the user
        AppUtility.setAppLocale(getActivity().getApplication(), AppUtility.makeLocale(locale));
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only fragments that set pageName are tracked automatically; the no-argument track uses
        // the class simple name instead.
        if(getPageName() != null){
            track(getPageName());
        }
    }

    protected void track() {

        track(getName());

    }

    public void setGAUserId(String userId) {

        // Sets the id on the Google Analytics tracker from MainApplication.mTracker and on
        // Firebase.
        getTracker().set("&uid", userId);

        mFirebaseAnalytics.setUserId(userId);
    }

    public void track(String screen) {

        if(screen.contains(" ")){
            screen = screen.replace(" ", "_");
        }
        if(PrefUtility.isDev()){
            screen = screen + "_Uat";
        }

        mFirebaseAnalytics.setCurrentScreen(act, screen, null);
        AQUtility.debug("tracking page", screen);
    }

    protected String getName() {
        return this.getClass().getSimpleName();
    }

    protected Tracker getTracker() {
        return MainApplication.mTracker;
    }

    /**
     * Logs one "category" event built the same way as in the activity base: underscores
     * everywhere, the dev suffix on category only, and optional action, label and value.
     */
    public void track(String category, String action, String label, Long value) {

        if(!TextUtils.isEmpty(category)) {

            if(category.contains(" ")){
                category = category.replace(" ", "_");
            }
            if(PrefUtility.isDev()){
                category = category + "_Uat";
            }
        }

        Bundle b = new Bundle();
        if(!TextUtils.isEmpty(action)) {
            if(action.contains(" ")){
                action = action.replace(" ", "_");
            }
            b.putString("action", action);
        }
        if(!TextUtils.isEmpty(label)) {
            if(label.contains(" ")){
                label = label.replace(" ", "_");
            }
            b.putString("label", label);
        }
        if(value != null) {
            b.putLong("value", value);
        }

        b.putString("category", category);
        mFirebaseAnalytics.logEvent("category", b);
    }

    public String getPageName(){
        return pageName;
    }

    public void setPageName(String pageName){
        this.pageName = pageName;
    }

    /**
     * Override to perform a pending action.
     */
    public void peformPendingAction() { /* optional method */}

    /**
     * Fails when the fragment is detached or no view has focus; the catch logs the exception
     * instead of throwing.
     */
    public void closeKeyboard() {
        Activity activity = getActivity();
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
    }
}
