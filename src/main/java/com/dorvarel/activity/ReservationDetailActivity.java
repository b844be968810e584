/*
 * Shows the details of one reservation, always reloaded from the server by its id. A caller opens
 * it through one of the three start overloads, which put either a full Reservation or only its id
 * into the intent. init picks the id and calls ajaxReservation, and ajaxReservationCb parses the
 * reply, keeps its brand and store, and fills the views. The cancel, share, call and book-again
 * buttons get their handlers in initView, so none of them works until the first fetch succeeds.
 * The share and cancel buttons are shown only when the signed-in profile owns the reservation.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvovia.base.data.Data;
import com.elvovia.util.AppUtility;
import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareReservationHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ReservationDetailActivity extends BaseActivity {
    /**
     * The start overloads write these intent keys and init reads them, so the two sides must use
     * the same strings.
     */
    private static final String INTENT_RESERVATION = "intent.reservation";
    private static final String INTENT_RESERVATIONID = "intent.reservationid";
    private static final String INTENT_RESERVATION_FROMSHARE = "intent.reservation.fromShare";

    /**
     * Holds the intent copy at first, then is replaced by the server copy in ajaxReservationCb;
     * every handler after that reads the server copy.
     */
    private Reservation reservation;
    private String id;
    private String reservationid;
    private Store store;
    private Brand brand;
    /**
     * Set by initView and read by shareClicked; both stay null until a fetch succeeds.
     */
    private String reservationShareDate, reservationTime;
    /**
     * True only when the three-argument start passed true; it changes what the Up button does in
     * onOptionsItemSelected.
     */
    private boolean mComeFromSharing = false;

    @Override
    protected int getLayout() {
        return R.layout.activity_reservation_detail;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        reservation = get(Reservation.class, INTENT_RESERVATION);
        reservationid =  getString(INTENT_RESERVATIONID, "");
        mComeFromSharing = getBoolean(INTENT_RESERVATION_FROMSHARE, false);
       // A Reservation extra wins over the id extra; the object from the intent is used only for
       // its id, and the screen is filled from the fetched copy.
       if (reservation != null) {
            id = reservation.getId();
        } else if (reservationid != null) {
            id = reservationid;
        } else {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }

        ajaxReservation(id);
    }

    private void ajaxReservation(String id){
        // For id "123" this builds SECURE + "/api/v1/reserve/reservation/123.json", and URLRecords
        // then adds the locale.
        String url = URLRecords.addUrlLocale(SECURE+"/api/v1/reserve/reservation/" + id + ".json");
        // The reply is delivered to the public method whose name is given as a string, so renaming
        // ajaxReservationCb or changing its parameters breaks the callback.
        aq.progress(getProgressDialog()).auth(ah).get(url, null, JSONObject.class, this, "ajaxReservationCb");
    }

    /**
     * Only a null body shows an error alert; a body without "data", or data that does not parse,
     * leaves the screen unfilled with no message.
     */
    public void ajaxReservationCb(String url, JSONObject json, AjaxStatus status){
        if(json != null) {
            json = json.optJSONObject("data");
            if (json != null) {
                reservation = Data.transform(Reservation.class, json);
                if (reservation != null) {
                    // brand and store must be set before initView and updateHeader, because the
                    // header fragment and the later booking redirect are built from them.
                    brand = reservation.getBrand();
                    store = reservation.getStore();
                    initView();
                    updateHeader();

                    aq.id(R.id.text_reservation_number).text(reservation.getNumber());
                    updateReservationStatusUI();
                    updateCustomerName();
                    updateCustomerPhoneNumber();

                }
            }
        }else{
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * A rejected reservation shows the contact and book-again buttons, colours the status and
     * number, and shows the reject remark. This branch never calls updateCancel, so cancel and
     * share keep their layout visibility. Any other status only shows the status container and
     * leaves the cancel and share buttons to the ownership check.
     */
    private void updateReservationStatusUI() {
        //Get Reservation status
        if(reservation.isRejected()) {
            aq.id(R.id.btn_contact_reservation).visible();
            aq.id(R.id.btn_book_reservation).visible();

            aq.id(R.id.tv_reservation_status).textColorId(R.color.app_primary_color).text(R.string.reservation_beingCancelled);
            aq.id(R.id.number_label).textColorId(R.color.app_primary_color);//Reservation Number Text Color
            aq.id(R.id.text_reservation_number).textColorId(R.color.app_primary_color);//Reservation Number Color
            aq.id(R.id.container_reservation_status).visible();
            aq.id(R.id.line_phoneNumber).visible();
            aq.id(R.id.layout_reservation_remark).visible();
            String r = reservation.getReject();
            // An empty reason leaves the remark view with whatever text the layout gives it.
            if(!TextUtils.isEmpty(r)){
                aq.id(R.id.tv_reservation_remark).text(r);
            }
        }else {
            aq.id(R.id.container_reservation_status).visible();
            updateCancel();
        }
    }

    /**
     * Returns null when the store or its location is missing; callStoreClicked treats null like an
     * empty number and does nothing.
     */
    private String getStorePhone(Store store){
        if(store != null){
            Location location = store.getLocation();
            if(location != null){
                return location.getPhone();
            }
        }
        return null;
    }

    /**
     * The first call adds a StoreHeaderFragment tagged "header". Later calls, such as a refetch or
     * a restored fragment, ask the existing one to refresh, so a second header is never stacked.
     */
    private void updateHeader(){
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("header");
        if(f == null){
            fm.beginTransaction().replace(R.id.frame_header, StoreHeaderFragment.newInstance(brand, store, true, false), "header").commit();
        }else if(f instanceof  StoreHeaderFragment){
            ((StoreHeaderFragment)f).requestUpdate();
        }
    }

    /**
     * Returns true only when the profile id is positive and equals the reservation's member id, so
     * a profile id of 0 never matches, even when the member id is also 0.
     */
    private boolean isOwner(){
        if(reservation != null ) {
            long memberId = reservation.getMemberId();
            Profile profile = ProfileManager.getDefaultProfile();
            if (profile != null) {
                long pId = profile.getPId();
                if (pId > 0 && memberId == pId) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateCancel(){
        if(isOwner()){
            aq.id(R.id.btn_cancel_reservation).visible();
            aq.id(R.id.btn_share_reservation).visible();
        }else{
            aq.id(R.id.btn_cancel_reservation).gone();
            aq.id(R.id.btn_share_reservation).gone();
        }
    }


    private void initView(){
        // Handlers are bound by method name, so each target must stay a public method taking a
        // View.
        aq.id(R.id.btn_share_reservation).clicked(this, "shareClicked");
        aq.id(R.id.btn_contact_reservation).clicked(this, "callStoreClicked");
        aq.id(R.id.btn_cancel_reservation).clicked(this, "cancelClicked");
        aq.id(R.id.btn_book_reservation).clicked(this, "bookAnotherClicked");
        long time = reservation.getStart();
        // The start time is read as epoch milliseconds in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Locale appLocale = AppUtility.getAppLocale(MainApplication.getApp());
        // The screen shows the day/month/year on one line and the weekday name in the app locale
        // on the next; the share text puts the weekday in parentheses on the same line.
        SimpleDateFormat dateFormatReserve = new SimpleDateFormat("dd/MM/yyyy" + "\n" + "EEEE", appLocale);
        SimpleDateFormat dateFormatShareReserve = new SimpleDateFormat("dd/MM/yyyy (EEEE)", appLocale);
        // Locale.US keeps the AM/PM marker in English whatever the app locale is; an hour of 19:30
        // becomes "7:30 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        String reservationDate = dateFormatReserve.format(calendar.getTime());
        reservationShareDate = dateFormatShareReserve.format(calendar.getTime());
        reservationTime = timeFormat.format(calendar.getTime());
        aq.id(R.id.tv_reservation_date).text(reservationDate);
        aq.id(R.id.tv_reservation_time).text(reservationTime);
        aq.id(R.id.tv_reservation_seats).text(String.valueOf(reservation.getSeat()));
        initAppBar(R.id.toolbar, R.string.reservation_title);
    }

    private void updateCustomerName(){
        // Commas in the stored name become spaces, so "A,B" is shown as "A B".
        String customer = reservation.getCustomer().replace(",", " ");
        aq.id(R.id.tv_customer_name).text(customer);
    }

    private void updateCustomerPhoneNumber(){
        String customer = reservation.getPhone();
        aq.id(R.id.tv_customer_phonenumber).text(customer);
    }

    public void bookAnotherClicked(View view){
        redirectToBookingActivity();
    }

    public void cancelClicked(View view){
        // Both dialog buttons share this listener, but only the positive button sends the cancel
        // request.
        final ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ajaxCancelReservation();
                        return true;
                    default:
                        break;
                }
                return true;
            }
        };
        Dialog dialog = new BaseDialog.Builder(this)
                .setMessage(R.string.q_cancel_reservation)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create();
        aq.show(dialog);
    }
    private void ajaxCancelReservation(){
        // Uses the same endpoint as the fetch, but as a PUT with action=cancel.
        String url = URLRecords.addUrlLocale(SECURE+"/api/v1/reserve/reservation/" + reservation.getId() + ".json");
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "cancel");
        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this, "ajaxCancelReservationCb");

    }

    /**
     * A cancel counts as done only when the returned reservation's status is exactly "cancelled".
     * Any other status, a missing "data" object or data that does not parse shows the
     * internal-error toast instead.
     */
    public void ajaxCancelReservationCb(String url, JSONObject json, AjaxStatus status){
        if(json != null) {
            boolean cancelled = false;
            json = json.optJSONObject("data");
            if (json != null) {
                Reservation r = Data.transform(Reservation.class, json);
                if (r != null) {
                    String s = r.getStatus();
                    if ("cancelled".equals(s)) {
                        cancelled = true;
                    }
                }
            }

            if (cancelled) {
                redirectToBookingActivity();
            } else {
                showToast(R.string.msg_internal_error);
            }
        }else{
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * finish runs first so this screen drops off the back stack; the booking screen opens with the
     * brand and store from the last fetch.
     */
    public void redirectToBookingActivity(){
        finish();
        BookingActivity.start(this, brand, store);
    }

    public void shareClicked(View view){
        // Passes the date and time strings that initView formatted, so this needs a completed
        // fetch.
        ShareReservationHelper shareReservationHelper = new ShareReservationHelper(this, brand, store
                , reservation, reservationShareDate, reservationTime);
        shareReservationHelper.getLink(this, ah
                , getProgressDialog(), new ShareHelper.OnGetLinkListener() {
            @Override
            public void onGetLink(ShareHelper shareHelper, String link, AjaxStatus status) {
                // A null status counts as code 0 and goes to the error alert. Only a 200 with a
                // non-empty link opens the share.
                int code = status == null ? 0 : status.getCode();

                if (code == 200) {
                    if (TextUtils.isEmpty(link)) {
                        showToast(R.string.msg_internal_error);
                    } else {
                        shareHelper.share(link);
                    }
                } else {
                    AlertUtil.showAlertError(ReservationDetailActivity.this, status);
                }
            }
        });

    }

    public void callStoreClicked(View view){
        // With no store phone the click does nothing and no dialog appears.
        String storePhone = getStorePhone(store);
        if(!TextUtils.isEmpty(storePhone)){
            final String phoneNumber = storePhone;
            // The message is the contact text, a line break, then the dial text followed directly
            // by the number.
            String message = getResources().getString(R.string.reservation_contact_shop) + "\n" + getResources().getString(R.string.reservation_dial) + phoneNumber;
            BaseDialog.Builder builder = new BaseDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.call, new ButtonProperties.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            IntentUtility.openPhone(ReservationDetailActivity.this, phoneNumber);
                            return true;
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            Dialog dialog = builder.create();
            aq.show(dialog);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the screen was opened from a share, Up closes it and opens the My
                // Reservations page in NavDrawerActivity instead of going back.
                if (mComeFromSharing) {
                    finish();
                    NavDrawerActivity.start(ReservationDetailActivity.this, NavDrawerActivity.Page.MY_RESERVATIONS);
                } else {
                    onBackPressed();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context, Reservation reservation) {
        Intent intent = new Intent(context, ReservationDetailActivity.class);
        intent.putExtra(INTENT_RESERVATION, reservation);
        context.startActivity(intent);
    }

    /**
     * Despite its name, the parameter is the reservation id; init fetches the full data with it.
     */
    public static void start(Context context, String reservation) {
        Intent intent = new Intent(context, ReservationDetailActivity.class);
        intent.putExtra(INTENT_RESERVATIONID, reservation);
        context.startActivity(intent);
    }

    /**
     * Only this overload sets the from-share flag; the other two leave it at its false default.
     */
    public static void start(Context context, Reservation reservation, boolean comeFromShare) {
        Intent intent = new Intent(context, ReservationDetailActivity.class);
        intent.putExtra(INTENT_RESERVATION, reservation);
        intent.putExtra(INTENT_RESERVATION_FROMSHARE, comeFromShare);
        context.startActivity(intent);
    }
}
