/*
 * Drives the app's reservation screens end to end, with the same stub server and the helpers
 * imported from QueueJobsTest. Tests either book through the booking screen or seed bookings with
 * direct API calls. They then check the booking dialogs, the reservation detail screen, my
 * reservations, sharing, and the reservations the server records. Earlier reservations of the
 * member are not cleared. Expected list counts therefore come from active(), rows are found by id
 * with position(), and the newest booking is picked with last().
 */
package com.dorvarel.activity;

import static com.dorvarel.activity.QueueJobsTest.api;
import static com.dorvarel.activity.QueueJobsTest.dialogAfter;
import static com.dorvarel.activity.QueueJobsTest.fromStore;
import static com.dorvarel.activity.QueueJobsTest.open;
import static com.dorvarel.activity.QueueJobsTest.openSharedLink;
import static com.dorvarel.activity.QueueJobsTest.state;
import static com.dorvarel.activity.QueueJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.Store;
import com.dorvarel.filter.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {

    // E1, E3: a table for two at the first free time of the first bookable day, in the member's name
    @Test
    public void tableForTwoBookedAtAFreeSlotShowsInMyReservations() throws Exception {
        TestBackend.signIn();
        BookingActivity booking = openBooking(1012);
        pickFirstDate(booking);
        // With the first date chosen and the seats at one, plus gives two, and settle waits for
        // the slot query it starts.
        booking.findViewById(R.id.btn_plus).performClick();
        settle();
        assertEquals("2", text(booking, R.id.text_seats));
        String time = pickFirstTime(booking);
        // The name and phone fields are filled from the signed-in member's profile before the user
        // types anything.
        assertEquals("Chan", text(booking, R.id.edit_last_name));
        assertEquals("Tai Man", text(booking, R.id.edit_first_name));
        assertEquals(TestBackend.PHONE, text(booking, R.id.edit_phone));

        // Submitting shows a confirmation that repeats the seats and time and shows the terms.
        Dialog confirm = dialogAfter(booking.findViewById(R.id.btn_submit));
        assertEquals("2", text(confirm, R.id.tv_reservation_seats));
        assertEquals(time, text(confirm, R.id.tv_reservation_time));
        assertTrue(text(confirm, R.id.text_tnc).startsWith("Tables are held"));
        confirm.findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(booking::isFinishing);

        // Earlier tests may have left reservations, so the newest by create time is the one just
        // made.
        JSONObject made = last(state().reservations(TestBackend.MEMBER));
        assertEquals(1012, made.getLong("storeId"));
        assertEquals(2, made.getInt("seat"));
        assertEquals("Tai Man,Chan", made.getString("customer"));
        // The stored start in milliseconds, formatted as h:mm a in the default time zone, must
        // equal the time the list showed.
        assertEquals(time, new SimpleDateFormat("h:mm a", Locale.US).format(new Date(made.getLong("start"))));
        // Booking starts two screens: the detail screen first, then my reservations, taken in that
        // order.
        assertEquals(ReservationDetailActivity.class.getName(),
                shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        Intent mine = shadowOf(booking).getNextStartedActivity();
        assertEquals(NavDrawerActivity.Page.MY_RESERVATIONS, mine.getSerializableExtra("intent.page"));

        NavDrawerActivity nav = open(NavDrawerActivity.class, mine);
        ListView list = nav.findViewById(R.id.list);
        // The count is taken once, since the server's records do not change while the list loads.
        int count = active();
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == count);
        View row = list.getAdapter().getView(position(list, made.getString("id")), null, list);
        // Each row's date text ends with the booked time.
        assertTrue(text(row, R.id.text_date).endsWith(time));
        assertTrue(drawerRow(nav).endsWith("(" + count + ")"));
    }

    // E1: the one table of that time is taken meanwhile: the member may reschedule or find another store
    @Test
    public void slotTakenMeanwhileOffersRescheduleOrAnotherStore() throws Exception {
        TestBackend.signIn();
        BookingActivity booking = openBooking(1031);
        pickFirstDate(booking);
        pickFirstTime(booking);
        // Another member books the same first slot directly just before submitting, so the server
        // finds the slot full.
        api(2002, "POST", "/api/v1/reserve/reservation.json", "storeId=1031&seats=2&customer=Siu%20Mei,Wong&start=" + firstSlot(1031));
        // Kept to prove below that neither answer to the full dialog adds a reservation.
        int before = state().reservations(TestBackend.MEMBER).size();

        // The first answer, on the right, keeps the booking screen open so the member can pick
        // again.
        Dialog full = submit(booking);
        assertTrue(text(full, R.id.text_msg).contains("fully booked"));
        full.findViewById(R.id.btn_dialog_right).performClick();
        assertFalse(booking.isFinishing());
        // Submitting again brings the full dialog back. Its left button finishes booking and opens
        // store discovery filtered to the reservation feature.
        submit(booking).findViewById(R.id.btn_dialog_left).performClick();

        assertTrue(booking.isFinishing());
        Intent discover = shadowOf(booking).getNextStartedActivity();
        assertEquals(StoreDiscoverActivity.class.getName(), discover.getComponent().getClassName());
        assertEquals(Feature.reservation, discover.getSerializableExtra("intent.feature"));
        assertEquals(before, state().reservations(TestBackend.MEMBER).size());
    }

    // E2, E3: a reservation opened from my reservations is cancelled; it leaves the list and booking opens again
    @Test
    public void cancelledReservationLeavesMyReservationsAndBookingOpensAgain() throws Exception {
        TestBackend.signIn();
        String id = book(1021, 4);
        ActivityController<NavDrawerActivity> navCtl = Robolectric.buildActivity(NavDrawerActivity.class,
                new Intent().putExtra("intent.page", NavDrawerActivity.Page.MY_RESERVATIONS)).setup();
        NavDrawerActivity nav = navCtl.get();
        ListView list = nav.findViewById(R.id.list);
        // active() is recounted on each poll, so the wait ends when the list matches the server's
        // non-cancelled reservations.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == active());
        int at = position(list, id);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
        // Stops the list screen while the detail screen covers it, so restarting it later makes it
        // load again.
        navCtl.pause().stop();

        ReservationDetailActivity detail = open(ReservationDetailActivity.class, shadowOf(nav).getNextStartedActivity());
        JSONObject res = state().reservation(id);
        // The detail screen has loaded once its number matches the server's, so the field checks
        // below are safe to make.
        TestBackend.idleUntil(() -> text(detail, R.id.text_reservation_number).equals(res.optString("number")));
        assertEquals("4", text(detail, R.id.tv_reservation_seats));
        // The server keeps the customer as "Tai Man,Chan", and the screen shows it as first name
        // then last name.
        assertEquals("Tai Man Chan", text(detail, R.id.tv_customer_name));
        assertEquals(TestBackend.PHONE, text(detail, R.id.tv_customer_phonenumber));

        dialogAfter(detail.findViewById(R.id.btn_cancel_reservation)).findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(detail::isFinishing);
        assertEquals("cancelled", state().reservation(id).getString("status"));
        // After cancelling, the detail screen finishes and starts a screen for the same store,
        // 1021, carried in the Store extra.
        assertEquals(1021, store(shadowOf(detail).getNextStartedActivity()).getId());

        navCtl.restart().start().resume();
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == active());
        // -1 means the cancelled reservation is no longer among the listed ones.
        assertEquals(-1, position(list, id));
    }

    // E2: a reservation the store declined shows the reason, calls the store and books again there
    @Test
    public void declinedReservationCallsTheStoreAndBooksAgain() throws Exception {
        TestBackend.signIn();
        String id = book(1023, 2);
        state().rejectReservation(id, "The restaurant is closed for a private event.");
        ReservationDetailActivity detail = open(ReservationDetailActivity.class, new Intent().putExtra("intent.reservationid", id));
        // The book-again button is shown once the declined reservation has loaded.
        TestBackend.idleUntil(() -> detail.findViewById(R.id.btn_book_reservation).getVisibility() == View.VISIBLE);
        assertEquals("The restaurant is closed for a private event.", text(detail, R.id.tv_reservation_remark));

        // Confirming the contact dialog starts a dial intent whose tel: data is the store
        // location's phone from the server.
        dialogAfter(detail.findViewById(R.id.btn_contact_reservation)).findViewById(R.id.btn_dialog_right).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals("tel:" + state().reservation(id).getJSONObject("store").getJSONObject("location").getString("phone"),
                dial.getDataString());

        // Book again finishes the detail screen at once and opens booking for the same store.
        detail.findViewById(R.id.btn_book_reservation).performClick();
        assertTrue(detail.isFinishing());
        Intent again = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1023, store(again).getId());
    }

    // E4: a link shared by the owner opens that reservation for another member, without owner actions
    @Test
    public void sharedReservationLinkOpensItForAnotherMember() throws Exception {
        TestBackend.signIn();
        String id = book(1051, 3);
        ReservationDetailActivity mine = open(ReservationDetailActivity.class, new Intent().putExtra("intent.reservationid", id));
        String number = state().reservation(id).getString("number");
        TestBackend.idleUntil(() -> text(mine, R.id.text_reservation_number).equals(number));
        ReservationDetailActivity shared = open(ReservationDetailActivity.class,
                openSharedLink(mine.findViewById(R.id.btn_share_reservation), "http\\S+/reservation/share\\?key=\\w+"));
        TestBackend.idleUntil(() -> text(shared, R.id.text_reservation_number).equals(number));
        assertEquals("3", text(shared, R.id.tv_reservation_seats));
        // The screen opened from the link belongs to another member, so the owner's cancel button
        // is hidden.
        assertEquals(View.GONE, shared.findViewById(R.id.btn_cancel_reservation).getVisibility());
    }

    private static BookingActivity openBooking(long storeId) throws Exception {
        BookingActivity booking = fromStore(BookingActivity.class, storeId, R.id.btn_reservation);
        // The seats field reads "1" once the booking screen has loaded.
        TestBackend.idleUntil(() -> "1".equals(text(booking, R.id.text_seats)));
        return booking;
    }

    private static void pickFirstDate(BookingActivity booking) {
        ((ListView) dialogAfter(booking.findViewById(R.id.btn_reservation_date)).findViewById(R.id.list_dialog)).performItemClick(null, 0, 0);
        settle();
    }

    /** Picks the first free time of the day; answers the time shown. */
    private static String pickFirstTime(BookingActivity booking) {
        ListView times = dialogAfter(booking.findViewById(R.id.text_reservation_time)).findViewById(R.id.list_dialog);
        // The item's text is taken before the click so it can be compared with what the booking
        // screen then shows.
        String time = times.getAdapter().getItem(0).toString();
        times.performItemClick(null, 0, 0);
        assertEquals(time, text(booking, R.id.text_reservation_time));
        return time;
    }

    /** Submits the booking and agrees to the terms; answers the dialog that follows. */
    private static Dialog submit(BookingActivity booking) {
        // The inner dialogAfter answers the terms confirmation, and the outer one returns the
        // dialog its confirm button brings up.
        return dialogAfter(dialogAfter(booking.findViewById(R.id.btn_submit)).findViewById(R.id.btn_dialog_right));
    }

    /** Lets the booking screen's slot query answer (it shows a progress dialog meanwhile). */
    private static void settle() {
        // The wait also ends when no dialog exists, since null is not a ProgressDialog, or when a
        // progress dialog has closed.
        TestBackend.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The first free time of the store's first bookable day, as the booking call takes it. */
    private static String firstSlot(long storeId) throws Exception {
        // The first call lists bookable dates as epoch milliseconds. The first date is formatted
        // as yyyy-MM-dd in the default time zone.
        long day = api("GET", "/api/v1/reserve/list.json", "storeId=" + storeId)
                .getJSONArray("data").getJSONObject(0).getJSONArray("dates").getLong(0);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(day));
        // The second call asks for one seat from midnight of that date, and its first available
        // slot gives the start time.
        JSONObject slot = api("GET", "/api/v1/reserve/list.json", "storeId=" + storeId + "&seats=1&from=" + date + "T00:00")
                .getJSONArray("data").getJSONObject(0).getJSONArray("availableSlots").getJSONObject(0);
        // The date and the slot's start time are joined with T, so a startTime of "12:00" gives
        // date + "T12:00".
        return date + "T" + slot.getString("startTime");
    }

    /** A booking of the seed member made beforehand; answers its id. */
    private static String book(long storeId, int seats) throws Exception {
        // The customer is sent as "first,last" with an encoded space, matching the name the
        // booking screen fills in.
        return api("POST", "/api/v1/reserve/reservation.json", "storeId=" + storeId + "&seats=" + seats
                + "&customer=Tai%20Man,Chan&start=" + firstSlot(storeId)).getJSONObject("data").getString("id");
    }

    /** How many of the member's reservations my reservations should list. */
    private static int active() {
        int n = 0;
        for (JSONObject r : state().reservations(TestBackend.MEMBER)) {
            // A missing status counts as active, as optString returns an empty string that is not
            // "cancelled".
            n += "cancelled".equals(r.optString("status")) ? 0 : 1;
        }
        return n;
    }

    private static JSONObject last(List<JSONObject> list) {
        // Starts from the first element, so an empty list throws here.
        JSONObject newest = list.get(0);
        for (JSONObject r : list) {
            // With >=, ties on create time go to the later element in the list.
            newest = r.optLong("create") >= newest.optLong("create") ? r : newest;
        }
        return newest;
    }

    private static int position(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by the id of their Reservation object, so the adapter must hold
            // Reservation items.
            if (id.equals(((Reservation) list.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    private static String drawerRow(NavDrawerActivity nav) {
        ListView drawer = nav.findViewById(R.id.list_drawer);
        // The drawer row is taken at the ordinal of MY_RESERVATIONS, which relies on the adapter
        // listing items in enum order.
        return ((TextView) drawer.getAdapter().getView(NavDrawerActivity.MenuData.MY_RESERVATIONS.ordinal(), null, drawer))
                .getText().toString();
    }

    private static Store store(Intent booking) {
        return (Store) booking.getSerializableExtra("intent.store");
    }
}
