/*
 * Runs a store search screen built around one Query object held in the query field. init builds
 * that query from intent extras, or creates a new one, and initView places a StoreDiscoverFragment
 * under the tag "brandList". The keyword box, the location picker and the cuisine picker change
 * the query, update their count badges and then call doSearch on that fragment. The picker results
 * come back through onActivityResult. When a SavedQuery extra is present, a banner layout is used
 * and only the location picker and go-to-top button are wired.
 */
package com.dorvarel.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvovia.base.data.Image;
import com.elvovia.location.LocationManager;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Location;
import com.dorvarel.data.SavedQuery;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.fragment.StoreDiscoverFragment;
import com.dorvarel.interfaces.IQueryActivity;
import com.dorvarel.util.PermissionHelper;
import com.dorvarel.util.SoftKeyBoardListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

public class StoreDiscoverActivity extends BaseActivity implements IQueryActivity{

    /**
     * Request codes that let onActivityResult tell the cuisine picker's result from the location
     * picker's result.
     */
    private static final int CUISINE_SELECTION_REQUEST_CODE = 10002;
    private static final String INTENT_QUERY = "intent.query";
    private static final String INTENT_FEATURE = "intent.feature";
    private static final String INTENT_SAVED_QUERY = "intent.saved.query";
    /**
     * Same key string that init and onCreateOptionsMenu read as a brand restriction, so a parent
     * tag stored here hides the search container and the filter menu item.
     */
    private static final String INTENT_PARENT = "intent.brand";

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    private static final int LOCATION_SELECTION_REQUEST_CODE = 10001;
    /**
     * Shared between the editor-action listener and the keyboard listener: it is true after an IME
     * send was processed, so the following keyboard hide does not refresh the fragment a second
     * time.
     */
    public  Boolean handled = false;

    private Query query;
    private Feature feature;
    private PermissionHelper locationPermissionHelper;
    private SavedQuery savedQuery;

    private EditText editText;

    /**
     * Uses the saved-query layout, which has the collapsing banner header, only when a SavedQuery
     * extra is present.
     */
    @Override
    protected int getLayout() {

        SavedQuery sq = get(SavedQuery.class, INTENT_SAVED_QUERY);

        if (sq == null){
            Log.wtf("RRRRRRRRRRRRRR", "fiohfjsdfdsvfs");

            return R.layout.activity_store_discover;
        } else {
            return R.layout.activity_store_discover_saved_query;
        }
    }

