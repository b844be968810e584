/*
 * Robolectric tests that drive the app's screens against the stub server from TestBackend and
 * check both what the screens show and what the server keeps: frequency programmes (listing,
 * sorting, hearts, stamps), the inbox (read, badge, delete), push registration after sign-in, push
 * notifications and the push switch. The helpers build the next screen from the intent the current
 * one started (next, main) and then search its views by text (find, titles, card) or wait for a
 * dialog. The server state is shared across tests, so each test either reads it before asserting
 * on it or puts back what it changed. The h1 test's order assertions assume a seed that other
 * tests have not changed.
 */
package com.dorvarel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvarel.TestBackend;
import com.dorvarel.activity.NavDrawerActivity.MenuData;
import com.dorvarel.activity.NavDrawerActivity.Page;
import com.dorvarel.android.R;
import com.dorvarel.data.Message;
import com.dorvarel.data.Ticket;
import com.dorvarel.util.ProfileManager;
import com.elvovia.util.PrefUtility;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

/** Frequency programmes (H1, H2), inbox (I1) and push (I2-I4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class InboxPushJobsTest {

    /**
     * Runs before every test here; tests that need a member then sign in themselves through
     * TestBackend.
     */
    @Before
    public void setUp() {
        TestBackend.freshProfileManager();
    }

    /**
     * The stub server's state, read to check what the server kept (messages, push registration)
     * and to open sessions directly.
     */
    private static State state() {
        return TestBackend.server().state();
    }

    /**
     * With null it reads the intent started from the application, otherwise the one started from
     * the given screen. getNextStartedActivity consumes that intent, so each one can be turned
     * into a screen only once. The class named in its component is then built and taken through
     * setup to resumed.
     */
    private static Activity next(Activity from) {
        Intent i = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", i);
        try {
            return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped as AssertionError so an unknown screen class counts as a failed assertion.
            throw new AssertionError(e);
        }
    }

    /** The main screen on a page, as NavDrawerActivity.start opens it. */
    private static ActivityController<NavDrawerActivity> main(Page page) {
        // start is given the application context, so the intent it fires is recorded on the
        // application's shadow and read back from there.
        NavDrawerActivity.start(RuntimeEnvironment.getApplication(), page);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The controller is returned rather than the screen so callers can pause and resume it, as
        // i1 does.
        return Robolectric.buildActivity(NavDrawerActivity.class, i).setup();
    }

    /** The view under root that shows this text, or null. */
    static View find(View root, String text) {
        // contentEquals compares against any CharSequence, so styled or spanned text matches as
        // well as plain strings.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first in child order: the first match found wins, and a root that is not a
        // ViewGroup ends the search at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Waits for a dialog other than a progress one. */
    static Dialog dialog() {
        // A ProgressDialog shown while a request runs would otherwise be taken for the dialog the
        // test is waiting for.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String titles(RecyclerView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText()).append('|');
        }
        return s.toString();
    }

    /**
     * Only attached cards are searched. A title that is not found throws, which fails the test
     * even when called inside an idleUntil condition.
     */
    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Liked only when the heart's drawable was made from frequency_liked; any other image counts
     * as not liked.
     */
    private static boolean liked(View heart) {
        return shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId() == R.drawable.frequency_liked;
    }

    /**
     * Opens the sort popup, then clicks its row-th entry; in h1, row 1 is the expiry sort and row
     * 2 puts the liked programme first.
     */
    private static void sort(NavDrawerActivity home, int row) {
        home.findViewById(R.id.rl_sort).performClick();
        ListView sorts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        sorts.performItemClick(null, row, row);
    }

    @Test
    public void h1_programmesSortedAsAskedAndFavouriteKept() {
        TestBackend.signIn();
        NavDrawerActivity home = main(Page.FREQUENCY).get();
        RecyclerView list = home.findViewById(R.id.recycler_frequency);
        // The order the list shows when first loaded, and again on any fresh screen.
        String newest = "Noodle stamp card|Dim sum spending club|Sushi stamp card|";
        assertTrue(titles(list), TestBackend.idleUntil(() -> titles(list).equals(newest)));
        // the first visit explains the programmes once
        find(dialog().getWindow().getDecorView(), home.getString(R.string.frequency_dialog_comfirm)).performClick();
        // The confirm sets this flag, which h2 sets itself so the explanation dialog never appears
        // there.
        assertTrue(PrefUtility.getBoolean("frequency.launched", false));
        sort(home, 1);
        assertTrue(TestBackend.idleUntil(() -> titles(list).equals("Sushi stamp card|Dim sum spending club|Noodle stamp card|")));
        assertEquals(home.getString(R.string.frequency_sort_expire), ((TextView) home.findViewById(R.id.tv_sort_name)).getText());
        // the ended programme can't be changed; the others toggle on the server
        card(list, "Sushi stamp card").findViewById(R.id.iv_favorite).performClick();
        card(list, "Noodle stamp card").findViewById(R.id.iv_favorite).performClick();
        // Noodle starts liked on the server, so its click turns the heart off; the wait lets that
        // request finish before the next click.
        TestBackend.idleUntil(() -> !liked(card(list, "Noodle stamp card").findViewById(R.id.iv_favorite)));
        card(list, "Dim sum spending club").findViewById(R.id.iv_favorite).performClick();
        assertTrue(TestBackend.idleUntil(() -> liked(card(list, "Dim sum spending club").findViewById(R.id.iv_favorite))));
        sort(home, 2);
        // Only Dim sum is liked now, and the sort in row 2 puts it first.
        assertTrue(titles(list), TestBackend.idleUntil(() -> titles(list).startsWith("Dim sum spending club|")));
        // a fresh screen shows what the server kept
        NavDrawerActivity again = main(Page.FREQUENCY).get();
        RecyclerView list2 = again.findViewById(R.id.recycler_frequency);
        assertTrue(TestBackend.idleUntil(() -> titles(list2).equals(newest)));
        assertTrue(liked(card(list2, "Dim sum spending club").findViewById(R.id.iv_favorite)));
        assertFalse(liked(card(list2, "Noodle stamp card").findViewById(R.id.iv_favorite)));
        assertFalse(liked(card(list2, "Sushi stamp card").findViewById(R.id.iv_favorite)));
    }

    @Test
    public void h2_programmeDetailShowsItsStamps() {
        TestBackend.signIn();
        // Marks the programmes as explained so no intro dialog covers the list.
        PrefUtility.put("frequency.launched", true);
        NavDrawerActivity home = main(Page.FREQUENCY).get();
        RecyclerView list = home.findViewById(R.id.recycler_frequency);
        assertTrue(TestBackend.idleUntil(() -> titles(list).contains("Noodle stamp card")));
        card(list, "Noodle stamp card").performClick();
        Activity detail = next(home);
        assertEquals(FrequencyDetailActivity.class, detail.getClass());
        RecyclerView stamps = detail.findViewById(R.id.recycler_stamp);
        // The wait's result is not asserted; the loop below checks whatever cells were laid out.
        TestBackend.idleUntil(() -> stamps.getChildCount() == 8);
        // the collected stamps are filled (no number); the ones still to come show their numbers
        // (other tests may have collected stamps on the server: the seed has 3 of 8)
        int collected = Integer.parseInt(((TextView) detail.findViewById(R.id.text_current_stamps)).getText().toString());
        assertTrue(collected >= 3 && collected <= 8);
        StringBuilder shown = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < stamps.getChildCount(); i++) {
            shown.append(((TextView) stamps.getChildAt(i).findViewById(R.id.tv_stamp)).getText()).append(',');
            // E.g. collected = 3 gives ",,,4,5,6,7,8,": three blank filled stamps, then the
            // numbers still to come.
            expected.append(i < collected ? "" : String.valueOf(i + 1)).append(',');
        }
        assertEquals(expected.toString(), shown.toString());
        // its heart changes the programme on the server, and back
        View heart = detail.findViewById(R.id.iv_favorite);
        boolean before = liked(heart);
        heart.performClick();
        assertTrue(TestBackend.idleUntil(() -> liked(heart) != before));
        // The second click restores the heart, so the shared server ends where it started.
        heart.performClick();
        assertTrue(TestBackend.idleUntil(() -> liked(heart) == before));
    }

    /**
     * Builds the drawer row at the INBOX position straight from the adapter and reads its text,
     * whose last part is the unread count such as "(5)".
     */
    private static String inboxRow(NavDrawerActivity home) {
        ListView drawer = home.findViewById(R.id.list_drawer);
        return ((TextView) drawer.getAdapter().getView(MenuData.INBOX.ordinal(), null, drawer)).getText().toString();
    }

    /**
     * Searches every adapter item, not just the rows on screen, by message title.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Message) list.getAdapter().getItem(i)).getTitle())) return i;
        }
        throw new AssertionError("no message " + title);
    }

    @Test
    public void i1_inboxReadDeleteAndActionButton() {
        TestBackend.startUp();
        TestBackend.signIn();
        ActivityController<NavDrawerActivity> c = main(Page.HOME);
        NavDrawerActivity home = c.get();
        ListView drawer = home.findViewById(R.id.list_drawer);
        // The drawer's inbox entry swaps the main screen's page, so the message list appears
        // inside the same screen.
        drawer.performItemClick(null, MenuData.INBOX.ordinal(), 0);
        TestBackend.idleUntil(() -> home.findViewById(R.id.list) != null);
        ListView list = home.findViewById(R.id.list);
        // The member's message count on the server, which both the list and the badge must match.
        int total = state().messages(TestBackend.MEMBER).size();
        assertTrue(TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == total
                && inboxRow(home).endsWith("(" + total + ")")));
        // reading one lowers the badge; its button opens the link
        c.pause();
        list.performItemClick(null, position(list, "Welcome aboard"), 0);
        Activity message = next(home);
        assertEquals("Welcome aboard", ((TextView) message.findViewById(R.id.tv_notif_title)).getText().toString());
        TextView button = message.findViewById(R.id.btn_action);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent browser = shadowOf(message).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The action button opens the server's FAQ page in a browser intent.
        assertEquals(TestBackend.server().url() + "/pages/faq", browser.getDataString());
        c.resume();
        // E.g. 5 messages: the badge goes from "(5)" to "(4)" after one is read.
        assertTrue(inboxRow(home), TestBackend.idleUntil(() -> inboxRow(home).endsWith("(" + (total - 1) + ")")));
        // two picked in edit mode are deleted on the server
        shadowOf(home).clickMenuItem(R.id.menu_edit);
        // Ids are taken before the delete so the server's list can be checked for them afterwards.
        String a = ((Message) list.getAdapter().getItem(position(list, "Welcome aboard"))).getId();
        String b = ((Message) list.getAdapter().getItem(position(list, "Cakes for the season"))).getId();
        list.performItemClick(null, position(list, "Welcome aboard"), 0);
        list.performItemClick(null, position(list, "Cakes for the season"), 0);
        home.findViewById(R.id.buttom_detele).performClick();
        find(dialog().getWindow().getDecorView(), home.getString(R.string.remove)).performClick();
        assertTrue(TestBackend.idleUntil(() -> list.getAdapter().getCount() == total - 2));
        for (JSONObject m : state().messages(TestBackend.MEMBER)) {
            assertNotEquals(a, m.optString("id"));
            assertNotEquals(b, m.optString("id"));
        }
    }

    @Test
    public void i2_deviceRegisteredForPushAfterSignIn() throws Exception {
        // Starts the stub server before a push token is handed out.
        TestBackend.server();
        // The token the host hands out, which the app must register.
        TestBackend.hostGivesPushToken("fcm-token-2001");
        // Signed out, so the walkthrough's sign-in path is the one that runs.
        ProfileManager.getDefault().logout();
        // signed in from the walkthrough, with no page waiting: the main screen registers the device
        Activity walk = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walk.findViewById(R.id.btn_sign_in0).performClick();
        Activity signin = next(walk);
        ((EditText) signin.findViewById(R.id.et_signin_phone)).setText(TestBackend.PHONE);
        ((EditText) signin.findViewById(R.id.et_signin_password)).setText(TestBackend.PASSWORD);
        signin.findViewById(R.id.b_signin_submit).performClick();
        // Waits for the sign-in screen to start its successor, then checks that it is the main
        // screen.
        assertTrue(TestBackend.idleUntil(() -> shadowOf(signin).peekNextStartedActivity() != null));
        assertEquals(NavDrawerActivity.class, next(signin).getClass());
        // The app stores the token it registered under "GCM_TOKEN".
        assertTrue(TestBackend.idleUntil(() -> "fcm-token-2001".equals(PrefUtility.get("GCM_TOKEN", null))));
        JSONObject push = state().push(TestBackend.MEMBER);
        assertEquals("fcm-token-2001", push.optString("token"));
        // The device is registered together with the app's own device id.
        assertEquals(PrefUtility.getDeviceId(), push.optString("deviceId"));
    }

    /** FCM's part: the message reaches the app's receiver as a broadcast. */
    private static void pushArrives(String json) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast carries the receive action, with category and package set to the app, so
        // only this app's receivers get it; the payload travels as a JSON string in "message".
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", json));
        // Gives the receiver 200 ms of looper time to post its notification or dialog.
        TestBackend.idleFor(200);
    }

    /**
     * Every notification posted through the app's NotificationManager, read from its shadow.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void i3_ticketPushNotifiesAndOpensTheTicket() throws Exception {
        TestBackend.startUp();
        // A second member is used, so the queue ticket below is not tied to the default member.
        TestBackend.signIn("62345678", "pass5678");
        String sid = state().newSession(2002);
        // The ticket is taken directly through the server API with a session from the server
        // state; data.id is the id the push refers to.
        String ticketId = TestBackend.call("POST", "/api/v1/queue/ticket.json", "storeId", "1011", "seats", "2", "sid", sid)
                .getJSONObject("data").getString("id");
        NavDrawerActivity home = main(Page.HOME).get();
        pushArrives(new JSONObject().put("action", "ticket").put("ticketId", ticketId).put("title", "Queue")
                .put("msg", "Your table is almost ready").toString());
        assertEquals(1, notifications().size());
        // the phone shows a notification only on a channel that the app made
        assertNotNull(((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notifications().get(0).getChannelId()));
        // The notification's pending intent opens the main screen with the ticket id as an extra.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NavDrawerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ticketId, tap.getStringExtra("intent.ticket.id"));
        // earlier tests' screens still listen here; the one in front is this test's
        Dialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            Context c = shown.getContext();
            while (c instanceof android.content.ContextWrapper && c != home) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c == home) d = shown;
        }
        assertNotNull(find(d.getWindow().getDecorView(), "Your table is almost ready"));
        // Confirming the dialog makes home start TicketActivity, which gets the whole Ticket under
        // "intent.ticket".
        find(d.getWindow().getDecorView(), home.getString(R.string.ok)).performClick();
        TestBackend.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity ticket = next(home);
        assertEquals(TicketActivity.class, ticket.getClass());
        assertEquals(ticketId, ((Ticket) ticket.getIntent().getSerializableExtra("intent.ticket")).getId());
        // tapping the notification opens the ticket too
        NavDrawerActivity tapped = Robolectric.buildActivity(NavDrawerActivity.class, tap).setup().get();
        TestBackend.idleUntil(() -> shadowOf(tapped).peekNextStartedActivity() != null);
        assertEquals(TicketActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        // Cancels the ticket so the shared server no longer holds it open.
        TestBackend.call("PUT", "/api/v1/queue/ticket/" + ticketId + ".json", "action", "cancel", "sid", sid);
    }

    @Test
    public void i4_pushSwitchedOffShowsNothing() throws Exception {
        TestBackend.signIn();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View toggle = profile.findViewById(R.id.switchCompat);
        // Push starts switched on for this member.
        assertTrue(((android.widget.Checkable) toggle).isChecked());
        // A click on the row, not on the switch, turns push off.
        profile.findViewById(R.id.profile_allowPushLayout).performClick();
        assertFalse(((android.widget.Checkable) toggle).isChecked());
        pushArrives(new JSONObject().put("action", "message").put("title", "News").put("msg", "A new message").toString());
        assertTrue(notifications().isEmpty());
        // Neither a notification nor an in-app dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
