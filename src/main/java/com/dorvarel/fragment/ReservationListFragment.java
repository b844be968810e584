/*
 * Shows reservations in a pull-to-refresh list and opens a detail screen when a row is tapped.
 * Every resume and every swipe runs loadBookings, which starts the refresh spinner and requests
 * the reservation list. ajaxReservationsCb stops the spinner, fills the adapter, toggles the
 * search prompt when the list is empty and reports the count to a NavDrawerActivity host. The
 * button in the search prompt opens store discovery for reservations.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.AppUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.Constants;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ReservationDetailActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Location;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.Store;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.AlertUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationListFragment extends BaseFragment {
    /**
     * Shared by all rows. The date pattern puts the weekday name on a second line and follows the
     * app locale, while times use US AM/PM markers, so 14:05 renders as "2:05 PM".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy\nEEEE",
            AppUtility.getAppLocale(MainApplication.getApp()));
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    private ReservationAdapter adapter;

    public static ReservationListFragment newInstance() {
        ReservationListFragment fragment = new ReservationListFragment();
        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_reservation_list;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        adapter = new ReservationAdapter();
        initView();

        track("My Reservation List page");
    }

    private void initView() {
        aq.id(R.id.list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Reservation reservation = adapter.getItem(position);
                ReservationDetailActivity.start(act, reservation);
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBookings();
            }
        });

        aq.id(R.id.tv_search).text(R.string.prompt_reservation_search);
        aq.id(R.id.btn_search).clicked(this, "searchClicked");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a detail screen refreshes the list.
        loadBookings();
    }

    public void searchClicked(View view) {
        StoreDiscoverActivity.start(act, Feature.reservation);
    }

    private void loadBookings() {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color);
        // setRefreshing is posted to run later on the UI thread instead of inline.
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        ajaxReservations();
    }

    private void ajaxReservations() {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reserve/reservation.json");

        Map<String, String> params = new HashMap<String, String>();
        // The request is scoped by the fixed group id and sends "brand,store,member" as the fields
        // parameter.
        params.put("groupId", String.valueOf(Constants.MX_GROUP_ID));
        params.put("fields", "brand,store,member");

        // The response comes back through ajaxReservationsCb, which is looked up by name, so that
        // method must stay public with this signature.
        aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxReservationsCb");
    }

    public void ajaxReservationsCb(String url, JSONObject json, AjaxStatus status) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        // The spinner is stopped first, so it ends whether the request succeeded or not.
        swipeRefreshLayout.setRefreshing(false);

        if (json != null) {
            // A response without a data array leaves the list, the search prompt and the count
            // unchanged.
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                List<Reservation> reservations = Data.transform(Reservation.class, data);
                updateReservations(reservations);

                // A null list counts as zero, and only a NavDrawerActivity host receives the
                // count.
                int reservationSize = reservations == null ? 0 : reservations.size();
                if (act instanceof NavDrawerActivity) {
                    ((NavDrawerActivity) act).requestUpdateReservationCount(reservationSize);
                }
            }
        } else {
            // A null json means the request failed, and the status drives the error alert.
            AlertUtil.showAlertError(act, status);
        }
    }

    private void updateReservations(List<Reservation> reservations) {
        adapter.set(reservations);

        // The search prompt is shown exactly when there is nothing to list.
        if (reservations == null || reservations.isEmpty()) {
            aq.id(R.id.ll_search).visible();
        } else {
            aq.id(R.id.ll_search).gone();
        }
    }

    private class ReservationAdapter extends PageAdapter<Reservation> {
        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in; aq2 is then pointed at
            // the row so the lookups below hit its children.
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.list_item_reservation, parent);
            }

            Reservation reservation = getItem(position);

            AGQuery aq2 = ReservationListFragment.this.aq2;
            aq2.recycle(convertView);

            // A missing store or location leaves the name or region empty rather than failing.
            Store store = reservation.getStore();
            String storeName = "";
            String storeRegion = "";
            if (store != null){
                storeName = store.getName();
                Location location = store.getLocation();
                if (location != null) {
                    storeRegion = location.getRegion();
                }
            }

            /* Show beingCancelled layer if server rejected booking */
            if (reservation.isRejected()) {
                aq2.id(R.id.layout_item_beingCancelled).visible();
            } else {
                aq2.id(R.id.layout_item_beingCancelled).gone();
            }

            aq2.id(R.id.text_store_name).text(storeName);
            aq2.id(R.id.text_store_location).text(storeRegion);

            Calendar time = Calendar.getInstance();
            // getStart is read as epoch milliseconds, and the date and time strings are joined
            // with a newline, giving three lines in total.
            time.setTimeInMillis(reservation.getStart());
            String date = dateFormat.format(time.getTime());
            String timeStr = timeFormat.format(time.getTime());
            aq2.id(R.id.text_date).text(date + "\n" + timeStr);
            aq2.id(R.id.text_seats).text("" + reservation.getSeat());

            // Commas in the customer name become spaces, so "A,B" shows as "A B".
            String name = reservation.getCustomer().replace(",", " ");
            aq2.id(R.id.text_owner).text(name);

            return convertView;
        }
    }
}
