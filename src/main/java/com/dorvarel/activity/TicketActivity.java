/*
 * Displays one queue ticket: its store header, seat count, padded ticket and current numbers, a QR
 * image of its code, and share and cancel buttons for the ticket's owner. The ticket arrives
 * either as a Ticket extra or as an id extra, and either way the id is used to fetch fresh data,
 * whose callback stores the parsed ticket and redraws everything through updateTicketUI. refreshUI
 * repeats that fetch, and the busy flag keeps at most one fetch in flight. Cancelling goes through
 * a confirm dialog, a PUT, and a profile refresh before the screen closes.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.AuthHandle;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Meta;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Queue;
import com.dorvarel.data.Store;
import com.dorvarel.data.Ticket;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StringUtil;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareTicketHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TicketActivity extends BaseActivity {
    private static final String INTENT_TICKET_FROMSHARE = "intent.ticket.fromShare";
    public static final String INTENT_TICKET_ID = "intent.ticket.id";
    private static final String INTENT_TICKET = "intent.ticket";
    private Ticket ticket;
    private Brand brand;
    private Store store;
    /**
     * True from the moment ajaxTicket sends a request until ajaxTicketCb runs; while set, further
     * ajaxTicket calls are dropped rather than queued.
     */
    private boolean busy;
    /**
     * Read from the fromShare extra in init; it changes what the toolbar home button does.
     */
    private boolean mComeFromSharing=false;

    @Override
    protected void refreshUI() {
        AQUtility.debug("Queue refresh!");
        Ticket intentTicket = get(Ticket.class, INTENT_TICKET);
        // A passed Ticket object wins over the id extra, and it is read from the launch extras
        // rather than the field, so the fetched id stays the same across refreshes.
        String ticketId = intentTicket != null ? intentTicket.getId() : getString(INTENT_TICKET_ID, null);
        ajaxTicket(ticketId, false);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        track("ReservationResult page");

        ticket = get(Ticket.class, INTENT_TICKET);
        mComeFromSharing = getBoolean(INTENT_TICKET_FROMSHARE, false);

        // Kept hidden until updateTicketUI has data, so a failed or empty first fetch leaves the
        // body blank.
        aq.id(R.id.ticket_main).invisible();

        String ticketId;
        if (ticket != null) {
            ticketId = ticket.getId();
            brand = ticket.getBrand();
            store = ticket.getStore();
        } else {
            ticketId = getString(INTENT_TICKET_ID, null);
        }

        // The first fetch shows a progress dialog only when no ticket was passed or the passed one
        // lacks brand or store.
        if (brand == null || store == null) {
            ajaxTicket(ticketId, true);
        } else {
            ajaxTicket(ticketId, false);
        }

        initAppBar(R.id.toolbar, R.string.title_ticket_detail);

        setBrightness(0.8f);

        initView();
    }

    private void initView() {
        aq.id(R.id.btn_share_ticket).clicked(this, "shareClicked");
        aq.id(R.id.btn_cancel_ticket).clicked(this, "cancelClicked");

    }

    private void updateHeader() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "header";
        Fragment f = fm.findFragmentByTag(tag);

        // The fragment is added once under the tag "header"; later refreshes reuse it and only ask
        // it to update, so the brand and store given at creation are not replaced here.
        if (f == null) {
            fm.beginTransaction()
                    .replace(R.id.frame_header, StoreHeaderFragment.newInstance(brand, store, true, false),
                            tag)
                    .commit();
        } else if (f instanceof StoreHeaderFragment) {
            ((StoreHeaderFragment) f).requestUpdate();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Opened from a share, this screen closes and opens the drawer activity on its My
                // Tickets page instead of going back.
                if(mComeFromSharing)
                {
                    finish();
                    NavDrawerActivity.start(this, NavDrawerActivity.Page.MY_TICKETS);
                }
                else
                {
                    onBackPressed();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_ticket;
    }

    private void ajaxTicket(String ticketId, boolean showProgress) {
        // A call made while a request is pending is dropped, not deferred, and its showProgress
        // choice is lost with it.
        if (busy) {
            return;
        }

        busy = true;
        // Same endpoint as LoadHelper.load; the locale is added after the path is built.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket/" + ticketId + ".json");

        if (showProgress) {
            aq.progress(getProgressDialog());
        }

        // The callback is looked up by the name "ajaxTicketCb", so that method must keep its name
        // and public signature.
        aq.auth(ah).get(url, null, JSONObject.class, this, "ajaxTicketCb");
    }

    public void ajaxTicketCb(String url, JSONObject json, AjaxStatus status) {
        // Cleared first so the next refresh can run even when this response is an error.
        busy = false;

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            // A JSON body without a "data" object leaves the current display untouched and shows
            // no alert.
            if (data != null) {
                ticket = Data.transform(Ticket.class, data);
                updateTicketUI();
            }

        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void updateTicketUI() {
        // Brand and store are taken from the new ticket before updateHeader, so a newly created
        // header fragment gets current values.
        if (ticket != null) {
            brand = ticket.getBrand();
            store = ticket.getStore();
            updateHeader();
            updateQueueData(ticket.getMeta());
            updateQrCode();
            updateShareAndCancelButton();
            aq.id(R.id.ticket_main).visible();
        }
    }

    private void updateShareAndCancelButton() {
        Profile p = ProfileManager.getDefaultProfile();
        long memberId = ticket.getMemberId();
        // A missing default profile hides both buttons; otherwise they show only when the
        // profile's PId equals the ticket's member id.
        boolean me = p != null && p.getPId() == memberId;

        if (me) {
            aq.id(R.id.btn_share_ticket).visible();
            aq.id(R.id.btn_cancel_ticket).visible();
        } else {
            aq.id(R.id.btn_share_ticket).gone();
            aq.id(R.id.btn_cancel_ticket).gone();
        }
    }

    private void updateQrCode() {
        if (ticket == null) {
            return;
        }

        String code = ticket.getQrcode();

        // A null or empty code leaves whatever image the view already had.
        if (!TextUtils.isEmpty(code)) {
            Bitmap bitmap = Create2DCode(code);
            aq.id(R.id.iv_ticket_qr).image(bitmap);
        }
    }

    /**
     * 生成二维码
     */
    public static Bitmap Create2DCode(String str) {
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            // Requests a 300 × 300 matrix; the actual width and height are read back from the
            // matrix rather than assumed.
            BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, 300, 300);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            // Pixels are stored row by row, so module (x = j, y = i) lands at index i * w + j;
            // with w = 300, x = 5 and y = 2 give index 605.
            int[] rawData = new int[w * h];

            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    if (matrix.get(j, i)) {
                        // Set modules become opaque black; unset ones keep the array's default 0,
                        // which in ARGB_8888 is fully transparent rather than white.
                        rawData[i * w + j] = 0xFF000000;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only after a WriterException; updateQrCode passes this null to the image view as
        // is.
        return null;
    }

    private static Queue findQueue(List<Queue> qs, String queueId) {
        // A null id returns null; otherwise the first queue whose id equals queueId is returned,
        // or null if none matches, and qs itself must not be null.
        if (queueId == null) {
            return null;
        }

        for (Queue q : qs) {
            if (queueId.equals(q.getId())) {
                return q;
            }
        }

        return null;
    }

    private void updateQueueData(Meta meta) {
        // Defaults used when the ticket has no meta: range 1000, no prefix, and a negative current
        // number, which later shows as "--".
        int wait = -1;
        String prefix = "";
        long seatCur = -1;
        long seatRange = 1000;

        if (meta != null) {
            wait = (int) (ticket.getSeq() - meta.getQueueCurrent());
            prefix = meta.getQueuePrefix();
            seatCur = meta.getQueueCurrent();
            seatRange = meta.getQueueRange();
        }

        // denLen is the digit count of the largest value seq % range can take; with range 1000
        // that is the length of "999", 3, so seq 1042 gives 1042 % 1000 = 42, passed to
        // leadingZero with width 3 after the prefix.
        int denLen = String.valueOf(seatRange - 1).length();
        String seqStr = prefix + StringUtil.leadingZero(denLen, (int) (ticket.getSeq() % seatRange));
        // The second text shows the queue's current number, formatted the same way, or "--" when
        // seatCur is negative, which only happens when meta is null.
        String waitStr = seatCur >= 0 ? (prefix + StringUtil
                .leadingZero(denLen, (int) (seatCur % seatRange))) : "--";

        aq.id(R.id.text_seats).text(String.valueOf(ticket.getSeat()));
        aq2.id(R.id.text_wait_count).text(waitStr);
        aq2.id(R.id.text_ticket_number).text(seqStr);
    }

    @Override
    protected int getUIRefreshInterval() {
        // Ten seconds, expressed in milliseconds.
        return 10 * 1000;
    }

    public void shareClicked(View v) {
        ShareTicketHelper h = new ShareTicketHelper(this, brand, store, ticket);

        h.getLink(this, ah, getProgressDialog(), new ShareHelper.OnGetLinkListener() {
            @Override
            public void onGetLink(ShareHelper h, String url, AjaxStatus status) {
                // A null status counts as code 0 and goes to the error alert; only a 200 with a
                // non-empty link starts sharing, while a 200 with an empty link shows an
                // internal-error toast.
                int code = status == null ? 0 : status.getCode();
                if (code == 200) {
                    if (TextUtils.isEmpty(url)) {
                        showToast(R.string.msg_internal_error);
                    } else {
                        h.share(url);
                    }

                } else {
                    AlertUtil.showAlertError(TicketActivity.this, status);
                }
            }
        });
    }

    public void cancelClicked(View v) {
        // One listener serves both buttons, and only the positive button sends the cancel request.
        ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ajaxCancelTicket();
                }
                return true;
            }
        };

        BaseDialog.Builder b = new BaseDialog.Builder(this);
        b.setMessage(R.string.q_cancel_ticket)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener);
        Dialog d = b.create();
        aq.show(d);
    }

    private void ajaxCancelTicket() {
        // Same URL as the fetch but sent as a PUT with action=cancel; it reads the ticket field,
        // so a ticket must already be loaded.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket/" + ticket.getId() + ".json");
        Map<String, String> params = new HashMap<>();
        params.put("action", "cancel");

        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this,
                "ajaxCancelTicketCb");
    }

    public void ajaxCancelTicketCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            Ticket t = null;

            if (data != null) {
                t = Data.transform(Ticket.class, data);
            }

            // Success is judged by the returned ticket's status being "cancelled", not by the
            // response alone; any other body shows an internal-error toast.
            if (t != null && "cancelled".equals(t.getStatus())) {
                // The screen closes only after the profile refresh calls back, whatever that
                // refresh returned.
                ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
                    @Override
                    public void profileCallback(Profile p, AjaxStatus status) {
                        finish();
                    }
                });
            } else {
                showToast(R.string.msg_internal_error);
            }

        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    // //////////////////////////////////////////////////
    // INTENT RELATED
    // //////////////////////////////////////////////////

    public static void start(Context context, Ticket ticket) {
        Intent intent = new Intent(context, TicketActivity.class);
        // The Ticket travels as an extra; init takes its brand and store and uses its id for the
        // fetch.
        intent.putExtra(INTENT_TICKET, ticket);
        context.startActivity(intent);
    }

    public static void start(Context context, Ticket ticket, boolean fromShare) {
        Intent intent = new Intent(context, TicketActivity.class);
        intent.putExtra(INTENT_TICKET, ticket);
        intent.putExtra(INTENT_TICKET_FROMSHARE, fromShare);
        context.startActivity(intent);
    }

    public static void start(Context context, String queueId) {
        Intent intent = new Intent(context, TicketActivity.class);
        // Despite the parameter name, the value is stored as the ticket id and placed directly in
        // the ticket URL.
        intent.putExtra(INTENT_TICKET_ID, queueId);
        context.startActivity(intent);
    }



    public static void showInvalidTicketDialog(Activity a) {
        BaseDialog.Builder b = new BaseDialog.Builder(a);
        // Not cancelable, so the OK button is the only way out; its listener dismisses the dialog
        // itself.
        b.setMessage(R.string.prompt_invalid_ticket)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return false;
                    }
                });
        b.create().show();
    }

    /**
     * Fetches a ticket outside this activity and reports through the listener; it keeps no busy
     * flag, so each load call sends its own request.
     */
    public static class LoadHelper {
        private String ticketId;
        private AuthHandle ah;
        private OnLoadTicketListener listener;

        public LoadHelper(String ticketId, AuthHandle ah, OnLoadTicketListener listener) {
            this.ticketId = ticketId;
            this.ah = ah;
            this.listener = listener;
        }

        public void load(Context ctx) {
            AjaxCallback<JSONObject> cb = new AjaxCallback<>();
            String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket/" + ticketId + ".json");
            // The handler is looked up by the name "loadCb" on this helper, so that method must
            // keep its name and public signature.
            cb.auth(ah).url(url).type(JSONObject.class).handler(this, "loadCb");

            cb.async(ctx);
        }

        public void loadCb(String url, JSONObject json, AjaxStatus status) {
            // Three outcomes: a parsed ticket goes to onLoaded, onFailed(null) means the body had
            // no "data" object, and onFailed(status) means no JSON came back; a null listener
            // ignores all of them.
            if (json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    Ticket t = Data.transform(Ticket.class, data);
                    if (listener != null) {
                        listener.onLoaded(t);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(null);
                    }
                }

            } else {
                if (listener != null) {
                    listener.onFailed(status);
                }
            }
        }
    }

    /**
     * onFailed may receive null, meaning a response arrived but held no ticket data.
     */
    public interface OnLoadTicketListener {
        void onLoaded(Ticket t);

        void onFailed(AjaxStatus status);
    }
}
