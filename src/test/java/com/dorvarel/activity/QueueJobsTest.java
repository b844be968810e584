/*
 * Drives the app's queue-ticket screens end to end under Robolectric against a stub server. Each
 * test signs in, clears or seeds tickets through direct HTTP calls, reaches screens the way a user
 * does, and clicks through their dialogs. It then checks both the views and the server's recorded
 * state. Waiting on asynchronous work is done by polling with TestBackend.idleUntil. Screens
 * started by a click are taken one by one from the shadow activity's started-activity queue, in
 * the order they were started. The static helpers are also imported by the reservation tests.
 */
package com.dorvarel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.data.Store;
import com.dorvarel.manager.DeepLinkManager;
import com.dorvarel.ui.dialog.BaseDialog;
import com.elvovia.base.data.Data;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {

    // D1, D3: a party of four at Harbour Noodle House takes the next number of queue B (3-4)
    @Test
    public void ticketForFourShowsNumberAndQrAndIsListedInMyTickets() throws Exception {
        TestBackend.signIn();
        cancelTickets();
        JSONObject b = state().queue("1011-B");
        QueueActivity queue = openQueue(1011);
        View row = row(queue, "3-4");
        // The row shows the number now served and, on its button, the next number to be handed
        // out, both as B plus three digits: current 7 gives "B007", and last 12 makes the next
        // ticket "B013".
        assertEquals(String.format("B%03d", b.getLong("current")), text(row, R.id.text_wait_count));
        String number = String.format("B%03d", b.getLong("last") + 1);
        assertEquals(number, text(row, R.id.btn_take_ticket));

        Dialog seats = dialogAfter(row.findViewById(R.id.btn_take_ticket));
        // The seats dialog starts at one, so three clicks on plus reach the party of four checked
        // below.
        for (int i = 0; i < 3; i++) {
            seats.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals("4", text(seats, R.id.text_seats));
        seats.findViewById(R.id.btn_dialog_right).performClick();
        // Confirming takes the ticket asynchronously and then finishes the queue screen, so
        // waiting on isFinishing means the server call has returned.
        TestBackend.idleUntil(queue::isFinishing);

        JSONObject taken = state().tickets(TestBackend.MEMBER).get(0);
        assertEquals(number, taken.getString("number"));
        assertEquals(4, taken.getInt("seat"));
        assertEquals("waiting", taken.getString("status"));
        // the ticket opens above my tickets
        TicketActivity ticket = open(TicketActivity.class, shadowOf(queue).getNextStartedActivity());
        Intent myTickets = shadowOf(queue).getNextStartedActivity();
        assertEquals(NavDrawerActivity.Page.MY_TICKETS, myTickets.getSerializableExtra("intent.page"));
        // ticket_main only becomes visible once the ticket has loaded, so the checks below must
        // wait for it.
        TestBackend.idleUntil(() -> ticket.findViewById(R.id.ticket_main).getVisibility() == View.VISIBLE);
        assertEquals(number, text(ticket, R.id.text_ticket_number));
        assertEquals(String.format("B%03d", b.getLong("current")), text(ticket, R.id.text_wait_count));
        assertEquals("4", text(ticket, R.id.text_seats));
        assertNotNull(((ImageView) ticket.findViewById(R.id.iv_ticket_qr)).getDrawable());

        NavDrawerActivity nav = open(NavDrawerActivity.class, myTickets);
        ListView list = nav.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(number, text(list.getAdapter().getView(0, null, list), R.id.text_ticket_number));
        // The drawer's my-tickets label ends with the count of listed tickets in parentheses, here
        // one.
        assertTrue(drawerRow(nav, NavDrawerActivity.MenuData.MY_TICKETS).endsWith("(1)"));
    }

    // D1: a queue open only on another weekday is not offered
    @Test
    public void queueOutsideItsPeriodIsNotOffered() throws Exception {
        TestBackend.signIn();
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so (d + 1) % 7 + 1 is always two weekdays after
        // today in GMT+8 and never today. Sunday (1) gives 3, and Saturday (7) gives 2.
        int day = (Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00")).get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
        // Limits queue B of store 1012 to that other weekday, so it must drop out of the screen
        // opened now.
        state().setPeriods("1012-B", "* * * ? * " + day + " :: 00:00 - 23:59");
        try {
            QueueActivity queue = openQueue(1012);
            RecyclerView rows = queue.findViewById(R.id.recycler_queue);
            // Only the 1-2 queue is left, and the row check below confirms it is that one.
            assertEquals(1, rows.getAdapter().getItemCount());
            assertNotNull(row(queue, "1-2"));
        } finally {
            // Resets the periods in finally so later tests, which open queue B of this store, are
            // not affected even when an assertion fails.
            state().setPeriods("1012-B");
        }
    }

    // D1: with three waiting tickets the member is sent to my tickets and no ticket is taken
    @Test
    public void fourthWaitingTicketSendsUserToMyTickets() throws Exception {
        TestBackend.signIn();
        cancelTickets();
        for (int seats : new int[] {1, 3, 5}) {
            // Three waiting tickets of 1, 3 and 5 seats reach the limit of three before the screen
            // opens.
            api("POST", "/api/v1/queue/ticket.json", "storeId=1011&seats=" + seats);
        }
        QueueActivity queue = openQueue(1011);
        Dialog alert = dialogAfter(row(queue, "1-2").findViewById(R.id.btn_take_ticket));
        assertEquals(queue.getString(R.string.alert_max_tickets), text(alert, R.id.text_msg));
        // Answering the alert finishes the queue screen and starts my tickets, without any server
        // call for a ticket.
        alert.findViewById(R.id.btn_dialog_right).performClick();

        assertTrue(queue.isFinishing());
        Intent next = shadowOf(queue).getNextStartedActivity();
        assertEquals(NavDrawerActivity.Page.MY_TICKETS, next.getSerializableExtra("intent.page"));
        assertEquals(3, waiting().size());
    }

    // D1: a second ticket in the same queue needs the box ticked, and replaces the first one
    @Test
    public void sameQueueTicketReplacesTheOldOneOnceConfirmed() throws Exception {
        TestBackend.signIn();
        cancelTickets();
        // Seeds a 2-seat ticket in the same queue as the 1-2 row clicked next, so the screen asks
        // for confirmation instead of the seats dialog.
        String old = api("POST", "/api/v1/queue/ticket.json", "storeId=1011&seats=2").getJSONObject("data").getString("id");
        QueueActivity queue = openQueue(1011);
        Dialog confirm = dialogAfter(row(queue, "1-2").findViewById(R.id.btn_take_ticket));
        // Without the box ticked, the confirm button must leave this dialog showing and open no
        // other.
        confirm.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(confirm.isShowing() && ShadowDialog.getLatestDialog() == confirm);
        ((CheckBox) confirm.findViewById(R.id.checkbox_confirm)).setChecked(true);
        // With the box ticked, the same button leads on to the seats dialog.
        Dialog seats = dialogAfter(confirm.findViewById(R.id.btn_dialog_right));
        seats.findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(queue::isFinishing);

        // The server cancels the old ticket, and the new one is the only waiting ticket, in queue
        // 1011-A.
        assertEquals("cancelled", state().ticket(old).getString("status"));
        List<JSONObject> waiting = waiting();
        assertEquals(1, waiting.size());
        assertEquals("1011-A", waiting.get(0).getString("queueId"));
    }

    // D2, D3: the ticket opened from my tickets follows the queue, and once cancelled drops out of the list
    @Test
    public void cancelledTicketDropsOutOfMyTickets() throws Exception {
        TestBackend.signIn();
        cancelTickets();
        JSONObject t = api("POST", "/api/v1/queue/ticket.json", "storeId=1012&seats=4").getJSONObject("data");
        // The controller is kept so the list screen can be stopped while the ticket screen is in
        // front, then brought back to trigger its reload.
        ActivityController<NavDrawerActivity> navCtl = Robolectric.buildActivity(NavDrawerActivity.class,
                new Intent().putExtra("intent.page", NavDrawerActivity.Page.MY_TICKETS)).setup();
        NavDrawerActivity nav = navCtl.get();
        ListView list = nav.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Pauses and stops the list screen as the system would when another screen covers it.
        navCtl.pause().stop();

        TicketActivity ticket = open(TicketActivity.class, shadowOf(nav).getNextStartedActivity());
        TestBackend.idleUntil(() -> ticket.findViewById(R.id.ticket_main).getVisibility() == View.VISIBLE);
        assertEquals(t.getString("number"), text(ticket, R.id.text_ticket_number));
        // The stub server advances queue B, so the served number differs from what the ticket
        // screen first showed.
        state().callNext("1012-B");
        // Advances the main looper clock by ten seconds so delayed work the ticket screen posted,
        // such as a refresh, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String serving = String.format("B%03d", state().queue("1012-B").getLong("current"));
        TestBackend.idleUntil(() -> serving.equals(text(ticket, R.id.text_wait_count)));
        assertEquals(serving, text(ticket, R.id.text_wait_count));

        dialogAfter(ticket.findViewById(R.id.btn_cancel_ticket)).findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(ticket::isFinishing);
        assertEquals("cancelled", state().ticket(t.getString("id")).getString("status"));

        // Bringing the list screen back makes it load again. With the only ticket cancelled the
        // list is empty, and the search layout shows in its place.
        navCtl.restart().start().resume();
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.ll_search).getVisibility());
    }

    // D4: a link shared by the owner opens that ticket for another member, without owner actions
    @Test
    public void sharedTicketLinkOpensTheTicketForAnotherMember() throws Exception {
        TestBackend.signIn();
        cancelTickets();
        JSONObject t = api("POST", "/api/v1/queue/ticket.json", "storeId=1011&seats=2").getJSONObject("data");
        TicketActivity mine = open(TicketActivity.class,
                new Intent().putExtra(TicketActivity.INTENT_TICKET_ID, t.getString("id")));
        TestBackend.idleUntil(() -> mine.findViewById(R.id.ticket_main).getVisibility() == View.VISIBLE);
        TicketActivity shared = open(TicketActivity.class,
                openSharedLink(mine.findViewById(R.id.btn_share_ticket), "http\\S+/ticket/share\\?key=\\w+"));
        TestBackend.idleUntil(() -> shared.findViewById(R.id.ticket_main).getVisibility() == View.VISIBLE);
        assertEquals(t.getString("number"), text(shared, R.id.text_ticket_number));
        // The screen opened from the link is for another member, so the owner's cancel button is
        // hidden.
        assertEquals(View.GONE, shared.findViewById(R.id.btn_cancel_ticket).getVisibility());
    }

    static State state() {
        // All the helpers read and change the same state of the shared stub server.
        return TestBackend.server().state();
    }

    private static List<JSONObject> waiting() {
        List<JSONObject> list = state().tickets(TestBackend.MEMBER);
        // optString treats a ticket without a status as not waiting, so it is dropped instead of
        // throwing.
        list.removeIf(t -> !"waiting".equals(t.optString("status")));
        return list;
    }

    /** Tickets left by other tests would count against the limit of three. */
    private static void cancelTickets() throws Exception {
        for (JSONObject t : state().tickets(TestBackend.MEMBER)) {
            // Cancelled tickets are skipped. Each remaining ticket is cancelled with one PUT call
            // that opens its own session.
            if (!"cancelled".equals(t.getString("status"))) {
                api("PUT", "/api/v1/queue/ticket/" + t.getString("id") + ".json", "action=cancel");
            }
        }
    }

    /** A call to the server as the seed member, for a test's set-up. */
    static JSONObject api(String method, String path, String query) throws Exception {
        return api(TestBackend.MEMBER, method, path, query);
    }

    static JSONObject api(long member, String method, String path, String query) throws Exception {
        // Every call opens a fresh session for the given member, passed as sid in the query. Calls
        // can therefore act as other members, as the reservation tests do with member 2002.
        String sid = state().newSession(member);
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.server().url() + path
                + "?locale=zh&sid=" + sid + (query.isEmpty() ? "" : "&" + query)).openConnection();
        c.setRequestMethod(method);
        // getInputStream throws on an HTTP error status, so a rejected call fails the test instead
        // of returning JSON.
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the whole body one token, so next() reads it at once. An
            // empty body makes next() throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The queue screen, opened from the store's page as the user does. */
    private static QueueActivity openQueue(long storeId) throws Exception {
        QueueActivity queue = fromStore(QueueActivity.class, storeId, R.id.btn_queuing);
        RecyclerView rows = queue.findViewById(R.id.recycler_queue);
        // row() searches only laid-out children, so this waits until the adapter has data and the
        // RecyclerView has bound rows.
        TestBackend.idleUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return queue;
    }

    /** The screen that the store page's button opens. */
    static <T extends Activity> T fromStore(Class<T> cls, long storeId, int button) throws Exception {
        // The store's JSON is fetched first because the detail screen needs both the brand id and
        // the store object as extras.
        JSONObject json = api("GET", "/api/v1/store/store/" + storeId + ".json", "").getJSONObject("data");
        StoreDetailActivity detail = open(StoreDetailActivity.class, new Intent()
                .putExtra("intent.brand.id", json.getLong("brandId")).putExtra("intent.store", Data.transform(Store.class, json)));
        // the button shows at once; it opens the screen once the brand has loaded (its other stores shown)
        TestBackend.idleUntil(() -> detail.findViewById(button).getVisibility() == View.VISIBLE
                && ((TextView) detail.findViewById(R.id.text_other_stores)).length() > 0);
        detail.findViewById(button).performClick();
        // The click starts the requested screen, which is taken from the shadow and set up here.
        return open(cls, shadowOf(detail).getNextStartedActivity());
    }

    private static View row(QueueActivity queue, String seats) {
        RecyclerView rows = queue.findViewById(R.id.recycler_queue);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the seats label, such as "3-4". Only children currently laid out
            // are searched.
            if (seats.equals(text(rows.getChildAt(i), R.id.text_seats))) {
                return rows.getChildAt(i);
            }
        }
        // Throws an AssertionError when no laid-out row has that label, so the test fails with the
        // label named.
        throw new AssertionError("no queue for " + seats);
    }

    private static String drawerRow(NavDrawerActivity nav, NavDrawerActivity.MenuData item) {
        ListView drawer = nav.findViewById(R.id.list_drawer);
        // The drawer row is taken at the menu item's ordinal, which relies on the adapter listing
        // items in enum order.
        return ((TextView) drawer.getAdapter().getView(item.ordinal(), null, drawer)).getText().toString();
    }

    /** Clicks the view; answers the app's dialog (not a progress dialog) that it brings up. */
    static Dialog dialogAfter(View clicked) {
        // The latest dialog is recorded before the click so a dialog already showing is not
        // mistaken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        clicked.performClick();
        // Waits until a new dialog is both a BaseDialog and showing, which skips progress dialogs
        // the click may show first.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof BaseDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Object root, int id) {
        // The id is looked up in a Dialog, an Activity or a View. Any other root fails the cast to
        // View.
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id)
                : root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        // The found view must be a TextView, which includes buttons and edit texts, or the cast
        // fails.
        return ((TextView) v).getText().toString();
    }

    /**
     * Shares with the first app offered (copy link), reads the link matching linkPattern from the clipboard
     * and opens it as another member: answers the screen the app starts for it.
     */
    static Intent openSharedLink(View share, String linkPattern) throws Exception {
        RecyclerView apps = dialogAfter(share).findViewById(R.id.recycler_apps);
        // Clicks the first app offered in the share dialog, which copies the link to the
        // clipboard.
        apps.getChildAt(0).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        Matcher link = Pattern.compile(linkPattern).matcher(clip.getPrimaryClip().getItemAt(0).getText());
        // Fails the test when no link in the clipboard matches the pattern.
        assertTrue(link.find());

        // Signs in as another member and restarts the app state, so the link is opened by someone
        // other than the owner.
        TestBackend.signIn("62345678", "pass5678");
        TestBackend.startUp();
        // Branch hands the opened link to the app as its referring parameters
        DeepLinkManager.saveAction(new JSONObject().put("+non_branch_link", link.group()));
        NavDrawerActivity nav = open(NavDrawerActivity.class, new Intent());
        // peek leaves the intent queued, so the following get returns the same intent the drawer
        // started for the link.
        TestBackend.idleUntil(() -> shadowOf(nav).peekNextStartedActivity() != null);
        return shadowOf(nav).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start, resume and visible, so views can be clicked at once.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

}
