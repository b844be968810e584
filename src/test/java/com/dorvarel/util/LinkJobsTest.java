/*
 * Robolectric tests for links that open the app and links followed inside it. Incoming links enter
 * through `LaunchActivity`, whose Branch session is answered by the shadow `BranchService`. The
 * shadow keeps the listener that `initSession` receives. Each test then calls that listener as
 * Branch would and follows the chain of started activities with `TestBackend.next`. In-app links
 * are checked through the link lab list and through a web page's button.
 */
package com.dorvarel.util;

import static com.dorvarel.TestBackend.next;
import static com.dorvarel.TestBackend.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvarel.MainApplication;
import com.dorvarel.TestBackend;
import com.dorvarel.activity.LaunchActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ProfileActivity;
import com.dorvarel.activity.RecordListActivity;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.TestLinkBridgeActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Store;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Link jobs: J1 incoming app links (LaunchActivity, Branch session, DeepLinkManager), J2 in-app link router. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkJobsTest.BranchService.class, instrumentedPackages = "io.branch.referral")
public class LinkJobsTest {

    /** Branch's service can't be reached here: the test answers the session the way it would. */
    @Implements(Branch.class)
    public static class BranchService {
        /**
         * Holds the listener from the latest `initSession`, so a test must open a link before
         * answering it; each new session overwrites it.
         */
        static Branch.BranchReferralInitListener session;

        /**
         * Stands in for Branch's `initSession` and only keeps the callback; returning true lets
         * the launcher go on as though the session started.
         */
        @Implementation
        protected boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
            session = callback;
            return true;
        }
    }

    @Before
    public void setUp() {
        // Gets the test backend's server before anything else. The logout ensures no member from
        // an earlier test is still signed in. Resetting `ShadowDialog` drops dialogs recorded in
        // earlier tests.
        TestBackend.server();
        ProfileManager.getDefault().logout();
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        // Referral codes live in static fields of `MainApplication`, so they are cleared here or a
        // code from one test would reach another test's registration form.
        MainApplication.setDeepLinkReferralCode(null);
        MainApplication.setReferralCode(null);
    }

    /** Opens an app link the way the system hands it to the launcher activity. */
    private static LaunchActivity openLink(String path) {
        // The scheme is read from `LaunchActivity`'s manifest filters, not written into the test.
        // The last filter declaring a scheme wins, and at least one must exist.
        IntentFilter filter = null;
        for (IntentFilter f : shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), LaunchActivity.class))) {
            if (f.countDataSchemes() > 0) filter = f;
        }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(filter.getDataScheme(0) + "://" + path))
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        return open(LaunchActivity.class, link);
    }

    @Test
    public void j1_storeLinkOpensTheStoreForAMember() throws Exception {
        // Signing in first makes the link lead through the home screen to the store, instead of
        // the walkthrough used for guests.
        TestBackend.signIn();
        LaunchActivity launch = openLink("mx1/store?storeId=1011");
        // Branch reports a link that is not its own as +non_branch_link
        BranchService.session.onInitFinished(new JSONObject().put("+clicked_branch_link", false)
                .put("+non_branch_link", launch.getIntent().getDataString()), null);
        // The launcher opens home, and home then opens the linked store.
        NavDrawerActivity home = next(launch, NavDrawerActivity.class);
        StoreDetailActivity store = next(home, StoreDetailActivity.class);
        Store shown = (Store) store.getIntent().getSerializableExtra("intent.store");
        // The link's storeId query value becomes the id of the `Store` passed in the
        // "intent.store" extra.
        assertEquals(1011, shown.getId());
    }

    @Test
    public void j1_referralLinkFillsTheRegistrationForm() throws Exception {
        // No member is signed in, so the referral link ends on the walkthrough; the code must then
        // survive until registration.
        LaunchActivity launch = openLink("mx1/referral?code=CHAN2001");
        BranchService.session.onInitFinished(new JSONObject().put("+clicked_branch_link", false)
                .put("+non_branch_link", launch.getIntent().getDataString()), null);
        WalkthroughActivity walk = next(launch, WalkthroughActivity.class);
        walk.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = next(walk, RegisterActivity.class);
        // Gives the registration screen's pending work time to finish before the boxes are ticked.
        TestBackend.idleFor(500);
        ((CheckBox) reg.findViewById(R.id.checkbox_agree)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.checkbox_agree_privacy)).setChecked(true);
        // Both agreement boxes are ticked before accepting, which brings up the form with the
        // referral field.
        reg.findViewById(R.id.btn_agree).performClick();
        TestBackend.idleFor(500);
        // The code from the link's query is carried past the walkthrough and the terms into the
        // form's referral field.
        assertEquals("CHAN2001", ((TextView) reg.findViewById(R.id.et_reg_referral_code)).getText().toString());
    }

    @Test
    public void j2_linkLabRoutesEachLinkForm() {
        TestBackend.startUp();
        TestLinkBridgeActivity lab = open(TestLinkBridgeActivity.class, null);
        ListView list = lab.findViewById(R.id.list);
        // Each pair is a link as it appears in the lab list and the class of the activity it must
        // start.
        String[][] routes = {
                {"mxone://home/queue", NavDrawerActivity.class.getName()},
                {"mxone://search/queue", StoreDiscoverActivity.class.getName()},
                {"mxone://page/reward_history", RecordListActivity.class.getName()},
                {"mxone://profile", ProfileActivity.class.getName()},
                {"mxone://page/lottery_brands", WebviewActivity.class.getName()},
        };
        for (String[] route : routes) {
            int row = 0;
            while (!route[0].equals(list.getAdapter().getItem(row))) row++;
            shadowOf(list).performItemClick(row);
            TestBackend.idleFor(50);
            // The started intent is taken after every click, so each link is checked against the
            // activity its own click opened.
            Intent opened = shadowOf(lab).getNextStartedActivity();
            // The link is the failure message, which names the route that went wrong.
            assertEquals(route[0], route[1], opened.getComponent().getClassName());
            if (route[0].endsWith("lottery_brands")) {
                // This link opens a web page rather than a native screen, and its URL is the test
                // server's address plus "/pages/availableStores".
                assertEquals(TestBackend.server().url() + "/pages/availableStores", opened.getStringExtra(WebviewActivity.URL_KEY));
            }
        }
    }

    @Test
    public void j2_inAppLinkOfAWebPageButtonOpensTheStore() {
        TestBackend.signIn();
        // The page carries a button whose target is an in-app link; clicking `b_web_submit`
        // follows that link.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra(WebviewActivity.URL_KEY, TestBackend.server().url() + "/pages/faq")
                .putExtra(WebviewActivity.BUTTON_NAME, "Visit the store")
                .putExtra(WebviewActivity.BUTTON_URL, "mxone://brand/101/store/1012");
        WebviewActivity web = open(WebviewActivity.class, page);
        web.findViewById(R.id.b_web_submit).performClick();
        StoreDetailActivity store = next(web, StoreDetailActivity.class);
        assertEquals(1012, ((Store) store.getIntent().getSerializableExtra("intent.store")).getId());
        // The brand and store ids in the link's path become the brand id extra and the id of the
        // passed `Store`.
        assertEquals(101, store.getIntent().getLongExtra("intent.brand.id", 0));
    }
}
