/*
 * Starts the app from deep links before showing the welcome flow. Without a data URI, the welcome
 * setup runs right away in init. With a URI, init records what it can and sets deepLink, and the
 * welcome setup is deferred to the Branch session callback started in onStart. That callback also
 * saves any referring parameters through DeepLinkManager.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;
import com.dorvarel.manager.DeepLinkManager;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LaunchActivity extends WelcomeActivity {

    private boolean deepLink = false;

    @Override
    protected void init(Bundle savedInstanceState) {
        AQUtility.debug("launch init");
        Intent intent = getIntent();
        String uri = intent.getDataString();
        String openMenu = "maximseatizen://open/menu/";
        String referral = "maximseatizen://mx1/referral";

        AQUtility.debug("url", uri);
        if (uri == null) {
            super.init(savedInstanceState);
        } else if (uri.startsWith(openMenu)) {
            demoOpenMenu();
            deepLink = true;
        } else if (uri.startsWith(referral)) {
            // Takes everything after the last '='; for a URI ending in ?code=AB12 that is AB12,
            // and with no '=' lastIndexOf gives -1, so the whole URI is kept.
            String referralCode = uri.substring(uri.lastIndexOf("=") + 1);
            MainApplication.setDeepLinkReferralCode(referralCode);
            deepLink = true;
        } else {
            deepLink = true;
        }
    }

    private void demoOpenMenu() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "menu");
        DeepLinkManager.saveAction(new JSONObject(map));
    }

    @Override
    public void onStart() {
        super.onStart();

        NavigationBarStatusBar(this);
        // Branch object
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                AQUtility.debug("on branch init finished", referringParams);
                if (error == null) {
                    AQUtility.debug("BranchConfigTest", "deep link data: " + referringParams.toString());
                    DeepLinkManager.saveAction(referringParams);
                }

                AQUtility.debug("deep link", deepLink);
                // Only deferred launches run the welcome setup here, so a plain launch does not
                // run it a second time; it is given a fresh empty Bundle.
                if (deepLink) {
                    AQUtility.debug("launching");
                    LaunchActivity.super.init(new Bundle());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onStart pass the new link's data to Branch.
        setIntent(intent);
    }

    public static void start(Context activity) {
        Intent i = new Intent(activity, LaunchActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance, whose new intent arrives through
        // onNewIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }
}
