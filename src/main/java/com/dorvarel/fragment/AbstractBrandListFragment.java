/*
 * Shows search results as an expandable list in which each parent row is a brand or a header, and
 * each child row is a store. A subclass's doSearch usually feeds ajaxStores, whose response
 * reaches ajaxStoresCb and then updateList. updateList builds a new BrandAdapter and re-binds the
 * RecyclerView each time. The filter menu sends the activity's query to FilterActivity, and
 * onActivityResult stores the returned query back on the host activity before posting doSearch.
 * Feature buttons on a row go through doOps, and pre-order first asks the server for an existing
 * order before choosing a screen. The host activity must implement IQueryActivity, because
 * getQuery casts to it.
 */
package com.dorvarel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.location.LocationManager;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.Model.ParentWrapper;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.dorvarel.BaseFragment;
import com.dorvarel.Constants;
import com.dorvarel.activity.BookingActivity;
import com.dorvarel.activity.FilterActivity;
import com.dorvarel.activity.MapsActivity;
import com.dorvarel.activity.OrderDetailActivity;
import com.dorvarel.activity.OrderMenuActivity;
import com.dorvarel.activity.QueueActivity;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.activity.StoreListActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Geo;
import com.dorvarel.data.Location;
import com.dorvarel.data.Meta;
import com.dorvarel.data.Order;
import com.dorvarel.data.Region;
import com.dorvarel.data.Store;
import com.dorvarel.data.Tag;
import com.dorvarel.discovery.DiscoveryBrandItem;
import com.dorvarel.discovery.DiscoveryHeaderItem;
import com.dorvarel.discovery.DiscoveryStoreItem;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.filter.RangeFilter;
import com.dorvarel.interfaces.IQueryActivity;
import com.dorvarel.interfaces.IRegion;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.LocationUtil;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractBrandListFragment extends BaseFragment {
    /**
     * Passed to FilterActivity and matched in onActivityResult, so only the filter screen's result
     * is treated as a new query.
     */
    protected static final int FILTER_SELECTION_REQUEST_CODE = 10003;

    /**
     * A new instance is created by init, updateList and setBrands, and the RecyclerView is
     * re-pointed at it each time, so a reference to an older adapter goes stale.
     */
    protected BrandAdapter adapter;

    /**
     * Set when results arrive and read through getShowDistance while store rows are bound, so it
     * decides whether distance labels can appear at all.
     */
    protected boolean showDistance = false;

    /**
     * Stored by ajaxExistOrder before the request goes out, so that ajaxExistOrderCb can open the
     * order menu for the row that was tapped.
     */
    private Store selectedStore;

    private Brand selectedBrand;

    /**
     * The feature this list is focused on; it is passed to FilterActivity and decides which
     * feature buttons shouldFeatureButtonVisible allows.
     */
    protected Feature feature;

    /**
     * Counts parent rows, so a header row added by updateList is included and the number can be
     * one more than the brand count.
     */
    protected int getResultCount() {
        return adapter.getGroupCount();

    }

    /**
     * Throws ClassCastException if the fragment is attached to an activity that is not an
     * IQueryActivity.
     */
    protected Query getQuery() {
        return ((IQueryActivity) act).getQuery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The map receives every store of every brand row in the current adapter. The adapter
            // is created in init, so the toast branch runs only if init has not run yet.
            case R.id.menu_map:
                if (adapter != null) {
                    List<Store> stores = adapter.getStores();
                    MapsActivity.start(this.act, getMapTitle(), stores);
                } else {
                    act.showToast(R.string.no_search_result);
                }

                break;

            case R.id.menu_filter:
                // Sends the current query and feature; the edited query comes back in
                // onActivityResult under FILTER_SELECTION_REQUEST_CODE.
                FilterActivity.startForResult(AbstractBrandListFragment.this,
                        FILTER_SELECTION_REQUEST_CODE, this.feature, getQuery());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Subclasses override this to title the map screen; the base class passes null.
     */
    protected String getMapTitle() {
        return null;
    }

    @Override
    protected int getMenu() {
        return R.menu.search_result_menu;
    }

    /**
     * The adapter must exist before initView hands it to the RecyclerView. The options menu is
     * enabled only when getMenu returns a non-zero resource id.
     */
    @Override
    protected void init(final Bundle savedInstanceState) {
        AQUtility.debug("brand list fragment init");

        super.init(savedInstanceState);
        adapter = new BrandAdapter(new ArrayList<ParentListItem>());
        this.initView();

        setHasOptionsMenu(getMenu() != 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenu(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILTER_SELECTION_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // The query is read only after RESULT_OK, because a cancelled filter screen may
                // return no data.
                Query selectedQuery = (Query) data.getSerializableExtra("intent.query");

                // A nearby search is switched off when the user chose any distance, spending,
                // feature or tag filter, so explicit filters take priority over nearby.
                if (selectedQuery.isNearby()) {
                    if (shouldClearNearby(selectedQuery)) {
                        selectedQuery.setNearby(false);
                    }
                }

                // The query is stored on the activity before the search is posted, so the doSearch
                // that follows reads the new filters through getQuery.
                if (act instanceof IQueryActivity) {
                    ((IQueryActivity) act).setQuery(selectedQuery);
                }

                AQUtility.post(AbstractBrandListFragment.this, "doSearch");
            }
        }
    }

    /**
     * Returns true at the first filter that has content and false only when all four are null or
     * empty. Example: distance filter null, spending filter empty, features empty, tags containing
     * one entry gives true.
     */
    private static boolean shouldClearNearby(Query selectedQuery) {
        RangeFilter rangeFilter = selectedQuery.getDistanceFilter();
        if (rangeFilter != null && !rangeFilter.isEmpty()) {
            return true;
        }

        rangeFilter = selectedQuery.getSpendingFilter();
        if (rangeFilter != null && !rangeFilter.isEmpty()) {
            return true;
        }

        List<String> selections = selectedQuery.getFeatures();

        if (selections != null && selections.size() > 0) {
            return true;
        }

        selections = selectedQuery.getTags();

        if (selections != null && selections.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Called by onPullRefresh and, through AQUtility.post, after a filter result is accepted.
     */
    protected abstract void doSearch();

    /**
     * Not called from init, so a subclass must call it to enable pull-to-refresh. A pull then goes
     * to onPullRefresh and from there to doSearch.
     */
    protected void initSwipeRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();

        swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                AbstractBrandListFragment.this.onPullRefresh();
            }
        });
    }

    public void bookmarkClicked(View view) {
    }

    /**
     * Subclasses can override this to hide or force distance labels whatever showDistance holds.
     */
    protected boolean getShowDistance() {
        return showDistance;
    }

    protected int getMaximumShowStoreCount() {
        return 2;
    }

    /**
     * Binds the initially empty adapter so the list exists before any search result arrives.
     */
    private void initView() {
        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.list_brands).getView();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.act));
    }

    protected String getQueryText() {
        Query query = this.getQuery();
        String text = query.getQueryText();

        return text;
    }

    protected void onPullRefresh() {
        doSearch();
    }

    /**
     * Builds the brand search request. Coordinates are sent only when both are non-zero, so one
     * zero value drops both. Region codes are sent only when non-empty.
     */
    protected void ajaxStores(final String text, final String regionCodes, final int radius,
                              final double longitude, final double latitude) {
        String url = SECURE + "/api/v1/mx1/brand.json";
        url = URLRecords.addUrlLocale(url);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("q", text);

        if ((longitude != 0) && (latitude != 0)) {
            params.put("longitude", longitude);
            params.put("latitude", latitude);
        }

        params.put("groupId", Constants.MX_GROUP_ID);

        if (!TextUtils.isEmpty(regionCodes)) {
            params.put("region", regionCodes);
        }

        Query query = this.getQuery();
        // Starts as true, so a null query counts as a nearby search.
        boolean nearby = true;

        if (query != null && !query.isNearby() && !query.isStoreNearby()) {
            nearby = false;
        }

        // A radius is added only when no region is given. An explicit radius above 0 wins;
        // otherwise a nearby search gets 3000. Example: regionCodes empty, radius 0, query null
        // gives radius 3000, while a query with both nearby flags false sends no radius.
        if (TextUtils.isEmpty(regionCodes)) {
            if (radius > 0) {
                params.put("radius", radius);
            } else if (nearby) {
                params.put("radius", 3000);
            }
        }

        AQUtility.debug("search", params);

        // The progress dialog appears only on a first load; with rows already shown, only the
        // swipe spinner indicates loading.
        if (adapter.getGroupCount() == 0) {
            aq.progress(this.act.getProgressDialog());
        }

        // The response is delivered to ajaxStoresCb by method name, so renaming that method breaks
        // the callback without a compile error.
        aq.get(url, params, JSONObject.class, this, "ajaxStoresCb");

        AGQuery swipeRefresh = aq.id(R.id.swipe_refresh);
        swipeRefresh.refreshing(true);
    }

    /**
     * Stops the spinner whatever the outcome. A null json shows an error alert. A json without a
     * data array leaves the list as it was. searchCompleted runs in every case.
     */
    public void ajaxStoresCb(String url, JSONObject json, AjaxStatus status) {
        AGQuery swipeRefresh = aq.id(R.id.swipe_refresh);
        swipeRefresh.refreshing(false);

        if (json != null) {
            JSONArray jsonBrands = json.optJSONArray("data");

            if (jsonBrands != null) {
                // Distances are shown only when a location is known and it is not the dummy one.
                showDistance = LocationManager.getInstance().isLocationAvailable()
                        && !LocationManager.getInstance().isDummyLocation();

                List<Brand> brands = Data.transform(Brand.class, jsonBrands);
                updateList(brands);
            }
        } else {
            AlertUtil.showAlertError(act, status);
        }

        this.searchCompleted();
    }

    protected void searchCompleted() {
    }

    /**
     * 更新LIST
     */
    protected void updateList(List<Brand> brands) {
        // Rebuilds the list from nothing. When there are brands and getHeader returns non-empty
        // text, a header row goes at index 0. With no brands, the showEmptyList hook runs instead.
        // Each brand then becomes a DiscoveryBrandItem carrying the initial-expand flag.
        AQUtility.debug("brands count", brands.size());
        setStoreShowCount(brands);
        List<ParentListItem> parentList = new ArrayList<>();

        boolean shouldInitiallyExpandBrand = shouldInitiallyExpandBrand();

        if (brands != null && brands.size() > 0) {
            String header = getHeader();
            if (!TextUtils.isEmpty(header)) {
                DiscoveryHeaderItem headerItem = new DiscoveryHeaderItem(header);
                parentList.add(0, headerItem);
            }
        } else {
            showEmptyList();
        }

        for (Brand brand : brands) {
            DiscoveryBrandItem newbrand = new DiscoveryBrandItem(brand, shouldInitiallyExpandBrand);
            parentList.add(newbrand);
        }

        // Replacing the adapter instead of updating it resets scroll position and expansion state
        // on every search.
        adapter = new BrandAdapter(parentList);

        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.list_brands).getView();
        recyclerView.setAdapter(adapter);

        expandList();
    }

    /**
     * Subclasses return text to show as a header row above the results; null or empty means no
     * header.
     */
    protected String getHeader() {
        return null;
    }

    protected void showEmptyList() {
    }

    /**
     * Marks every brand expanded and lets each show up to 1000 stores, whatever the query holds.
     */
    private void setStoreShowCount(List<Brand> brands) {
        Query query = this.getQuery();

        query.getSelectedRegionCodes().size();
        query.getFeatures().size();

        for (int index = 0; index < brands.size(); index++) {
            // Brand.expand always true
            Brand brand = brands.get(index);

            brand.setExpand(true);

            int showCount = 1000;
            brand.setShowStoreCount(showCount);
        }
    }

    /**
     * Counts stores strictly closer than the limit but never returns less than 1. Example:
     * distances 500 and 1500 with a limit of 1000 give 1, and no store within the limit also gives
     * 1.
     */
    private int countStoresWithin(Brand brand, int metersWithinLocation) {
        int count = 0;

        for (Store store : brand.getStores()) {
            if (store.getDistance() < metersWithinLocation) {
                count++;
            }
        }

        if (count == 0) {
            count = 1;
        }

        return count;
    }

    /**
     * Fills the list from a ready brand list. Unlike updateList, it adds no header, runs no empty
     * hook and sets no store counts. A null list gives an empty adapter, and showDistance checks
     * only that a location is available.
     */
    public void setBrands(List<Brand> brands) {
        showDistance = LocationManager.getInstance().isLocationAvailable();

        List<ParentListItem> parentList = new ArrayList<>();
        boolean shouldInitiallyExpandBrand = shouldInitiallyExpandBrand();

        if (brands != null) {
            for (Brand brand : brands) {
                parentList.add(new DiscoveryBrandItem(brand, shouldInitiallyExpandBrand));
            }
        }

        adapter = new BrandAdapter(parentList);

        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.list_brands).getView();
        recyclerView.setAdapter(adapter);

        expandList();
    }

    /**
     * Subclass hook; false means brand rows start collapsed.
     */
    protected boolean shouldInitiallyExpandBrand() {
        return false;
    }

    private void expandList() {
    }

    protected void showNoGps(boolean show) {
    }

    /**
     * Style tags and queue details are shown as alternatives: a subclass that shows queue details
     * hides the tags.
     */
    protected boolean shouldShowTags() {
        return !shouldQueuingDetailVisible();
    }

    protected boolean shouldQueuingDetailVisible() {
        return false;
    }

    protected boolean shouldReservationDetailVisible() {
        return false;
    }

    protected boolean shouldShowMoreInChild() {
        return true;
    }

    /**
     * Handles a feature-button press. Queuing and booking read the "isLogout" preference as a
     * string, and its default of "true" treats a missing value as logged out. In that case
     * JumpFlagBit records the intended screen and the walkthrough opens instead. Pre-order first
     * checks the server for an existing order.
     */
    private void doOps(int id, Brand brand, Store store) {
        AQUtility.debug("store", store.getName());

        if (R.id.btn_queuing == id) {
            if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
                PrefUtility.put("JumpFlagBit", "QueueActivity");
                WalkthroughActivity.start(getActivity(), brand, store);
            } else {
                QueueActivity.start(getActivity(), brand, store);
            }
        } else if (R.id.btn_reservation == id) {
            if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
                PrefUtility.put("JumpFlagBit", "BookingActivity");
                WalkthroughActivity.start(getActivity(), brand, store);
            } else {
                BookingActivity.start(getActivity(), brand, store);
            }
        } else if (R.id.btn_pre_order == id) {
            ajaxExistOrder(brand, store);
        }
    }

    /**
     * Writes into whatever row aq2 currently targets, so callers must recycle aq2 onto the row
     * first, as both bind methods do. Without a store location the method returns before touching
     * any view.
     */
    private void updateStoreData(Store store) {
        Location location = store.getLocation();

        if(location == null){
            return;
        }
        String regionName = location.getRegion();
        aq2.id(R.id.text_address_hint).text(regionName);

        long distance = store.getDistance();

        Query query = getQuery();

        boolean isQuerySet = (query != null);
        boolean hasLocation = false;

        if (isQuerySet) {
            hasLocation = (query.getStoreLocation() != null);
        }

        android.location.Location currentLocation = LocationManager.getInstance().getLastLocation();
        boolean hasCurrentLocation = (currentLocation != null);

        // Distance is recomputed from the device position only when the query has a store location
        // and a last known location exists; the result is rounded up to a whole number.
        if (hasLocation && hasCurrentLocation) {
            distance = (int) Math.ceil(LocationUtil.distanceBetween(store.getLocation().getLatitude(), store.getLocation().getLongitude(),
                    currentLocation.getLatitude(), currentLocation.getLongitude()));
        }

        // Above 1000 the value is integer-divided by 1000 and given the km suffix. Example: 2500
        // becomes "2" plus the km string, while 1000 stays "1000" plus the m string.
        String distanceText =
                (distance > 1000) ? (distance / 1000) + act.getString(R.string.km) : distance + act.getString(R.string.m);

        // Shown only with showDistance on and a positive distance, and hidden when the query has a
        // store location but the device location is unknown.
        if ((!hasLocation || hasCurrentLocation) && getShowDistance() && distance > 0) {
            aq2.id(R.id.text_distance).text(distanceText).visible();
        } else {
            aq2.id(R.id.text_distance).gone();
        }

        String address = "";

        // In queue mode a positive waiting count shows the count container with the number, and
        // zero shows the table-available text instead. Outside queue mode both are hidden.
        if (shouldQueuingDetailVisible()) {
            aq2.id(R.id.container_wait_count).visible();
            int waitingCount = getQueueWaitingCount(store);

            if (waitingCount > 0) {
                aq2.id(R.id.text_table_available).gone();
                aq2.id(R.id.container_wait_count).visible();
                aq2.id(R.id.text_wait_count).text(String.valueOf(waitingCount));
            } else {
                aq2.id(R.id.text_table_available).visible();
                aq2.id(R.id.container_wait_count).gone();
            }
        } else {
            aq2.id(R.id.container_wait_count).gone();
            aq2.id(R.id.text_table_available).gone();
        }

        String mall = location.getMall();
        String note = location.getNote();

        // The address is the mall name, with the note added in parentheses when present. Example:
        // mall "A" and note "B" give "A (B)".
        address = mall;

        if (!TextUtils.isEmpty(note)) {
            address = String.format("%s (%s)", address, note);
        }

        aq2.id(R.id.text_address_hint2).text(address);

        // Each button needs the store to offer that feature and shouldFeatureButtonVisible to
        // allow it.
        boolean preOrderButtonVisible = (store.hasFeature("preorder") && shouldFeatureButtonVisible("preorder"));
        boolean queueButtonVisible = (store.hasFeature("queuing") && shouldFeatureButtonVisible("queuing"));
        boolean bookingButtonVisible = (store.hasFeature("booking") && shouldFeatureButtonVisible("booking"));

        aq2.id(R.id.btn_pre_order).visibility(preOrderButtonVisible ? View.VISIBLE :
                View.GONE);
        aq2.id(R.id.btn_queuing).visibility(queueButtonVisible ? View.VISIBLE :
                View.GONE);
        aq2.id(R.id.btn_reservation).visibility(bookingButtonVisible ? View.VISIBLE
                : View.GONE);
    }

    /**
     * The container is cleared first because row views are recycled. At most two tags are shown,
     * and every tag after the first gets a 4dp left margin.
     */
    private void addTags(List<Tag> tags) {
        AGQuery agQuery = aq2.id(R.id.tags).visible();
        LinearLayout tagContainer = (LinearLayout) agQuery.getView();
        tagContainer.removeAllViews();

        if (tags != null && tags.size() > 0) {
            final int margin = AQUtility.dip2pixel(act, 4);
            int limit = tags.size();

            for (int index = 0; (index < limit) && (index < 2); index++) {
                Tag tag = tags.get(index);

                View view = aq2.inflate(null, R.layout.item_style_tag, null);
                TextView textView = (TextView) view.findViewById(R.id.text_tag);
                textView.setText(tag.getName());
                tagContainer.addView(view);

                if (index > 0) {
                    LinearLayout.LayoutParams funcLp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    funcLp.setMargins(margin, 0, 0, 0);
                    view.setLayoutParams(funcLp);
                }
            }
        }
    }

    /**
     * Parent items are DiscoveryBrandItem or DiscoveryHeaderItem, and child items are
     * DiscoveryStoreItem. All binding writes through the fragment's aq2, which is retargeted to
     * each row.
     */
    protected class BrandAdapter extends ExpandableRecyclerAdapter<BrandViewHolder, StoreViewHolder> {

        public BrandAdapter(List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
        }

        @Override
        public void onParentListItemExpanded(int position) {
            super.onParentListItemExpanded(position);
            AQUtility.debug("parent expand");
            onParentClicked(position);
        }

        @Override
        public void onParentListItemCollapsed(int position) {
            super.onParentListItemCollapsed(position);
            AQUtility.debug("onParentListItemCollapsed");
            onParentClicked(position);
        }

        private void onParentClicked(int position) {
            AQUtility.debug("brand click");

            // Reads through the outer adapter field, which points at this instance while it is the
            // one bound to the list.
            Object wrapper = adapter.getListItem(position);

            if (wrapper == null) {
                return;
            }
            if (wrapper instanceof ParentWrapper) {
                ParentListItem parentListItem = ((ParentWrapper) wrapper).getParentListItem();
                if (parentListItem != null && parentListItem instanceof DiscoveryBrandItem) {
                    Brand brand = ((DiscoveryBrandItem) parentListItem).getValue();

                    if (brand == null) {
                        return;
                    }
                    // Only brands with exactly one store navigate; rows with several stores just
                    // expand or collapse.
                    if (brand.getStores().size() == 1) {
                        Store store = brand.getStores().get(0);
                        StoreDetailActivity.start(getActivity(), brand.getId(), store);

                        return;
                    }
                }
            }
        }

        /**
         * Rewrites the parent list in place with the one-argument DiscoveryBrandItem constructor.
         * A null list leaves the rows untouched, and no notify call is made here.
         */
        public void set(List<Brand> brands) {
            if (brands != null) {
                List<ParentListItem> parentList = (List<ParentListItem>) getParentItemList();
                parentList.clear();

                for (Brand brand : brands) {
                    parentList.add(new DiscoveryBrandItem(brand));
                }
            }
        }

        @Override
        public BrandViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
            View parent = aq2.inflate(null, R.layout.item_search_brand, viewGroup);

            return new BrandViewHolder(parent);
        }

        @Override
        public StoreViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
            View parent = aq2.inflate(null, R.layout.item_search_store, viewGroup);

            return new StoreViewHolder(parent);
        }

        @Override
        public void onBindParentViewHolder(BrandViewHolder holder, int position, ParentListItem parentListItem) {
            // Retargets aq2 to this row, because every following aq2 call and updateStoreData
            // write through it.
            aq2.recycle(holder.parent);

            if (parentListItem instanceof DiscoveryBrandItem) {
                aq2.id(R.id.container_brand).visible();
                aq2.id(R.id.text_search_desc).gone();

                Brand brand = ((DiscoveryBrandItem) parentListItem).getValue();

                aq2.id(R.id.text_brand_name).text(brand.getName());

                List<String> styles = brand.getStyles();

                if (shouldShowTags()) {
                    List<Tag> tags = StartupManager.getDefault().getTags(styles);
                    addTags(tags);
                } else {
                    aq2.id(R.id.tags).gone();
                }

                String image = brand.getIcon("logo", 200);

                List<Store> stores = brand.getStores();
                Store store;

                // A single store is shown inline: its address and feature buttons, brand and store
                // tags on the parent view for the button listeners, and the store logo when it has
                // one. With several stores those parts are hidden and a count such as "(3)" is
                // shown.
                if (stores.size() == 1) {
                    aq2.id(R.id.container_store_features).visible();
                    aq2.id(R.id.ll_address).visible();

                    store = stores.get(0);

                    updateStoreData(store);

                    // The same two tag keys are read back by the click listeners in both view
                    // holders, so they must stay in step.
                    aq2.id(R.id.parent).tag(1090453509, brand);
                    aq2.id(R.id.parent).tag(1090453510, store);
                    aq2.id(R.id.text_store_count).gone();

                    String storeImage = store.getIcon("logo", 200);

                    if (!TextUtils.isEmpty(storeImage)) {
                        image = storeImage;
                    }
                } else {
                    aq2.id(R.id.container_store_features).gone();
                    aq2.id(R.id.ll_address).gone();
                    aq2.id(R.id.text_store_count).visible().text(
                            "(" + stores.size() + ")");
                }

                // When a single store supplies no logo, the brand logo at size 200 is used.
                aq2.id(R.id.image_brand).image(image);
            } else if (parentListItem instanceof DiscoveryHeaderItem) {
                aq2.id(R.id.container_brand).gone();

                String desc = ((DiscoveryHeaderItem) parentListItem).getValue();
                aq2.id(R.id.text_search_desc).visible().text(desc);
            }
        }

        @Override
        public void onBindChildViewHolder(StoreViewHolder holder, int position, Object childListItem) {
            // The brand and store tags go on the child row's root view, where the listeners find
            // them through the R.id.parent lookup. The shadow is shown only on the row at position
            // 0.
            if (childListItem instanceof DiscoveryStoreItem) {
                aq2.recycle(holder.parent);

                DiscoveryStoreItem storeItem = (DiscoveryStoreItem) childListItem;
                Store store = storeItem.getStore();

                Brand brand = storeItem.getBrand();

                aq2.tag(1090453509, brand);
                aq2.tag(1090453510, store);

                if (position == 0) {
                    aq2.id(R.id.image_shadow).visible();
                } else {
                    aq2.id(R.id.image_shadow).gone();
                }
                updateStoreData(store);
            }
        }

        /**
         * Counts parent rows, header included, and returns 0 when the list is null.
         */
        public int getGroupCount() {
            List<ParentListItem> parentList = (List<ParentListItem>) getParentItemList();
            return (parentList == null) ? 0 : parentList.size();
        }

        /**
         * Flattens the stores of all brand rows in list order, skipping header rows and brands
         * whose store list is null.
         */
        public List<Store> getStores() {
            List<Store> stores = new ArrayList<>();

            List<ParentListItem> parentList = (List<ParentListItem>) getParentItemList();

            if (parentList != null) {
                for (ParentListItem parentListItem : parentList) {
                    if (parentListItem instanceof DiscoveryBrandItem) {
                        List<Store> brandStores = ((DiscoveryBrandItem) parentListItem).getValue().getStores();
                        if (brandStores != null) {
                            stores.addAll(brandStores);
                        }
                    }
                }
            }

            return stores;
        }
    }

    /**
     * Returns false only when exactly one feature is selected, this.feature is set and not none,
     * and its string differs from the argument. Example: features ["queuing"] with the queuing
     * feature hides "booking", while selecting two features shows all buttons.
     */
    protected boolean shouldFeatureButtonVisible(String feature) {
        Query query = getQuery();
        if (query == null) {
            return true;
        }

        List<String> features = query.getFeatures();

        if (features == null || features.isEmpty() || features.size() > 1) {
            return true;
        }

        if (this.feature == null || this.feature == Feature.none) {
            return true;
        }

        return this.feature.getString().equals(feature);
    }

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    /**
     * Brand and store are saved before the host check, so they are overwritten even when the
     * request is skipped. An empty host returns silently with no progress shown. The request is
     * sent with the ah authentication.
     */
    private void ajaxExistOrder(Brand brand, Store store) {
        selectedBrand = brand;
        selectedStore = store;
        String url = StartupManager.getDefault().getElvoviaHost();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        url = url + "/api/v1/menu/order.json";
        url = URLRecords.addUrlLocale(url);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", 10000);

        AGQuery aq3 = aq2.progress(act.getProgressDialog()).auth(ah);
        aq3.get(url, params, JSONObject.class, this, "ajaxExistOrderCb");
    }

    /**
     * An empty or missing order list opens the order menu for the saved brand and store; otherwise
     * the first order's detail opens. A null json shows an error alert.
     */
    public void ajaxExistOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray jsonOrders = json.optJSONArray("data");

            List<Order> orders = Data.transform(Order.class, jsonOrders);
            if (orders == null || orders.isEmpty()) {
                OrderMenuActivity.start(this.act, selectedBrand, selectedStore);
            } else {
                Order order = orders.get(0);
                OrderDetailActivity.start(this.act, order);
            }
        } else {
            AlertUtil.showAlertError(act, status);
        }
    }

    /**
     * A store without meta counts as zero waiting, which shows the table-available text; the
     * ticket count is cast to int.
     */
    private static int getQueueWaitingCount(Store store) {
        Meta meta = store.getMeta();

        if (meta == null) {
            return 0;
        }

        return (int) meta.getQueueTickets();
    }

    /**
     * Listeners are attached once when the holder is created. At click time they read the brand
     * and store from the tags on the enclosing R.id.parent view, so a recycled holder acts on the
     * row it currently shows.
     */
    protected class StoreViewHolder extends ChildViewHolder {
        public View parent;

        public StoreViewHolder(View itemView) {
            super(itemView);

            parent = itemView;
            View.OnClickListener storeClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AQUtility.debug("store clicked");
                    AGQuery aq3 = aq2.recycle(view).parent(R.id.parent);

                    Brand brand = (Brand) aq3.getTag(1090453509);
                    Store store = (Store) aq3.getTag(1090453510);

                    AQUtility.debug("storeClicked", store);

                    // Opens the brand's store list when there is no store, no store list, or
                    // exactly one store; otherwise it opens the store detail.
                    if ((brand != null) && ((store == null) || (brand.getStores() == null) || brand.getStores()
                            .size() == 1)) {
                        List<CharSequence> regions = AbstractBrandListFragment.this.getQuery()
                                .getSelectedRegionCodes();
                        IRegion iRegion = null;

                        // Only the first selected region code is used. An unknown region or a Geo
                        // opens the list with the flag true, and a Region opens it at that
                        // region's coordinates.
                        if (regions != null && regions.size() >= 1) {
                            iRegion = StartupManager.getDefault()
                                    .getRegion(regions.get(0).toString());
                        }

                        AQUtility.debug("selected regions", regions);

                        if (iRegion == null || iRegion instanceof Geo) {
                            StoreListActivity.start(getActivity(), brand, true);
                        } else if (iRegion instanceof Region) {
                            Region region = (Region) iRegion;
                            AQUtility.debug("region",
                                    region.getLatitude() + "," + region.getLongitude());

                            StoreListActivity.start(getActivity(), brand, region.getLatitude(), region.getLongitude());
                        }
                    } else if ((brand != null) && (store != null)) {
                        StoreDetailActivity.start(getActivity(), brand.getId(), store);
                    }
                }
            };

            View.OnClickListener opsClicked = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AQUtility.debug("ops clicked");

                    AGQuery aq3 = aq2.recycle(view).parent(R.id.parent);

                    Brand brand = (Brand) aq3.getTag(1090453509);
                    Store store = (Store) aq3.getTag(1090453510);

                    // Buttons act only when both tags are present.
                    if ((brand != null) && (store != null)) {

                        AbstractBrandListFragment.this.doOps(view.getId(), brand, store);
                    }
                }
            };

            // Points aq2 at this item view so the listener wiring below attaches to its subviews.
            aq2.recycle(parent);

            aq2.id(R.id.parent).clicked(storeClicked);
            aq2.id(R.id.btn_queuing).clicked(opsClicked);
            aq2.id(R.id.btn_reservation).clicked(opsClicked);
            aq2.id(R.id.btn_pre_order).clicked(opsClicked);
        }
    }

    /**
     * Only the feature buttons are wired here; a tap on the row itself is handled by expand and
     * collapse in BrandAdapter. The brand and store tags are set only for single-store brands, so
     * on other rows the listener finds null and does nothing.
     */
    protected class BrandViewHolder extends ParentViewHolder {
        public View parent;

        public BrandViewHolder(View itemView) {
            super(itemView);

            parent = itemView;
            View.OnClickListener opsClicked = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AQUtility.debug("ops clicked");

                    AGQuery aq3 = aq2.recycle(view).parent(R.id.parent);

                    Brand brand = (Brand) aq3.getTag(1090453509);
                    Store store = (Store) aq3.getTag(1090453510);

                    if ((brand != null) && (store != null)) {
                        AbstractBrandListFragment.this.doOps(view.getId(), brand, store);
                    }
                }
            };

            aq2.recycle(parent);

            aq2.id(R.id.btn_queuing).clicked(opsClicked);
            aq2.id(R.id.btn_reservation).clicked(opsClicked);
            aq2.id(R.id.btn_pre_order).clicked(opsClicked);
        }
    }
}
