/*
 * Shows the stores of a single Brand passed in the intent by placing a StoreListFragment in the
 * frame. The feature and GPS coordinates from the intent are handed to that fragment. Its Query
 * holds only the feature and is exposed through getQuery, while setQuery ignores its argument. The
 * toolbar shows the brand name with its store count, such as "Name(12)", or just the name when a
 * feature is given.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.data.Brand;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.fragment.StoreListFragment;
import com.dorvarel.interfaces.IQueryActivity;

import com.dorvarel.android.R;

public class StoreListActivity extends BaseActivity implements IQueryActivity {

    private static final String INTENT_BRAND = "intent.brand";
    private static final String INTENT_NEARBY = "intent.nearby";

    private static final String INTENT_FEATURE = "intent.feature";

    private boolean nearby;
    private Brand brand;
    private Query query;
    private Feature feature;
    private double latitude;
    private double longitude;
    private static final String INTENT_LATITUDE = "intent.latitude";
    private static final String INTENT_LONGITUDE = "intent.longitude";

    @Override
    protected int getLayout() {
        return R.layout.activity_brand_menu;
    }

    @Override
    protected void init(Bundle savedInstanceState) {


        nearby = getBoolean(INTENT_NEARBY, true);

        Intent  intent = this.getIntent();
        // The brand extra is required: the title is built from it directly.
        brand = (Brand) intent.getSerializableExtra(INTENT_BRAND);

        // Missing coordinates default to 0, which the branch below treats as no coordinates.
        latitude = intent.getDoubleExtra(INTENT_LATITUDE, 0f);
        longitude = intent.getDoubleExtra(INTENT_LONGITUDE, 0f);

        query = new Query();
        feature = (Feature)intent.getSerializableExtra(INTENT_FEATURE);
        String s = brand.getName() + "(" + brand.getStoreCount() + ")";
        if(feature != null){
            query.addFeature(feature);
            s = brand.getName();
        }
        initAppBar(R.id.toolbar, s);
        StoreListFragment storeList;

        // Only latitude is checked, and exactly 0 selects the fragment without coordinates. A
        // start overload that takes no coordinates always ends up here.
        if(latitude == 0) {
            storeList = StoreListFragment.newInstance(brand, feature);
        }else {
            AQUtility.debug("passing gps to fragment", latitude + ":" + longitude);
            storeList = StoreListFragment.newInstance(brand,feature,latitude,longitude);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.frame,storeList).commit();

    }

    /**
     * Ignores the argument, so the query built in init stays in place.
     */
    @Override
    public void setQuery(Query query) {}

    @Override
    public Query getQuery() {
        return query;
    }

    private void initView() {

        initAppBar(R.id.toolbar, R.string.other_stores);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:

                onBackPressed();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes a null feature, so the title includes the store count.
     */
    public static void start(Context context, Brand brand, boolean nearby) {
        start(context, brand, null, nearby);
    }

    public static void start(Context context, Brand brand, Feature feature, boolean nearby) {
        Intent i = new Intent(context, StoreListActivity.class);
        i.putExtra(INTENT_BRAND, brand);
        i.putExtra(INTENT_NEARBY, nearby);
        i.putExtra(INTENT_FEATURE,feature);
        context.startActivity(i);
    }

    /**
     * These overloads store no nearby flag, so init reads the default of true.
     */
    public static void start(Context context, Brand brand, double latitude, double longitude) {
        start(context, brand, null, latitude, longitude);
    }


    public static void start(Context context, Brand brand,Feature feature, double latitude, double longitude) {
        Intent i = new Intent(context, StoreListActivity.class);
        i.putExtra(INTENT_BRAND, brand);
        i.putExtra(INTENT_LATITUDE, latitude);
        i.putExtra(INTENT_LONGITUDE, longitude);
        i.putExtra(INTENT_FEATURE,feature);

        context.startActivity(i);
    }
}