    /**
     * Extras are read before initView because initView needs the feature and query. A passed-in
     * query is kept as it is; otherwise a new one is nearby unless the feature is reservation. For
     * example, feature reservation gives Query(false), and a null feature gives Query(true).
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        savedQuery = get(SavedQuery.class,INTENT_SAVED_QUERY);
        query = get(Query.class,INTENT_QUERY);
        feature = get(Feature.class,INTENT_FEATURE);
        if (query == null) {
            if (feature != null){
                Feature none = Feature.none;
            }
            boolean nearby = feature == null || feature != Feature.reservation;
            query = new Query(nearby);
        }
        query.addFeature(feature);
        initView(savedQuery);

        // The helper must exist before updateLocation runs below, because updateLocation uses it
        // to check the permission.
        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION,LOCATION_PERMISSION_REQUEST_CODE);

        Location location = get(Location.class,"intent.location");

        // An explicit location pins the query to that point with a 0 to 3000 distance range and
        // skips the device location request.
        if (location != null){
        query.setStoreLocation(location);

        query.getDistanceFilter().setMax(3000);
        query.getDistanceFilter().setMin(0);

        } else {
        updateLocation();

        }
        //adding brand restriction
        if (!TextUtils.isEmpty(this.getString("intent.brand", (String)null))){
            aq.id(R.id.container_search).gone();
        }
    }
    /**
     * The toolbar home button behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }
    /**
     * Reads the same brand key as init; when it is set, the filter item is hidden, if the menu has
     * one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        String brand = this.get(String.class, "intent.brand");
        if(!TextUtils.isEmpty(brand)){
            MenuItem menuItem = menu.findItem(R.id.menu_filter);
            if(menuItem != null){
                menuItem.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Picks the toolbar title and tracking event from the feature. For example, Feature.none
     * tracks "SearchRestaurant page" and keeps the default title, while preOrder changes the title
     * and tracks nothing. Then it sets up the saved-query header or the normal search controls,
     * and finally adds the fragment.
     */
    private void initView(SavedQuery sq) {
        String title = getString(R.string.search_restaurant);

        if (feature != null) {
            if (title.equals(getString(R.string.search_restaurant))) {
                if (feature != Feature.queuing && feature != Feature.reservation &&
                        feature != Feature.preOrder) {
                    track("SearchRestaurant page");
                }
            }
            if (feature == Feature.queuing) {
                track("SearchQueuing page");
                title = getString(R.string.queuing);
            } else if (feature == Feature.reservation) {
                track("SearchReservation page");
                title = getString(R.string.reservation_ResAndTel);
            } else if (feature == Feature.preOrder) {
                title = getString(R.string.pre_order);
            }
        }
        initAppBar(R.id.toolbar,
                title);

        boolean normalItems = false;
        // A saved query turns off nearby mode and clears the toolbar title, because the collapsing
        // header shows the title instead.
        if (sq != null){
            query.setNearby(false);
            title = title + " " +"("+sq.getTitle() +")";
            initAppBar(R.id.toolbar,"");

            Image image = sq.getImage("banner");

            // The banner image is loaded at width 500 only when the saved query has a "banner"
            // image with a non-empty hero URL.
            String url = "";
            if (image != null) {
                url = image.getHero(500);
            }
            if (!TextUtils.isEmpty(url)) {
                aq.id(R.id.image_header).image(url, true, true, 500, 0);
            }

            final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)aq.id(R.id.collapsingToolbar).getView();
            if (collapsingToolbarLayout != null) {
                collapsingToolbarLayout.setTitle("");

                AppBarLayout appBarLayout = (AppBarLayout)aq.id(R.id.appbar).getView();

                // Shows the saved query's title only when the app bar is fully collapsed. For
                // example, with a scroll range of 400, an offset of -400 gives 0. isShow ensures
                // that expanding again clears the title once, not on every offset change. The
                // scroll range is read on the first callback and then cached.
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    boolean isShow = false;
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        if (scrollRange + verticalOffset == 0) {
                            collapsingToolbarLayout.setTitle(savedQuery.getTitle());
                            isShow = true;
                        } else if(isShow) {
                            collapsingToolbarLayout.setTitle("");
                            isShow = false;
                        }
                    }
                });
            }
        } else {
            // Only without a saved query are the keyword box and cuisine selector wired up.
            normalItems = true;
        }
        initSearchBar(normalItems);

        if (query == null) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.frame,StoreDiscoverFragment.newInstance(null, feature),"brandList").commit();
        } else {
            // The fragment gets the query's getQuery() value and the feature. The "brandList" tag
            // is what findStoreDiscoveryFragment looks up later.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.frame,StoreDiscoverFragment.newInstance(query.getQuery(),feature),"brandList").commit();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AQUtility.debug("on result",data);
        // Location result: nearby defaults to true, and when it is true any distance limit is
        // cleared. If a store location is set, storeNearby is true only for a non-nearby search
        // with no regions. For example, nearby=false with an empty region list gives
        // storeNearby=true.
        if (requestCode == LOCATION_SELECTION_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            Query query = getQuery();
            boolean nearby = data.getBooleanExtra("intent.nearby",true);

            query.setNearby(nearby);
            if (nearby) {
                if (query.getDistanceFilter() != null) {
                    query.getDistanceFilter().clear();
                }
            }

            ArrayList<CharSequence> list = data.getCharSequenceArrayListExtra("intent.selected.region.codes");

            query.setSelectedRegionCodes(list);

            if (query.getStoreLocation() != null) {
                query.setStoreNearby(!nearby && !query.hasSelectedRegions());
            }
            updateSelectedLocation();

            // AQuery calls the public doSearch by name, so renaming that method breaks this call.
            AQUtility.post(this,"doSearch");

        } else if (requestCode == CUISINE_SELECTION_REQUEST_CODE
                && resultCode == Activity.RESULT_OK){

            Query query = getQuery();
            boolean allCuisine = data.getBooleanExtra("intent.all.cuisine", true);

            // Choosing specific cuisines turns nearby mode off; a result with no
            // "intent.all.cuisine" extra counts as all cuisines.
            if (!allCuisine){
                query.setNearby(false);
            }
            query.setAllCuisine(allCuisine);

            ArrayList<CharSequence> list = data.getCharSequenceArrayListExtra("intent.selected.cuisine");
            query.setSelectedCuisineCodes(list);

            updateSelectedCuisine();

            AQUtility.post(this,"doSearch");
        }
    }

    /**
     * Works only when the current layout has the keyword box.
     */
    public void clearSearchBar(){
        if(aq.id(R.id.edit_search_name).getView() != null){
            aq.id(R.id.edit_search_name).clear().getView().clearFocus();
        }
    }
    private void initSearchBar(boolean normalItems) {
        if (normalItems) {
            // AQuery calls searchTextChanged by name on each text change, so its name and
            // signature must stay as they are.
            aq.id(R.id.edit_search_name).textChanged(this,"searchTextChanged");
            editText = aq.getEditText();
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    handled = false;
                    // Only the IME send action is consumed; other actions return false and keep
                    // their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                        // A keyword search without selected regions is not limited to nearby stores
                        if (!TextUtils.isEmpty(v.getText()) &&
                            query !=null && !query.hasSelectedRegions()){
                            query.setNearby(false);
                        }
                        // Non-empty text runs a search; empty text only refreshes the fragment's
                        // current results.
                        if (!TextUtils.isEmpty(v.getText())) {
                            doSearch();
                        } else {
                            StoreDiscoverFragment fragment = findStoreDiscoveryFragment();
                            fragment.refresh();
                        }

                        handled = true;

                        closeKeyboard();
                        v.clearFocus();

                    }
                    return handled;
                }
            });

            // Showing the keyboard resets handled. Hiding it without a send refreshes the
            // fragment, so dismissing the keyboard still updates the list.
            SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardShow(int height) {
                    handled = false;
                }

                @Override
                public void keyBoardHide(int height) {
                    if (!handled) {
                        StoreDiscoverFragment fragment = findStoreDiscoveryFragment();

                        fragment.refresh();
                    }
                }
            });

            initCuisineSelector();
        }
        // The location selector and go-to-top button are wired in both layouts.
        initLocationSelector();

        initGoToTopButton();
    }


    public void showGoToTopButton(boolean show) {
        if (show) {
            aq.id(R.id.btn_go_top).visible();
        } else {
            aq.id(R.id.btn_go_top).gone();
        }
    }

    private void initGoToTopButton() {
        aq.id(R.id.btn_go_top).clicked(this,"topClicked");
    }

    /**
     * Scrolls the list to the top and also expands the app bar, so the header is visible again.
     */
    public void topClicked(View view) {
        StoreDiscoverFragment fragment = findStoreDiscoveryFragment();
        if (fragment != null) {
            fragment.requestScrollTop();
        }
        AppBarLayout appBarLayout = (AppBarLayout)aq.id(R.id.appbar).getView();
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);
        }
    }

    /**
     * Replaces the keywords with the whole current text on each change. The three int parameters
     * match the TextWatcher callback shape that AQuery expects.
     */
    public void searchTextChanged(CharSequence text, int a, int b, int c) {
        // keep name up to date in query but don't search
        AQUtility.debug("changed",text);
        query.clearKeywords();
        query.addKeyword(text.toString());
    }

    private void initLocationSelector() {
        updateSelectedLocation();
        // Opens the location picker with the current nearby flag and region codes; the cast
        // assumes the query holds an ArrayList.
        aq.id(R.id.btn_location).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Query query = getQuery();
                LocationSelectActivity.startForResult(StoreDiscoverActivity.this,LOCATION_SELECTION_REQUEST_CODE,query.isNearby()
                        , (ArrayList<CharSequence>)query.getSelectedRegionCodes());
            }
        });
    }

    public void updateSelectedLocation() {
        Query query = getQuery();
        // A null region list counts as 0, which hides the badge.
        int count = query.getSelectedRegionCodes() == null? 0 : query.getSelectedRegionCodes().size();

        if (count == 0) {
            aq.id(R.id.location_count).gone();
        } else {
            aq.id(R.id.location_count).visible().text(String.valueOf(count));
        }
    }

    private void initCuisineSelector() {

        updateSelectedCuisine();
        aq.id(R.id.btn_cuisine).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Query query = getQuery();
                CuisineSelectActivity.startForResult(StoreDiscoverActivity.this,CUISINE_SELECTION_REQUEST_CODE,query.isAllCuisine(),
                        (ArrayList<CharSequence>)query.getSelectedCuisineCodes());
            }
        });
    }
    /**
     * With all cuisines selected, the default label shows and the count is hidden; otherwise the
     * badge shows the number of selected cuisine codes.
     */
    public void updateSelectedCuisine() {
        Query query = getQuery();
        if (query.isAllCuisine()) {
            aq.id(R.id.text_cuisine).text(getString(R.string.cuisine));
            aq.id(R.id.cuisine_count).gone();
        } else {

            aq.id(R.id.cuisine_count).visible().text(Integer.toString(query.getSelectedCuisineCodes().size()));

        }
    }

    /**
     * The location extra is applied again before each search, so a pinned location stays in force.
     * Nothing happens when the fragment is not found.
     */
    public void doSearch() {
        closeKeyboard();
        StoreDiscoverFragment fragment = findStoreDiscoveryFragment();
        if (fragment != null) {

            Location location= get(Location.class,"intent.location");
            if( location != null){
                query.setStoreLocation(location);
            }
            fragment.doSearch();
        }
    }
    private StoreDiscoverFragment findStoreDiscoveryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("brandList");

        if (fragment != null && fragment instanceof StoreDiscoverFragment) {
            return (StoreDiscoverFragment)fragment;
        } else {
            return null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The permission check comes before the location request; onRequestPermissionsResult calls
     * this method again after a grant.
     */
    private void updateLocation() {
        LocationManager locationManager = LocationManager.getInstance();
        locationPermissionHelper.checkPermission(this);

        locationManager.startRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {

            int result = locationPermissionHelper.handleRequestResult(this,grantResults);

            // Only a granted result repeats the location request.
            if (result == PermissionHelper.RESULT_GRANTED) {
                updateLocation();
            }
        }
    }

    /**
     * Replaces the query that the pickers, badges and searches read from then on.
     */
    @Override
    public void setQuery(Query query) {
        this.query  = query;
    }

    @Override
    public Query getQuery() {
        return query;
    }

    public Feature getFeature() {
        return feature;
    }

    public static void start(Context context) {
        start(context, Feature.none);
    }


    /**
     * CLEAR_TOP closes any activities above an existing instance in the task, and NEW_TASK allows
     * starting from a context that is not an Activity.
     */
    public static void start(Context context, Feature feature) {
        Intent intent = new Intent(context, StoreDiscoverActivity.class);
        intent.putExtra(INTENT_FEATURE, feature);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A caller that is a BrandGridActivity adds a "Brand" tag under the brand key, which hides
     * search and filtering on this screen.
     */
    public static void start(Context context, Query query) {
        Intent i = new Intent(context,StoreDiscoverActivity.class);
        if (context instanceof BrandGridActivity){
   
            i.putExtra(INTENT_PARENT, "Brand");
        }
        i.putExtra(INTENT_QUERY, query);
        context.startActivity(i);
    }


    /**
     * Feature.none makes init build a nearby query, which initView then switches to non-nearby for
     * the saved query.
     */
    public static void start(Context context, SavedQuery savedQuery) {
        Intent i = new Intent(context,StoreDiscoverActivity.class);
        i.putExtra(INTENT_FEATURE, Feature.none);
        i.putExtra(INTENT_SAVED_QUERY, savedQuery);
        context.startActivity(i);
    }

    /**
     * The passed query is kept, and init adds the feature to it.
     */
    public static void start(Context context, Query query, Feature feature) {
        Intent i = new Intent(context,StoreDiscoverActivity.class);
        i.putExtra(INTENT_QUERY, query);
        i.putExtra(INTENT_FEATURE, feature);
        context.startActivity(i);
    }
}
