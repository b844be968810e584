/*
 * Lets the user edit a search Query and returns it. Distance and spending are single-choice range
 * options in two three-column grids, each bound to the matching range inside the query, and a list
 * of checkboxes toggles entries in the query's tag and feature sets. Every tap changes the query
 * object directly and redraws from it, and filterClicked sends that object back under
 * INTENT_QUERY. An optional Feature from the fragment launcher names one feature that a tap cannot
 * remove.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.PageAdapter;
import com.elvovia.location.LocationManager;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Filter;
import com.dorvarel.filter.Query;
import com.dorvarel.filter.RangeFilter;
import com.dorvarel.ui.DataRecyclerViewAdapter;
import com.dorvarel.util.AlertUtil;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends BaseActivity {

    public static final String INTENT_QUERY = "intent.query";

    private FilterAdapter adapter;

    private static final String INTENT_FEATURE = "intent.feature";

    private Query query;
    /**
     * Set only when started through the fragment overload; otherwise null, and every selected
     * feature can be toggled off.
     */
    private Feature feature;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.filter);

        // AQuery calls filterClicked here and itemClicked below by reflection from these names, so
        // their public signatures must not change.
        aq.id(R.id.btn_done).clicked(this, "filterClicked");

        query = (Query) getIntent().getSerializableExtra(INTENT_QUERY);

        feature = (Feature) getIntent().getSerializableExtra(INTENT_FEATURE);

        adapter = new FilterAdapter();

        // initFilter fills adapter, so it must run after the adapter is created.
        initFilter();

        aq.id(R.id.list).adapter(adapter).itemClicked(this, "itemClicked").getListView();
    }

    private void initFilter() {

        List<RangeFilter> distanceFilterList = new ArrayList<>();
        // Options are matched by exact range, not by distance, so the overlapping 0–3000 and
        // 0–10000 are separate choices; the bounds are scaled so that 3km is 3000.
        distanceFilterList.add(new RangeFilter("< 3km", 0, 3000, R.drawable.ic_filter_walk_off, R.drawable.ic_filter_walk_on));
        distanceFilterList.add(new RangeFilter("\u2264 10km", 0, 10000, R.drawable.ic_filter_bicycle_off, R.drawable.ic_filter_bicycle_on));
        distanceFilterList.add(new RangeFilter("> 10km", 10000, 100000, R.drawable.ic_filter_car_off, R.drawable.ic_filter_car_on));

        RangeFilterAdapter distanceFilter = new RangeFilterAdapter() {
            @Override
            public void onClick(View v) {
                // A distance choice needs location: with GPS enabled or a location available the
                // tap goes to the shared toggle, otherwise the dialog from
                // AlertUtil.createNoGPSDialog is shown and the query is left unchanged.
                LocationManager locationManager = LocationManager.getInstance();
                boolean available = LocationManager.isGPSEnabled(FilterActivity.this) || locationManager.isLocationAvailable();
                if (available) {
                    super.onClick(v);

                } else {
                    AQUtility.debug("location unavailable");
                    Dialog dialog = AlertUtil.createNoGPSDialog(FilterActivity.this);
                    FilterActivity.this.aq.show(dialog);
                }
            }

            @Override
            protected RangeFilter getQueryFilter() {
                return FilterActivity.this.query.getDistanceFilter();
            }
        };
        distanceFilter.setData(distanceFilterList);
        RecyclerView recyclerDistance = (RecyclerView) aq.id(R.id.recycler_distance).getView();
        recyclerDistance.setAdapter(distanceFilter);
        recyclerDistance.setLayoutManager(new GridLayoutManager(this, 3));

        List<RangeFilter> spendingFilterList = new ArrayList<>();
        spendingFilterList.add(new RangeFilter("\u2264$100", 0, 100, R.drawable.ic_spending_1_off, R.drawable.ic_spending_1_on));
        // The bounds are what the query stores, not the label, so the $101-400 option stores 100
        // to 400.
        spendingFilterList.add(new RangeFilter("$101-400", 100, 400, R.drawable.ic_spending_2_off, R.drawable.ic_spending_2_on));
        spendingFilterList.add(new RangeFilter("\u2265$401", 400, 100000, R.drawable.ic_spending_3_off, R.drawable.ic_spending_3_on));

        RangeFilterAdapter spendingFilter = new RangeFilterAdapter() {
            @Override
            protected RangeFilter getQueryFilter() {
                return FilterActivity.this.query.getSpendingFilter();
            }
        };
        spendingFilter.setData(spendingFilterList);
        RecyclerView recyclerSpending = (RecyclerView) aq.id(R.id.recycler_spending).getView();
        recyclerSpending.setAdapter(spendingFilter);
        recyclerSpending.setLayoutManager(new GridLayoutManager(this, 3));

        List<Filter<String>> filterList = new ArrayList<>();

        // Only this entry passes a field explicitly; itemClicked treats any field other than
        // feature as a tag.
        filterList.add(new Filter<String>(Filter.Field.tag, getString(R.string.filter_parking), "parking", R.drawable.ic_filter_car_park));
        filterList.add(new Filter<String>(getString(R.string.filter_queuing), "queuing", R.drawable.ic_filter_queuing));
        filterList.add(new Filter<String>(getString(R.string.filter_reservation), "booking", R.drawable.ic_filter_reservation));
        filterList.add(new Filter<String>(getString(R.string.filter_pre_order), "preorder", R.drawable.ic_filter_pre_order));

        adapter.set(filterList);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_filter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        Filter<String> filter = adapter.getItem(position);

        // Toggles the value in the query's feature or tag set, then redraws the list, whose
        // checkboxes read those same sets.
        if (filter.getField() == Filter.Field.feature) {
            String feature = filter.getValue();

            if (query.getFeatures().contains(feature)) {
                // A selected feature is removed unless it equals the feature given at launch,
                // which therefore stays checked; the local feature shadows the field, hence
                // this.feature.
                if (this.feature == null || !(this.feature.getString().equals(feature))) {
                    query.getFeatures().remove(feature);
                }

            } else {
                query.addFeature(feature);
            }

        } else {
            String tag = filter.getValue();

            if (query.getTags().contains(tag)) {
                query.getTags().remove(tag);

            } else {
                query.addTag(tag);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the query object every tap edited, unchanged if nothing was tapped.
     */
    public void filterClicked(View v) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_QUERY, query);

        setResult(RESULT_OK, intent);
        finish();
    }

    public static void startForResult(Activity activity, int requestCode, Query query) {
        Intent intent = new Intent(activity, FilterActivity.class);
        intent.putExtra(INTENT_QUERY, query);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Only this overload passes a Feature, which pins that feature against removal in itemClicked.
     */
    public static void startForResult(Fragment fragment, int requestCode, Feature feature, Query query) {
        Intent intent = new Intent(fragment.getActivity(), FilterActivity.class);
        intent.putExtra(INTENT_QUERY, query);
        intent.putExtra(INTENT_FEATURE, feature);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Shared toggle for one range group: each cell's tag holds its RangeFilter, and getQueryFilter
     * supplies the query range that the group edits in place.
     */
    private abstract class RangeFilterAdapter extends DataRecyclerViewAdapter<RangeFilter> implements View.OnClickListener {

        protected abstract RangeFilter getQueryFilter();

        @Override
        public void onClick(View v) {
            try {
                RangeFilter targetFilter = (RangeFilter) v.getTag();

                RangeFilter queryFilter = getQueryFilter();

                // Tapping the current option clears the range to -1 and -1; any other option
                // copies its bounds. Example: with 0–3000 set, tapping "≤ 10km" stores 0–10000,
                // while tapping "< 3km" clears it.
                if (queryFilter.isSameRange(targetFilter)) {
                    queryFilter.setMin(-1);
                    queryFilter.setMax(-1);

                } else {
                    queryFilter.setMin(targetFilter.getMin());
                    queryFilter.setMax(targetFilter.getMax());
                }

                // Redraws every cell so the selected icon moves to the new choice.
                notifyDataSetChanged();

            } catch (Exception e) {
                // Any exception while reading the tag or updating the query is logged, and the tap
                // has no further effect.
                AQUtility.debug(e);
            }
        }

        @Override
        protected void initView(View v, int viewType) {
            // One listener serves every cell of this adapter, telling them apart by the tag set in
            // drawView.
            v.setOnClickListener(this);
        }

        @Override
        protected void drawView(View v, int position) {
            FilterActivity.this.aq2.recycle(v);

            RangeFilter filter = get(position);

            // onClick reads this tag back, so it is set again on every draw of a recycled cell.
            FilterActivity.this.aq2.tag(filter);

            int drawableId;

            RangeFilter queryFilter = getQueryFilter();

            // Only the option whose range equals the query's range gets the selected icon.
            if (queryFilter.isSameRange(filter)) {
                drawableId = filter.getSelectedDrawableId();

            } else {
                drawableId = filter.getDrawableId();
            }

            FilterActivity.this.aq2.id(R.id.iv_filter).image(drawableId);
            FilterActivity.this.aq2.id(R.id.tv_filter).text(filter.getName());
        }

        @Override
        protected int getItemLayout() {
            return R.layout.include_button_style;
        }
    }

    /**
     * Draws the tag and feature checklist; a row whose field is neither feature nor tag stays
     * unchecked.
     */
    private class FilterAdapter extends PageAdapter<Filter<String>> {
        @SuppressWarnings("unchecked")
        @Override
        protected View render(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = FilterActivity.this.aq.inflate(convertView, R.layout.list_item_filter, parent);
            }

            Filter<String> filter = getItem(position);
            FilterActivity.this.aq2.recycle(convertView);

            FilterActivity.this.aq2.id(R.id.tv_filter).text(filter.getName());

            boolean checked = false;

            if (filter.getField() == Filter.Field.feature) {
                 checked = query.getFeatures().contains(filter.getValue());

            } else if(filter.getField() == Filter.Field.tag) {
                checked = query.getTags().contains(filter.getValue());
            }

            FilterActivity.this.aq2.id(R.id.checkbox_filter).checked(checked);

            return convertView;
        }
    }

}
