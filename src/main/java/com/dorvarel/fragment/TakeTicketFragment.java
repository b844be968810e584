/*
 * Shows one store's active queues, refreshes them on a timer and by swipe, and takes a ticket when
 * the user taps a queue's button. A refresh reloads the queue list from the server and keeps only
 * queues open right now. Taking a ticket fetches the user's existing tickets first. It then checks
 * the ticket limit and whether the user already holds a ticket in the same queue, validates the
 * phone field and asks for a seat count. The request goes either straight to
 * QueueActivity.ajaxTicket or, when an older ticket in the same queue exists, after that ticket is
 * cancelled. Data passes between these asynchronous steps through the fields selectedQueue,
 * tickets and newTicketProperties.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.QueueActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Filter;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Queue;
import com.dorvarel.data.Store;
import com.dorvarel.data.Ticket;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.QueueDialog;
import com.dorvarel.ui.dialog.TakeTicketDialog;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.StringUtil;
import com.dorvarel.util.TimePeriodUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TakeTicketFragment extends BaseFragment {
    private final static String KEY_BRAND = "key.brand";
    private final static String KEY_STORE = "key.store";

    private Brand brand;
    private Store store;
    private QueueAdapter adapter;
    /**
     * Set while a queue-list request is in flight and cleared in ajaxQueueCb, so timer, swipe and
     * startup refreshes never overlap.
     */
    private boolean busy;

    /**
     * Lowest seat minimum and highest seat maximum across the active queues, recomputed by
     * updateMinAndMax after each load.
     */
    private int min;
    private int max;
    /**
     * Subset of queues whose time periods cover the moment of the last load; this is what the
     * adapter shows.
     */
    private List<Queue> active;
    private Queue selectedQueue;
    private List<Queue> queues;
    private List<Ticket> tickets;
    /**
     * Carries the chosen queue, old ticket, phone and seats across the dialogs and the cancel
     * round trip; replaced on each new attempt.
     */
    private TicketProperties newTicketProperties;

    public TakeTicketFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_take_ticket;
    }

    /**
     * Brand and store travel as serializable arguments so they are restored with the fragment;
     * init reads them back.
     */
    public static TakeTicketFragment newInstance(Brand brand, Store store) {
        TakeTicketFragment fragment = new TakeTicketFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BRAND, brand);
        args.putSerializable(KEY_STORE, store);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void init(Bundle args) {
        super.init(args);
        track("Queuing page");

        brand = (Brand) args.getSerializable(KEY_BRAND);
        store = (Store) args.getSerializable(KEY_STORE);

        aq.id(R.id.et_ticket_call).getEditText().clearFocus();

        // Opens discovery for queuing stores that share this brand's cuisines. Only brand styles
        // that are also keys of the startup style map are kept, e.g. brand styles [A, B] with only
        // A in the map gives [A]; with no match the list is empty.
        aq.id(R.id.btn_same_cuisine).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Query query = new Query();
                List<CharSequence> cuisines = new ArrayList<CharSequence>();
                Map<String, Filter> styleMap = StartupManager.getDefault().getStyles();
                List<String> styles = brand.getStyles();
                if (styles != null && styles.size() > 0) {
                    for (String style : styles) {
                        if (styleMap.containsKey(style)) {
                            cuisines.add(style);
                        }
                    }
                }
                query.setSelectedCuisineCodes(cuisines);
                query.addFeature(Feature.queuing);
                query.setAllCuisine(false);
                query.setNearby(false);
                StoreDiscoverActivity.start(act, query, Feature.queuing);
            }
        });

        // Opens discovery for queuing stores around this store's location rather than the device's
        // position.
        aq.id(R.id.btn_same_location).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Query query = new Query();
                query.addFeature(Feature.queuing);
                query.setNearby(false);
                query.setStoreNearby(true);
                query.setStoreLocation(store.getLocation());
                StoreDiscoverActivity.start(act, query, Feature.queuing);
            }
        });

        // Both arguments are needed by every later step, so without them the screen shows an error
        // toast and closes instead of loading.
        if (brand != null && store != null) {
            adapter = new QueueAdapter();
            setDefaultValue();
            initView();
            loadQueues();
        } else {
            act.showToast(R.string.msg_internal_error);
            act.finish();
        }
    }

    /**
     * Prefills the phone field from the default profile; with no profile or an empty phone the
     * field keeps whatever it already holds.
     */
    private void setDefaultValue() {
        String phoneNumber = "";
        Profile profile = ProfileManager.getDefaultProfile();
        if (profile != null) {
            phoneNumber = profile.getPhone();
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            aq.id(R.id.et_ticket_call).text(phoneNumber);
        }
    }

    @Override
    protected int getUIRefreshInterval() {
        // Returned to BaseFragment as the interval between refreshUI calls.
        return 10000;
    }

    /**
     * Reattaches the adapter and layout manager if the RecyclerView has lost them, then reloads
     * the queue list.
     */
    @Override
    protected void refreshUI() {
        AQUtility.debug("Queue refresh!");

        RecyclerView view = (RecyclerView) aq.id(R.id.recycler_queue).getView();
        if (view.getAdapter() != adapter) {
            view.setAdapter(adapter);
        }
        if (view.getLayoutManager() == null) {
            RecyclerView.LayoutManager lm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
            view.setLayoutManager(lm);
        }


        loadQueues();
    }

    private void initView() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        swipe.setColorSchemeResources(R.color.app_primary_color);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadQueues();
            }
        });

        updateHeader();
        aq.id(R.id.et_ticket_call).getEditText().clearFocus();

        RecyclerView view = (RecyclerView) aq.id(R.id.recycler_queue).getView();
        view.setAdapter(adapter);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        view.setLayoutManager(lm);
    }

    /**
     * Looks the header up by the tag "header" so that a second call refreshes the existing
     * StoreHeaderFragment instead of adding another copy.
     */
    private void updateHeader() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag("header");
        if (fragment == null) {
            manager.beginTransaction()
                    .replace(R.id.frame_header, StoreHeaderFragment.newInstance(brand, store, true, false)
                            , "header")
                    .commit();
        } else {
            if (fragment instanceof StoreHeaderFragment) {
                ((StoreHeaderFragment) fragment).requestUpdate();
            }
        }
    }

    /**
     * Always shows the spinner, even if a request is already running; the running request's
     * callback turns it off again.
     */
    private void loadQueues() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        if (swipe != null) {
            if (!swipe.isRefreshing()) {
                swipe.setRefreshing(true);
            }
        }

        ajaxQueue();

    }

    private void ajaxQueue() {
        if (busy) {
            return;
        }

        busy = true;

        // The locale is appended to the URL and the store id is sent as a parameter; the reply
        // arrives in ajaxQueueCb by name.
        String url = SECURE + "/api/v1/queue/queue.json";
        url = URLRecords.addUrlLocale(url);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("storeId", store.getId());
        aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxQueueCb");
    }

    /**
     * Runs on every reply, success or failure, so busy is reset and the spinner stopped first. A
     * non-empty "data" array fills the list. An empty or missing array replaces it with the
     * server's "message".
     */
    public void ajaxQueueCb(String url, JSONObject jo, AjaxStatus status) {
        busy = false;

        // Dismiss spinner
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        if (swipe != null && swipe.isRefreshing()) {
            swipe.setRefreshing(false);
        }

        if (jo != null) {
            JSONArray data = jo.optJSONArray("data");
            if (data != null && data.length() > 0) {
                updateMessage(false, null);

                queues = Data.transform(Queue.class, data);
                active = getActiveQueues(queues);

                adapter.set(active);
                updateMinAndMax(active);
            } else {
                updateMessage(true, jo.optString("message"));
            }
        } else {
            // Only show erroneous message on server-error.
            int errorCode = status.getCode();
            // A 5xx reply shows a generic text where the list was; any other failure, including a
            // network error, shows an alert and leaves the list as it was.
            if (errorCode >= 500 && errorCode <= 599) {
                String message = act.getString(R.string.prompt_unknown_error);
                updateMessage(true, message);
            } else {
                AlertUtil.showAlertError(act, status);
            }
        }
    }

    /**
     * With visible true the list and phone bar are hidden and the text is shown; if msg is empty
     * the text is hidden too, leaving the area blank.
     */
    private void updateMessage(boolean visible, String msg) {
        if (visible) {
            aq.id(R.id.recycler_queue).gone();
            aq.id(R.id.phone_bar).gone();

            if (!TextUtils.isEmpty(msg)) {
                aq.id(R.id.text_empty).visible().text(msg);
            } else {
                aq.id(R.id.text_empty).gone();
            }
        } else {
            aq.id(R.id.recycler_queue).visible();
            aq.id(R.id.phone_bar).visible();
            aq.id(R.id.text_empty).gone();
        }
    }


    /**
     * Example: active queues seating 2-4, 1-2 and 5-8 give min 1 and max 8; an empty or null list
     * gives 0 and 0. Values are cast to int.
     */
    private void updateMinAndMax(List<Queue> queues) {
        if (queues != null && !queues.isEmpty()) {
            min = (int) queues.get(0).getMin();
            max = (int) queues.get(0).getMax();

            for (Queue q : queues) {
                min = min > q.getMin() ? (int) q.getMin() : min;
                max = max < q.getMax() ? (int) q.getMax() : max;
            }
        } else {
            min = 0;
            max = 0;
        }
    }

    /**
     * Checks every queue's periods against one timestamp taken before the loop; a null input
     * yields an empty list, never null.
     */
    private static List<Queue> getActiveQueues(List<Queue> queues) {
        List<Queue> active = new ArrayList<Queue>();
        if (queues != null) {
            long now = System.currentTimeMillis();
            for (Queue q : queues) {
                if (TimePeriodUtility.isActiveDuration(q.getPeriods(), now)) {
                    active.add(q);
                }
            }
        }
        return active;
    }

    // Public, so that android-query can call takeTicket(View) on it by reflection.
    public class QueueAdapter extends RecyclerView.Adapter<QueueViewHolder> {
        private List<Queue> queues;

        public void set(List<Queue> queues) {
            this.queues = queues;

            notifyDataSetChanged();
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_queue, parent, false);

            // The click is bound by method name; android-query calls takeTicket(View) on this
            // adapter when the button is pressed.
            aq2.recycle(view);
            aq2.id(R.id.btn_take_ticket).clicked(this, "takeTicket");

            return new QueueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QueueViewHolder holder, int position) {
            // Any exception while drawing a row is only logged, so one bad queue does not stop the
            // list from binding.
            try {
                drawView(holder.view, position);
            } catch (Exception e) {
                AQUtility.debug(e);
            }
        }

        @Override
        public int getItemCount() {
            return queues == null ? 0 : queues.size();
        }

        protected void drawView(View view, int position) {
            Queue queue = queues.get(position);

            aq2.recycle(view);

            long seatMin = queue.getMin();
            long seatMax = queue.getMax();
            long now = queue.getCurrent();
            long last = queue.getLast();
            long range = queue.getRange();

            aq2.id(R.id.text_seats).text(seatMin + "-" + seatMax);

            // The ticket number width comes from the largest serial, range - 1. Example: range
            // 1000 gives "999", width 3; current 1005 maps to 1005 % 1000 = 5, and last 999 gives
            // a next number of (999 + 1) % 1000 = 0, so numbering wraps.
            String serialMax = String.valueOf(range - 1);
            int numLength = serialMax.length();

            String currentId = queue.getPrefix() + StringUtil.leadingZero(numLength, (int) (queue.getCurrent() % range));
            String nextId = queue.getPrefix() + StringUtil.leadingZero(numLength, (int) ((queue.getLast() + 1) % range));
            aq2.id(R.id.text_wait_count).text(currentId).textSize(21f);
            // The queue is stored as the button's tag so takeTicket(View) knows which queue was
            // tapped.
            aq2.id(R.id.btn_take_ticket).tag(queue).text(nextId);
        }

        public void takeTicket(View v) {
            ajaxExistTickets((Queue) v.getTag());
        }
    }

    private class QueueViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public QueueViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }


    /**
     * Remembers the tapped queue and then fetches the user's tickets for the group; the flow
     * continues in ajaxExistingTicketsCb.
     */
    private void ajaxExistTickets(Queue queue) {
        selectedQueue = queue;

        String url = SECURE + "/api/v1/queue/ticket.json";
        url = URLRecords.addUrlLocale(url);
        url = URLRecords.addGroupId(url);

        aq.progress(act.getProgressDialog()).auth(ah)
                .get(url, null, JSONObject.class, this, "ajaxExistingTicketsCb");
    }

    /**
     * Only a reply with a "data" array moves on to takeTicket(); a reply without one ends the flow
     * silently, and a failed request shows an alert.
     */
    public void ajaxExistingTicketsCb(String url, JSONObject jo, AjaxStatus status) {
        if (jo != null) {
            JSONArray data = jo.optJSONArray("data");
            if (data != null) {
                tickets = Data.transform(Ticket.class, data);
                takeTicket();
            }
        } else {
            AlertUtil.showAlertError(act, status);

        }
    }

    /**
     * Needs tickets and selectedQueue set by the previous step. The positive button closes this
     * screen and opens the My Tickets page; cancel simply dismisses the alert.
     */
    public void takeTicket() {
        // A user may hold at most 3 waiting tickets at a time.
        if (findWaitingTickets() >= 3) {
            ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
                @Override
                public boolean onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        dialog.dismiss();

                        act.finish();
                        NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_TICKETS);
                    }

                    return true;
                }
            };

            BaseDialog.Builder alertBilder = new BaseDialog.Builder(act);
            alertBilder.setMessage(R.string.alert_max_tickets)
                    .setPositiveButton(R.string.go_to_my_tickets_and_remove, listener)
                    .setNegativeButton(R.string.cancel, null);

            Dialog dialog = alertBilder.create();
            aq.show(dialog);
        } else {
            // check if taken ticket on same queue.
            final Queue queue = selectedQueue;
            Ticket oldTicket = findTakenTicket(queue);

            // Always starts a new TicketProperties; the old ticket, if any, is recorded so the
            // seat dialog later knows to cancel it first.
            newTicketProperties = new TicketProperties(queue);
            newTicketProperties.setOldTicket(oldTicket);
            if (oldTicket != null) {
                ButtonProperties.OnClickListener dialogListener = new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        // Only the value 1 from the same-queue dialog continues to the seat
                        // dialog; any other value returns false.
                        if (which == 1) {
                            showEnterSeatDialog(queue);
                            return true;
                        } else {
                            return false;
                        }
                    }
                };

                Dialog alert = QueueDialog.createTicketTakenInSameQueueDialog(act, dialogListener);

                aq.show(alert);
            } else {
                showEnterSeatDialog(queue);
            }
        }
    }

    /**
     * Counts tickets of the signed-in member whose status is anything but "cancelled"; with no
     * profile or no tickets the count is 0.
     */
    private int findWaitingTickets() {
        Profile profile = ProfileManager.getDefaultProfile();
        int nTicket = 0;

        if (profile != null) {
            long memberId = profile.getPId();
            if (tickets != null && tickets.size() > 0) {
                for (Ticket ticket : tickets) {
                    long ticketMemberId = ticket.getMemberId();
                    String status = ticket.getStatus();
                    if (ticketMemberId == memberId && !"cancelled".equals(status)) {
                        nTicket++;
                    }
                }
            }
        }
        return nTicket;
    }


    /**
     * The phone is read from the field at tap time. An empty field counts as valid (see
     * isValidPhone), so a ticket can be requested with an empty phone. An invalid one shows an
     * alert and no seat dialog.
     */
    private void showEnterSeatDialog(Queue queue) {
        final int min = (int) queue.getMin();
        final int max = (int) queue.getMax();
        final String tnc = queue.getTnc();

        // check phone
        CharSequence bt = aq.id(R.id.et_ticket_call).getText();
        String phone = bt.toString();

        if (isValidPhone(phone)) {
            newTicketProperties.setPhone(phone);

            ((QueueActivity) act).closeKeyboard();
            showEnterSeatDialog(tnc, min, max);
        } else {
            AlertUtil.showAlert(act, getString(R.string.alert), getString(R.string.invalid_phone_number));
        }
    }

    // Cancels the ticket; the callback requests a new ticket from the activity on success.
    private void ajaxCancelTicket(Ticket ticket) {
        // The ticket id forms part of the path and the cancel is sent as a PUT with action=cancel.
        String url = SECURE + "/api/v1/queue/ticket/" + ticket.getId() + ".json";
        url = URLRecords.addUrlLocale(url);

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "cancel");
        aq.progress(act.getProgressDialog()).auth(ah)
                .put(url, params, JSONObject.class, this, "ajaxCancelTicketCb");
    }

    /**
     * Counts as success only when the returned ticket's status is "cancelled"; then the seats and
     * phone saved earlier request the new ticket.
     */
    public void ajaxCancelTicketCb(String url, JSONObject jo, AjaxStatus status) {
        if (jo != null) {
            JSONObject data = jo.optJSONObject("data");
            boolean cancel = false;
            if (data != null) {
                Ticket ticket = Data.transform(Ticket.class, data);
                cancel = "cancelled".equals(ticket.getStatus());
            }

            if (cancel) {
                int seat = newTicketProperties.getSeats();
                String phone = newTicketProperties.getPhone();
                ((QueueActivity) act).ajaxTicket(seat, phone);
            } else {
                act.showToast(R.string.msg_internal_error);
            }
        } else {
            AlertUtil.showAlertError(act, status);
        }
    }


    /**
     * A seat count of zero or less sends nothing, but the dialog listener still returns true.
     * Seats are stored in newTicketProperties only on the cancel path, because ajaxCancelTicketCb
     * reads them after the server replies.
     */
    private void showEnterSeatDialog(String tnc, int min, int max) {
        Dialog dialog = TakeTicketDialog.createDialog(act,
                min, tnc, min, max, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int seats) {
                        AQUtility.debug("seats", seats);
                        if (seats > 0) {
                            if (newTicketProperties.getOldTicket() == null) {
                                String phone = newTicketProperties.getPhone();
                                ((QueueActivity) act).ajaxTicket(seats, phone);
                            } else {
                                newTicketProperties.setSeats(seats);
                                ajaxCancelTicket(newTicketProperties.getOldTicket());
                            }
                        }

                        return true;
                    }
                });

        aq.show(dialog);
    }

    /**
     * Returns true for an empty value, so the phone is optional; only a non-empty value must pass
     * StringUtil.isValidPhoneNumber.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return true;
        } else {
            return StringUtil.isValidPhoneNumber(phone);
        }
    }


    /**
     * Returns the first ticket of the signed-in member in the given queue that is still waiting.
     * An empty queue id matches any queue and an empty status counts as waiting. A member id of 0
     * or less never matches, and with no profile the result is null.
     */
    private Ticket findTakenTicket(Queue queue) {
        Profile profile = ProfileManager.getDefaultProfile();

        if (profile != null) {
            if (tickets != null && tickets.size() > 0) {
                for (Ticket ticket : tickets) {
                    String queueId = ticket.getQueueId();
                    if (TextUtils.isEmpty(queueId) || queueId.equals(queue.getId())) {
                        String ticketStatus = ticket.getStatus();
                        if (TextUtils.isEmpty(ticketStatus) || "waiting".equals(ticketStatus)) {
                            long memberId = ticket.getMemberId();
                            if (memberId > 0 && profile.getPId() == memberId) {
                                return ticket;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plain holder for one ticket attempt; the queue is fixed when it is built and the other
     * values are set as the flow advances.
     */
    private class TicketProperties {
        private int seats;
        private String phone;
        private Queue queue;
        private Ticket oldTicket;

        public TicketProperties(Queue queue) {
            this.queue = queue;
        }


        public int getSeats() {
            return seats;
        }

        public void setSeats(int seats) {
            this.seats = seats;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public Queue getQueue() {
            return queue;
        }

        public void setQueue(Queue queue) {
            this.queue = queue;
        }

        public Ticket getOldTicket() {
            return oldTicket;
        }

        public void setOldTicket(Ticket oldTicket) {
            this.oldTicket = oldTicket;
        }
    }
}
