/*
 * Takes a queue ticket for one store in three steps: a take-ticket screen built from the brand and
 * store in the intent, then a seat-count step, then a ticket request to the server.
 * TakeTicketFragment is shown first. requestEnterSeatFragment stacks EnterSeatFragment on top of
 * it and stores the chosen queue and phone. onSubmitSeat pops that fragment and posts the ticket
 * with the stored phone. A successful response refreshes the profile, closes this screen and opens
 * the tickets page with the new ticket on top.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Queue;
import com.dorvarel.data.Store;
import com.dorvarel.data.Ticket;
import com.dorvarel.filter.Feature;
import com.dorvarel.fragment.EnterSeatFragment;
import com.dorvarel.fragment.TakeTicketFragment;
import com.dorvarel.interfaces.IEnterSeatActivity;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;

import com.dorvarel.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QueueActivity extends BaseActivity implements IEnterSeatActivity {

    private static final String INTENT_BRAND = "intent.brand";
    private static final String INTENT_STORE = "intent.store";

    private Brand brand;
    private Store store;
    /**
     * Set by requestEnterSeatFragment together with currentPhone, so both hold the last choice
     * made on the take-ticket screen.
     */
    private Queue selectedQueue;
    /**
     * Read by onSubmitSeat, so requestEnterSeatFragment must run first. Otherwise the field is
     * null and the request goes out without a phone.
     */
    private String currentPhone;

    public Store getStore() {
        return store;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_queue;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        brand = get(Brand.class, INTENT_BRAND);
        store = get(Store.class, INTENT_STORE);
        // Both extras are required. If either is missing, the screen shows an error toast and
        // finishes before anything is built.
        if (brand == null || store == null) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }

        initAppBar(R.id.toolbar, R.string.queuing);
        showFragment();
    }

    private void showFragment() {
        // Added without the back stack, so it stays as the base screen and Back leaves the
        // activity. A recreated activity keeps the fragment it restored.
        if (getSupportFragmentManager().findFragmentById(R.id.frame) != null) {
            return;
        }
        TakeTicketFragment fragment = TakeTicketFragment.newInstance(brand, store);
        getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
    }

    /**
     * Unlike the base fragment, this one goes on the back stack, so Back or onSubmitSeat removes
     * it and the take-ticket screen shows again. The remain and maxSeat counts are passed straight
     * to the fragment.
     */
    public void requestEnterSeatFragment(Queue queue, String phone, int remain, int maxSeat) {
        selectedQueue = queue;
        currentPhone = phone;
        EnterSeatFragment fragment = EnterSeatFragment.newInstance(remain, maxSeat);
        getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onSubmitSeat(int seat) {
        // The pop is immediate, so the seat screen is gone before the request starts. The count
        // check keeps an empty back stack from being popped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        ajaxTicket(seat, currentPhone);
    }

    public void ajaxTicket(int seats, String phone) {
        // The request goes to the secure base URL, with the locale added to it.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket.json");
        Map<String, Object> params = new HashMap<>();
        params.put("storeId", store.getId());
        params.put("seats", seats);
        // A null or empty phone leaves the phone parameter out instead of sending it blank.
        if (!TextUtils.isEmpty(phone)) {
            params.put("phone", phone);
        }
        // The response handler is given by name as a string, so ajaxTicketCb must keep that name
        // and its public signature.
        aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxTicketCb");
    }

    public void ajaxTicketCb(String url, JSONObject json, AjaxStatus status) {
        // Only a null body shows an error alert. A body without data, or data that does not turn
        // into a ticket, leaves the screen open with no message.
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                Ticket ticket = Data.transform(Ticket.class, data);
                if (ticket != null) {
                    // The profile is refreshed before anything closes. finish runs next, and the
                    // ticket screen is started last, so it opens above the tickets page.
                    ProfileManager.getDefault().refresh();
                    finish();
                    NavDrawerActivity.start(QueueActivity.this, NavDrawerActivity.Page.MY_TICKETS);
                    TicketActivity.start(QueueActivity.this, ticket);
                }
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Both buttons close this
     * screen and open the ticket, and the positive one also opens store discovery filtered for
     * queuing.
     */
    private void showReferralDialog(final Ticket ticket){
        final ButtonProperties.OnClickListener listener =
                new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                TicketActivity.start(QueueActivity.this, ticket);
                                StoreDiscoverActivity.start(QueueActivity.this, Feature.queuing);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                TicketActivity.start(QueueActivity.this, ticket);
                                break;
                        }
                        return true;
                    }

                };

        BaseDialog.Builder builder =
                new BaseDialog.Builder(this)
                        .setTitle(R.string.wait_time_more_than_30_mins)
                        .setMessage(R.string.search_nearby_or_keep_waiting)
                        .setPositiveButton(R.string.search_restaurants, listener)
                        .setNegativeButton(R.string.keep_waiting, listener).setCancelable(false);

        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    /**
     * Brand and store go in as extras under the keys that init reads back.
     */
    public static void start(Context context, Brand brand, Store store) {
        Intent intent = new Intent(context, QueueActivity.class);
        intent.putExtra(INTENT_BRAND, brand);
        intent.putExtra(INTENT_STORE, store);
        context.startActivity(intent);
    }
}
