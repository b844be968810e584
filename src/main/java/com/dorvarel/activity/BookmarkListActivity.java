/*
 * Shows the signed-in user's bookmarked stores, grouped by brand, inside a fragment hosted by a
 * bare activity. The activity only sets up the toolbar, places the fragment and keeps a Query for
 * the IQueryActivity contract. On every resume the fragment calls doSearch, which requests the
 * bookmark list. The reply goes to ajaxStoresCb, which caches the bookmarks in FavoriteManager and
 * then regroups them with toBrands before handing them to updateList. The inherited list machinery
 * does the rendering.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvovia.base.data.Data;
import com.elvovia.location.LocationManager;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.Constants;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Bookmark;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;
import com.dorvarel.discovery.StoreItem;
import com.dorvarel.filter.Query;
import com.dorvarel.fragment.AbstractBrandListFragment;
import com.dorvarel.interfaces.IQueryActivity;
import com.dorvarel.manager.FavoriteManager;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.LocationUtil;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkListActivity extends BaseActivity implements IQueryActivity {

    /**
     * Starts as a fresh Query in init and is then replaced only through setQuery; getQuery hands
     * out this same instance.
     */
    private Query query;
    @Override
    protected void init(Bundle savedInstanceState) {
        query = new Query();

        initView();
    }

    private void initView() {
        initAppBar(R.id.toolbar, R.string.favorite_stores);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace, so the frame holds just this one fragment instead of stacking a new copy
        // on top of an older one.
        ft.replace(R.id.frame, BookmarkListFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setQuery(Query query) {
        this.query = query;
    }

    @Override
    public Query getQuery() {
        return query;
    }

    public static void start(Context context) {
        Intent it = new Intent(context, BookmarkListActivity.class);
        context.startActivity(it);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_bookmark_list;
    }


    public static class BookmarkListFragment extends AbstractBrandListFragment {

        public static BookmarkListFragment newInstance() {
            BookmarkListFragment f = new BookmarkListFragment();
            return f;
        }

        @Override
        protected void init(Bundle savedInstanceState) {
            super.init(savedInstanceState);

            initSwipeRefresh();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Fetches again on each resume, so bookmarks added or removed on other screens show up
            // when the user comes back.
            doSearch();
        }

        @Override
        protected void ajaxStores(String cuisineCodes, String locationCodes, int index, double longitude, double latitude) {

            // None of the cuisine, location, index or coordinate arguments reach the request; only
            // the type and group id are sent. The callback is looked up by its name, so renaming
            // ajaxStoresCb breaks delivery.
            String url = URLRecords.addUrlLocale(SECURE + "/api/v1/store/bookmark.json");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("type", "Store");
            params.put("groupId", Constants.MX_GROUP_ID);
            aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxStoresCb");
            // The spinner is turned on here and turned off again only in ajaxStoresCb.
            aq.id(R.id.swipe_refresh).refreshing(true);
        }

        /**
         * Builds one StoreItem per bookmark, with the distance to the last known location rounded
         * up to an int: 12.1 becomes 13. A null result from transform gives an empty list rather
         * than null.
         */
        protected List<StoreItem> doDataArray(JSONArray dataArray) {
            List<Bookmark> bookmarks = Data.transform(Bookmark.class, dataArray);
            if (bookmarks == null) {
                return new ArrayList<StoreItem>();
            }
            Location currentLocation = LocationManager.getInstance().getLastLocation();

            List<StoreItem> items = new ArrayList<StoreItem>();
            for (Bookmark bookmark : bookmarks) {
                Store store = bookmark.getStore();
                Brand brand = store.getBrand();
                com.dorvarel.data.Location storeLocation = store.getLocation();
                int distance = (int) Math.ceil(LocationUtil.distanceBetween(storeLocation.getLatitude(), storeLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude()));
                items.add(new StoreItem(store, distance, brand));
            }
            return items;
        }

        /**
         * Groups the bookmarked stores by brand, keeping the order in which brands first appear.
         */
        private List<Brand> toBrands(List<Bookmark> bookmarks) {
            List<Brand> result = new ArrayList<Brand>();

            // Keyed by brand id, so bookmarks of the same brand collapse into one entry;
            // LinkedHashMap keeps each brand at the position where it first appeared.
            Map<Long, Brand> hBrand = new LinkedHashMap<Long, Brand>();
            for (Bookmark bookmark : bookmarks) {
                Store s = bookmark.getStore();
                // Bookmarks without a store, or stores without a brand, are dropped and never
                // appear in the result.
                if (s == null) {
                    continue;
                }

                Brand b = s.getBrand();
                if (b == null) {
                    continue;
                }

                long id = b.getId();
                Brand temp = hBrand.get(id);
                if (temp == null) {
                    hBrand.put(id, b);
                    temp = b;
                }
                List<Store> stores = temp.getStores();
                // A missing or empty store list is replaced with a new list before the store is
                // added.
                if (stores == null || stores.isEmpty()) {
                    stores = new ArrayList<Store>();
                    b.setStores(stores);
                }
                // The store's own brand link is cleared, so in the result the brand points to its
                // stores and not the other way round.
                s.setBrand(null);
                stores.add(s);
            }
            result.addAll(hBrand.values());
            return result;
        }


        @Override
        public void ajaxStoresCb(String url, JSONObject result, AjaxStatus status) {
            // The spinner stops and the list is shown whatever the outcome, so a failed request
            // does not leave the refresh indicator spinning.
            aq.id(R.id.swipe_refresh).refreshing(false);
            aq.id(R.id.list_brands).visible();

            // A null result means the request failed and an alert is shown. A reply without a data
            // array leaves the current list unchanged and shows no alert.
            if (result != null) {
                JSONArray dataArray = result.optJSONArray("data");
                if (dataArray != null) {
                    List<Bookmark> bookmarks = Data.transform(Bookmark.class, dataArray);
                    // Caches the bookmarks in FavoriteManager before the list is redrawn.
                    FavoriteManager.getInstance().setBookmarks(bookmarks);

                    update(bookmarks);
                }
            } else {
                AlertUtil.showAlertError(act, status);
            }

        }

        private void update(List<Bookmark> bookmarks) {
            List<Brand> brands = toBrands(bookmarks);
            updateList(brands);
        }

        @Override
        protected void showEmptyList() {
            super.showEmptyList();
            // Adds a bookmark-specific empty message on top of the base empty view.
            aq.id(R.id.text_empty_bookmark).visible();
        }

        @Override
        protected void doSearch() {
            Location location = LocationManager.getInstance().getLastLocation();

            // Falls back to 0,0 when there is no last location; ajaxStores ignores the coordinates
            // anyway.
            double longitude = 0.0;
            double latitude = 0.0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            ajaxStores("", "", 0, longitude, latitude);
        }

        @Override
        protected String getMapTitle() {
            return act.getString(R.string.favorite_stores);
        }

        @Override
        protected int getContainerView() {
            return R.layout.fragment_store_list;
        }

        @Override
        protected int getMaximumShowStoreCount() {
            // Lets the list show up to 1000 stores, which is far more than the count the base
            // class uses.
            return 1000;
        }

        @Override
        protected int getMenu() {
            return R.menu.store_list_menu;
        }

        @Override
        protected boolean shouldShowMoreInChild() {
            return false;
        }

    }
}
