/*
 * Robolectric tests of the app's start-up path, run against a stub backend server, for four jobs:
 * loading the start-up configuration, forcing an update when the server has a newer version,
 * showing the walkthrough, and gating a tab behind sign-in. Each test drives real activities and
 * follows each started intent through TestBackend.next, checking both what the screens show and
 * what the server recorded. setUp logs the profile out and clears Robolectric's dialog record, so
 * every test starts signed out with no earlier dialog visible.
 */
package com.dorvarel.activity;

import static com.dorvarel.TestBackend.next;
import static com.dorvarel.TestBackend.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.fragment.NewHomeFragment;
import com.dorvarel.fragment.RewardQRMemberFragment;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.elvovia.util.PrefUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/** Start-up jobs: A1 configuration load, A2 update check, A3 walkthrough, A10 login gate. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * Shared stub backend; tests read its URL and its recorded state, such as which member owns a
     * session.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.server();
        // Logging out first means a launch always goes through the walkthrough rather than
        // straight home.
        ProfileManager.getDefault().logout();
        // Resets ShadowDialog so getLatestDialog can only return a dialog this test opened.
        ShadowDialog.reset();
    }

    /**
     * Starts the app the way the launcher does, using the package's own launch intent, so the
     * manifest's entry point runs and not a chosen class.
     */
    static Activity launch() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(LaunchActivity.class, i);
    }

    /**
     * Clicks the view, then idles for 50 ms through TestBackend so the click's posted work runs
     * before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestBackend.idleFor(50);
    }

    @Test
    public void a1_startupDataLoadsThenIsCachedForAnHourAndRefreshed() {
        Activity launch = launch();
        next(launch, WalkthroughActivity.class);
        // The launch screen has to finish once it hands over, or Back would return to it.
        assertTrue(launch.isFinishing());
        StartupManager sm = StartupManager.getDefault();
        assertEquals(server.url(), sm.getElvoviaHost());
        assertEquals(server.url() + "/pages/appTc", sm.getUrl(StartupManager.LinkType.APP_TC));
        assertEquals("Terms and Conditions", sm.getTitle(StartupManager.LinkType.APP_TC));
        assertEquals(6, sm.getVerifyCodeLength());
        assertTrue(sm.isLotteryOn());
        assertEquals("12.3.0", sm.getVersion().getVersion());
        assertEquals(8, sm.getStyles().size());
        // False because the configuration was just fetched, which is what lets the check below be
        // served from cache.
        assertFalse(sm.isCheckRequired());
        // within the hour a check is answered from the file cache, a refresh asks the server again
        AjaxStatus[] got = new AjaxStatus[1];
        sm.check(launch, (json, status) -> got[0] = status);
        TestBackend.idleUntil(() -> got[0] != null);
        assertEquals(AjaxStatus.FILE, got[0].getSource());
        got[0] = null;
        sm.refresh(launch, (json, status) -> got[0] = status);
        TestBackend.idleUntil(() -> got[0] != null);
        assertEquals(AjaxStatus.NETWORK, got[0].getSource());
    }

    @Test
    public void a2_newerServerVersionShowsMandatoryUpdate() {
        // Sets the installed versionName to 12.2.9, just below the 12.3.0 the server reports in
        // a1, so the launch sees an older app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "12.2.9";
        Activity launch = launch();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is available.", ((TextView) dialog.findViewById(R.id.text_msg)).getText().toString());
        // With the left button hidden the user can't dismiss the dialog; the only way on is the
        // update.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_dialog_left).getVisibility());
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        Intent store = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server.url() + "/pages/download", store.getDataString());
        assertTrue(launch.isFinishing());
        // The launch screen finishes after opening the store link, so nothing else must have been
        // queued behind it.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void a3_walkthroughShowsItsPagesAndLeadsToSignInOrToHomeAsGuest() throws Exception {
        // a gate's short walkthrough first: no pages, only a close button
        PrefUtility.put("JumpFlagBit", "InboxActivity");
        WalkthroughActivity gate = open(WalkthroughActivity.class, null);
        assertEquals(View.GONE, gate.findViewById(R.id.btn_sign_in0).getVisibility());
        // This gate variant has no sign-in button, and closing it simply finishes the activity.
        click(gate, R.id.btn_close_routine);
        assertTrue(gate.isFinishing());
        // the full walkthrough of the next start
        WalkthroughActivity walk = next(launch(), WalkthroughActivity.class);
        assertEquals(5, ((ViewPager) walk.findViewById(R.id.vp_walkthru)).getAdapter().getCount());
        click(walk, R.id.btn_sign_in0);
        // Signing in only starts SigninActivity; the walkthrough stays open, which is why skip can
        // still be pressed next.
        assertEquals(SigninActivity.class.getName(), shadowOf(walk).getNextStartedActivity().getComponent().getClassName());
        click(walk, R.id.btn_skip);
        assertTrue(walk.isFinishing());
        NavDrawerActivity home = next(walk, NavDrawerActivity.class);
        // Gives the home screen time to attach its first fragment before the frame is inspected.
        TestBackend.idleFor(500);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof NewHomeFragment);
        // skipped on the last page, whose jump home is then no longer due
        ActivityController<WalkthroughActivity> last = Robolectric.buildActivity(WalkthroughActivity.class).setup();
        ((ViewPager) last.get().findViewById(R.id.vp_walkthru)).setCurrentItem(4, false);
        click(last.get(), R.id.btn_skip);
        assertEquals(NavDrawerActivity.class.getName(), shadowOf(last.get()).getNextStartedActivity().getComponent().getClassName());
        last.pause().stop().destroy();
        // Sleeps in real time past five seconds and then checks that destroying the activity left
        // no further start behind.
        Thread.sleep(5500);
        assertNull(shadowOf(last.get()).getNextStartedActivity());
    }

    @Test
    public void a10_gatedTabAsksForSignInThenOpensItsPage() {
        TestBackend.startUp();
        NavDrawerActivity home = open(NavDrawerActivity.class, null);
        TestBackend.idleFor(500);
        // The reward tab needs a member, so a signed-out tap has to divert to the walkthrough
        // gate.
        home.findViewById(R.id.inc_reward).performClick();
        WalkthroughActivity walk = next(home, WalkthroughActivity.class);
        assertEquals(View.VISIBLE, walk.findViewById(R.id.btn_close_routine).getVisibility());
        click(walk, R.id.btn_sign_in_1);
        SigninActivity signin = next(walk, SigninActivity.class);
        ((EditText) signin.findViewById(R.id.et_signin_phone)).setText(TestBackend.PHONE);
        ((EditText) signin.findViewById(R.id.et_signin_password)).setText(TestBackend.PASSWORD);
        click(signin, R.id.b_signin_submit);
        NavDrawerActivity back = next(signin, NavDrawerActivity.class);
        TestBackend.idleUntil(() -> back.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof RewardQRMemberFragment);
        assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof RewardQRMemberFragment);
        // After the gated page opens, the jump flag is reset to an empty string rather than
        // removed.
        assertEquals("", PrefUtility.get("JumpFlagBit", null));
        // Checks on the server that the session id now held by ProfileManager belongs to the test
        // member, proving the sign-in went through the backend.
        assertEquals(Long.valueOf(TestBackend.MEMBER), server.state().memberOfSession(ProfileManager.getDefault().getAuth().getSid()));
    }
}
