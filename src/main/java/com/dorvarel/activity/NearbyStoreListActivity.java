/*
 * Lists stores near the user's location. The activity hosts NearbyListFragment and holds the Query
 * shared through IQueryActivity. On start it asks for fine-location permission and starts location
 * requests. When the permission is granted, it starts them again and tells the fragment to check
 * for a location. The fragment keeps a locationAvailable flag so that a search runs when a
 * location fix first appears. It then toggles between the GPS warning, the store list and the
 * no-result panel.
 */
package com.dorvarel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.location.LocationManager;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.filter.Query;
import com.dorvarel.fragment.AbstractBrandListFragment;
import com.dorvarel.interfaces.IQueryActivity;
import com.dorvarel.util.PermissionHelper;

import com.dorvarel.android.R;

public class NearbyStoreListActivity extends BaseActivity implements IQueryActivity {

    /**
     * Matched in onRequestPermissionsResult to tell this permission prompt from other requests.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Passed when the fragment opens the system location settings screen.
     */
    private static final int GPS_SETTINGS_REQUEST_CODE = 10004;
    private Query query;
    private PermissionHelper locationPermissionHelper;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.nearby);
        // Each launch starts with a fresh Query, and setQuery replaces it wholesale.
        query = new Query();
        initView();

        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        getLocation();

    }

    private void initView() {
        NearbyListFragment fragment = NearbyListFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, fragment)
                .commit();
    }

    private void getLocation() {
        final LocationManager lm = LocationManager.getInstance();
        locationPermissionHelper.checkPermission(this);
        // Updates are requested right after the permission check, whether or not permission is
        // already held. A later grant calls getLocation again.
        lm.startRequest();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are handled only by the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            int permResult = locationPermissionHelper.handleRequestResult(this, grantResults);
            // Only a granted result restarts location updates and prompts the fragment to search.
            if (permResult == PermissionHelper.RESULT_GRANTED) {
                getLocation();
                refreshFragmentLocation();
            }
        }
    }

    private void refreshFragmentLocation() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame);
        // findFragmentById can return null before the committed transaction has run; the
        // instanceof test also covers that case.
        if (frag != null && frag instanceof NearbyListFragment) {
            NearbyListFragment nlf = (NearbyListFragment) frag;
            nlf.updateLocation();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_nearby_store_list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, NearbyStoreListActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public void setQuery(Query query) {
        this.query = query;
    }

    @Override
    public Query getQuery() {
        return query;
    }

    /**
     * Static so the framework can recreate the fragment without an outer activity instance.
     */
    public static class NearbyListFragment extends AbstractBrandListFragment {
        /**
         * True once a search has run with a known location. It stops updateLocation() from
         * searching again on each resume or refresh.
         */
        private boolean locationAvailable = false;
        public static NearbyListFragment newInstance() {
            return new NearbyListFragment();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Running on each resume means coming back from the location settings screen can
            // trigger the first search.
            updateLocation();
        }

        @Override
        protected void refreshUI() {
            super.refreshUI();
            updateLocation();
        }

        public void updateLocation() {
            updateLocation(false);
        }
        private void updateLocation(boolean force) {
            // For example, a fix is available and the flag is false: the search runs once and the
            // flag becomes true, so later calls do nothing. The public overload always passes
            // false for force.
            if ((LocationManager.getInstance().isLocationAvailable() && !locationAvailable) || force) {
                showNoGps(false);
                initSwipeRefresh();
                doSearch();
                locationAvailable = true;
            }
        }
        @Override
        protected void init(Bundle savedInstanceState) {
            super.init(savedInstanceState);
            initSwipeRefresh();
            aq.id(R.id.btn_enable_gps).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentGPSSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intentGPSSetting, GPS_SETTINGS_REQUEST_CODE);
                }
            });
            // Three start states: a fix already exists and the search runs; GPS is off and the
            // warning shows with a refresh handler attached; or GPS is on but no fix exists yet,
            // and the warning waits for updateLocation.
            if (LocationManager.getInstance().isLocationAvailable()) {
                showNoGps(false);
                doSearch();
                locationAvailable = true;
            } else if (!LocationManager.isGPSEnabled(MainApplication.getContext())) {
                showNoGps(true);
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        AQUtility.debug("gps");
                        if (LocationManager.getInstance().isLocationAvailable()) {
                            showNoGps(false);
                            doSearch();

                        }
                    }
                });
                // Pull-to-refresh stays disabled here even though a listener is set, so the
                // listener fires only after something re-enables the layout.
                mSwipeRefreshLayout.setEnabled(false);
                locationAvailable = false;
            } else {
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
                mSwipeRefreshLayout.setEnabled(false);
                locationAvailable = false;
                showNoGps(true);
            }
        }
        private void showEmptyResult(boolean empty) {
            if(empty) {
                aq.id(R.id.list_brands).gone();
                aq.id(R.id.ll_no_result).visible();
                // AQuery binds the button to searchClicked by name, so that method must stay
                // public and keep its name.
                aq.id(R.id.nearby_search).clicked(this, "searchClicked");
            } else {
                aq.id(R.id.list_brands).visible();
                aq.id(R.id.ll_no_result).gone();
            }
        }

        public void searchClicked(View sender) {
           doSearch();
        }

        @Override
        protected void showNoGps(boolean isShow) {
            if (isShow) {
                aq.id(R.id.list_brands).gone();
                aq.id(R.id.ll_gps_warning).visible();
                aq.id(R.id.ll_no_result).gone();
            } else {
                aq.id(R.id.ll_gps_warning).gone();
                aq.id(R.id.list_brands).visible();
                // This shows the list and hides the no-result panel. searchCompleted then calls
                // showEmptyResult afterwards to pick the one to show.
                aq.id(R.id.ll_no_result).gone();
            }
        }

        @Override
        protected int getContainerView() {
            return R.layout.fragment_store_list;
        }

        @Override
        public void doSearch() {
            Query query = getQuery();
            String text = query.getQueryText();
            Location l = LocationManager.getInstance().getLastLocation();
            if (l != null) {
                locationAvailable = true;
                double longitude = l.getLongitude();
                double latitude = l.getLatitude();
                ajaxStores(text, "", query.getDistanceFilter().getMax(), longitude, latitude);
            } else {
                // With no location, the warning is shown, any refresh spinner stops, and the flag
                // resets so a later updateLocation retries.
                showNoGps(true);
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
                mSwipeRefreshLayout.setRefreshing(false);
                locationAvailable = false;
            }
        }

        @Override
        protected void searchCompleted() {
            super.searchCompleted();
            // For example, a search with a location and zero results hides the list and shows the
            // no-result panel with its search button.
            if(locationAvailable) {
                showNoGps(false);
                showEmptyResult(getResultCount()==0);
            } else {
                showNoGps(true);
            }
        }

        @Override
        protected String getMapTitle() {
            return act.getString(R.string.nearby);
        }

        @Override
        protected int getUIRefreshInterval() {
            // Value handed to the base list fragment.
            return 1000;
        }

        @Override
        protected boolean shouldShowMoreInChild() {
            // Tells the base list fragment not to show more items in this child.
            return false;
        }
    }
}
