/*
 * Runs the launch sequence. loadStartup fetches start-up data, fresh if the saved copy is in
 * another language. checkVersion may show an update dialog, and proceed applies any app-link
 * referral code, closes this screen and opens the next. A failed load with nothing cached offers a
 * retry that calls loadStartup again. proceed opens the main screen for a signed-in member.
 * Otherwise it opens the staff-ID screen when the "ask_staff_id" config is on and no staff code is
 * saved, and the walkthrough in every other case.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.Constants;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.data.Android;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.VersionChecker;
import com.elvovia.util.IntentUtility;
import com.elvovia.util.PrefUtility;

import org.json.JSONObject;

/**
 * Splash: loads the start-up data, offers a newer version, then opens the walkthrough (signed
 * out) or the main screen (signed in).
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        track("Welcome page");
        loadStartup();
    }

    /**
     * Draws the activity under transparent status and navigation bars.
     */
    public void NavigationBarStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The layout flags let content extend under both bars; the transparent colours make the
        // bars see-through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    private void loadStartup() {
        StartupManager.StartupListener listener = new StartupManager.StartupListener() {
            @Override
            public void startupCallback(JSONObject jo, AjaxStatus status) {
                // Cached data from an earlier start is good enough when the network fails.
                if (jo == null && StartupManager.getDefault().getData() == null) {
                    AlertUtil.showAlertError(WelcomeActivity.this, getString(R.string.retry), status, new ButtonProperties.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            loadStartup();
                            return true;
                        }
                    });
                } else {
                    checkVersion();
                }
            }
        };
        StartupManager sm = StartupManager.getDefault();
        // Data saved in another language is fetched again without the cache.
        if (sm.isStartupLanguageNotSameWithDeviceConfig()) {
            sm.refresh(this, listener);
        } else {
            sm.check(this, listener);
        }
    }

    private void checkVersion() {
        final Android version = StartupManager.getDefault().getVersion();
        VersionChecker checker = version == null ? null : new VersionChecker(version);
        // No version data, an invalid one or no newer version goes straight on.
        if (checker == null || !checker.isValidVersion() || !checker.hasUpdate()) {
            proceed();
            return;
        }
        // A mandatory update leaves only the way to the store; an optional one can be skipped.
        final boolean mandatory = checker.hasMandatoryUpdate();
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(version.getUpdateMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        // Tries the version's own link first; an empty link or a false result from
                        // openBrowser falls back to the store page.
                        if (TextUtils.isEmpty(version.getLink()) || !IntentUtility.openBrowser(WelcomeActivity.this, version.getLink())) {
                            IntentUtility.openMarket(WelcomeActivity.this);
                        }
                        // A mandatory update closes the app instead of continuing.
                        if (mandatory) {
                            finish();
                        } else {
                            proceed();
                        }
                        return true;
                    }
                });
        if (!mandatory) {
            builder.setNegativeButton(R.string.cancel, new ButtonProperties.OnClickListener() {
                @Override
                public boolean onClick(DialogInterface dialog, int which) {
                    proceed();
                    return true;
                }
            });
        }
        aq.show(builder.create());
    }

    private void proceed() {
        // A referral code from an app link fills the registration form.
        String referral = MainApplication.getDeepLinkReferralCode();
        if (!TextUtils.isEmpty(referral)) {
            MainApplication.setReferralCode(referral);
        }
        // The splash finishes first so back from the next screen does not return here.
        finish();
        if (ProfileManager.getDefault().isSignedIn()) {
            NavDrawerActivity.start(this);
        } else if (PrefUtility.getBoolConfig("ask_staff_id") && TextUtils.isEmpty(PrefUtility.get(Constants.PREF_STAFF_CODE, null))) {
            startActivity(new Intent(this, StaffIdActivity.class));
        } else {
            WalkthroughActivity.start(this, VersionChecker.getAppVersion());
        }
    }
}
