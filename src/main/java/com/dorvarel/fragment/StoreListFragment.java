/*
 * Shows every store of one brand, fetched from the brand endpoint using either the given
 * coordinates or the device's. The arguments carry the brand, a feature and optional coordinates.
 * init reads them, sets up swipe refresh and starts the fetch, and each pull refresh fetches
 * again. The callback replaces the brand with the parsed response and keeps only preorder stores
 * when the activity's shared Query asks for that feature. It then hands the brand to the list as
 * its only, expanded entry. doSearch only logs, so parent-triggered searches do not reload this
 * list.
 */
package com.dorvarel.fragment;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.location.LocationManager;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.interfaces.IQueryActivity;
import com.dorvarel.util.AlertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreListFragment extends AbstractBrandListFragment {

	private static final String KEY_BRAND = "key.brand";
	private static final String KEY_FEATURE = "key.feature";
	
	private static final String KEY_LATITUDE = "key.latitude";
	private static final String KEY_LONGITUDE = "key.longitude";
	
	private static final String KEY_SHOW_ALL = "key.show.all";
	
	private Brand brand;
	
	private Feature feature;
	
	private boolean showAll;
	
	private Store selectedStore;

	private double latitude;
	
	private double longitude;
	
	public static StoreListFragment newInstance(Brand brand, Feature feature) {
		// Without coordinates the keys are absent, init reads 0 for both, and ajaxAllStores falls
		// back to the device location.
		StoreListFragment f = new StoreListFragment();

		Bundle b = new Bundle();
		
		b.putSerializable(KEY_BRAND, brand);
		b.putSerializable(KEY_FEATURE, feature);
		
		f.setArguments(b);

		return f;
	}
	
	public static StoreListFragment newInstance(Brand brand, Feature feature, double latitude, double longitude) {
		StoreListFragment f = new StoreListFragment();

		Bundle b = new Bundle();
		
		b.putSerializable(KEY_BRAND, brand);
		b.putSerializable(KEY_FEATURE, feature);
		b.putDouble(KEY_LATITUDE, latitude);
		b.putDouble(KEY_LONGITUDE, longitude);
		
		f.setArguments(b);

		return f;
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_store_list;
	}
	
	@Override
	protected int getMenu() {
		return R.menu.store_list_menu;
	}
	
	@Override
	protected boolean shouldInitiallyExpandBrand() {
		return true;
	}
	
	@Override
	protected Query getQuery() {
		return ((IQueryActivity) act).getQuery();
	}
	
	@Override
	protected boolean shouldShowMoreInChild() {
		return false;
	}
	
	@Override
	protected void init(Bundle b) {
		super.init(b);
		
		brand = (Brand) b.getSerializable(KEY_BRAND);
		feature = (Feature) b.getSerializable(KEY_FEATURE);

		latitude = b.getDouble(KEY_LATITUDE, 0);
		longitude = b.getDouble(KEY_LONGITUDE, 0);
		
		initSwipeRefresh();

		
		// No factory puts this key, so it reads false.
		showAll = b.getBoolean(KEY_SHOW_ALL);
		
		// The brand from the arguments must be non-null, since its id builds the request URL.
		ajaxAllStores(brand);
		
	}
	
	@Override
	protected void initSwipeRefresh() {
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		
		refreshLayout.setColorSchemeResources(R.color.app_primary_color);
		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				ajaxAllStores(brand);
				// The spinner is stopped at once, and ajaxAllStoresCb stops it again when the
				// response arrives.
				refreshLayout.setRefreshing(false);
			}
		});
	}
	
	private void initView(Brand brand) {
		if (brand == null) {
			return;
		}

		// The single brand entry is set expanded with a show count of 1000 before filtering and
		// handing it to the parent list.
		int maxValue = 1000;
		
		// show stores
		brand.setShowStoreCount(maxValue);
		brand.setExpand(true);
		
		filterBrand(brand);
		
		super.setBrands(Arrays.asList(brand));
	}
	
	private void ajaxAllStores(Brand brand) {
		
		double longitude = this.longitude;
		double latitude = this.latitude;
		
		// A zero in either coordinate counts as missing. The last known location is then used if
		// location is available; otherwise 0, 0 are sent.
		if (longitude == 0 || latitude == 0) {
			LocationManager lm = LocationManager.getInstance();
			
			if (lm.isLocationAvailable()) {
				android.location.Location location = lm.getLastLocation();
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
		}
		

		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/brand/" + brand.getId() + ".json");
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		
		// The callback is found by name, so ajaxAllStoresCb must stay public with the (String,
		// JSONObject, AjaxStatus) signature.
		aq.progress(act.getProgressDialog()).get(url, params, JSONObject.class, this, "ajaxAllStoresCb");
	}
	
	public void ajaxAllStoresCb(String url, JSONObject json, AjaxStatus status) {
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		
		AQUtility.debug(json);
		// This local hides the field for the rest of the method.
		AGQuery aq = this.aq.id(R.id.list_brands);
		aq.visible();
		
		
		// A null body shows an error and leaves the current list. A body that does not parse to a
		// brand is ignored without any message.
		if (json != null) {
			JSONObject data = json.optJSONObject("data");
			
			// The brand field is replaced only when the response parses to a brand.
			Brand parsed = Data.transform(Brand.class, data);
			
			if (parsed != null) {
				brand = parsed;
				handleBrand(brand);
				
				AQUtility.debug("brand fetch ok!", brand.getName());
			}
		} else {
			AlertUtil.showAlertError(act, status);
			return;
		}
	}
	
	private void handleBrand(Brand brand) {
		// Filtering runs here and again inside initView. The second pass keeps the same stores,
		// since every remaining store already has the feature.
		filterBrand(brand);
		
		initView(brand);
	}

	private void filterBrand(Brand brand) {
		if (brand == null) {
			return;
		}
		
		Query query = getQuery();
		
		if (query == null || query.getFeatures() == null) {
			return;
		}
		
		// Only a "preorder" entry in the shared Query's features triggers filtering; otherwise the
		// store list stays as fetched.
		if (!query.getFeatures().contains("preorder")) {
			return;
		}
		
		List<Store> stores = new ArrayList<Store>();
		
		for (Store store : brand.getStores()) {
			if (store.hasFeature("preorder")) {
				stores.add(store);
			}
		}
		
		// The brand object itself is changed, so the brand field also holds the filtered list.
		brand.setStores(stores);
	}
	
	@Override
	protected boolean getShowDistance() {
		// Distances are shown only when the feature is preorder.
		return feature != null && feature == Feature.preOrder;
	}
	
	@Override
	protected void doSearch() {
		AQUtility.debug("do search");
	}

	@Override
	protected String getMapTitle() {
		String title = null;
		
		if (brand != null) {
			Query query = getQuery();
			
			boolean haveQueryFilter = query != null && query.getFeatures() != null;
			
			// Preorder gets a fixed title. A query with a non-null feature list adds the store
			// count, for example "Name(12)". Without a brand the title is null.
			if (feature != null && feature == Feature.preOrder) {
				title = act.getString(R.string.choose_store);
			} else if (haveQueryFilter) {
				long total = brand.getStoreCount();
				
				title = brand.getName() + "(" + total + ")";
			} else {
				title = brand.getName();
			}
		}
		
		return title;
	}
	
	
}
