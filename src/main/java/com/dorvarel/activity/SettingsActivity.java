/*
 * Hosts SettingFragment under a titled toolbar, with a second start path that reopens the screen
 * without any transition.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.SettingFragment;

/**
 * Hosts the settings list.
 */
public class SettingsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Reopens settings after a language change, with no transition.
     */
    public static void startWithoutAnimation(Activity activity) {
        Intent i = new Intent(activity, SettingsActivity.class);
        // The flag stops the opening animation, and overridePendingTransition(0, 0) clears the
        // caller's transition, so the reopen looks instant.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.android_setting), this);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, SettingFragment.newInstance()).commit();
        track("Setting page");
    }
}
