/*
 * Lists stores for a discovery search and decides when to search from location availability and a
 * saved query string. The arguments carry the saved query and a feature. init reads them, wires
 * the list, the enable-location button and swipe refresh, and may show the location warning.
 * onResume, the periodic refreshUI and the return from the settings screen each re-check location
 * and call doSearch. doSearch reads filters from the activity's shared Query, picks coordinates
 * and starts the request. searchCompleted then sets the description text, the empty-result panel
 * and the go-to-top button. The activity must implement IQueryActivity and be a
 * StoreDiscoverActivity.
 */
package com.dorvarel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.location.LocationManager;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Location;
import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.interfaces.IQueryActivity;

public class StoreDiscoverFragment extends AbstractBrandListFragment {

	private static final String KEY_QUERY = "key.query";
	private static final String KEY_FEATURE = "key.feature";
	/**
	 * Search text passed in the arguments. When non-empty it disables the menu, suppresses the
	 * header and is copied into the shared Query on each search.
	 */
	private String savedQuery;
	
	/**
	 * Incremented by every doSearch call. Once it is above zero, recheckGps stops triggering
	 * searches unless the location warning is showing.
	 */
	private int searchCount = 0;
	
	private static final int GPS_SETTINGS_REQUEST_CODE = 10004;
	
	/**
	 * Mirrors whether the location warning is visible. Only showNoGps writes it.
	 */
	private boolean showingNoGPS = false; 
	
	/**
	 * Last visibility sent to the activity's go-to-top button, so the scroll listener calls the
	 * activity only when the state changes.
	 */
	private boolean showingTopButton = true;
	

	public static StoreDiscoverFragment newInstance(String query, Feature feature) {
		StoreDiscoverFragment f = new StoreDiscoverFragment();

		Bundle b = new Bundle();

		b.putSerializable(KEY_QUERY, query);

		if (feature != null) {
			b.putSerializable(KEY_FEATURE, feature);
		}


		f.setArguments(b);

		return f;
	}

	public static StoreDiscoverFragment newInstance(String query) {
		// Feature.none is non-null, so it is stored in the arguments, and init treats it the same
		// as having no feature.
		return newInstance(query, Feature.none);
	}

	@Override
	protected int getUIRefreshInterval() {
		return 2000;
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_store_discover;
	}
	
	@Override
	protected int getMenu() {
		// With a saved query no menu is used, and 0 is returned instead of the parent's menu
		// resource.
		if (TextUtils.isEmpty(savedQuery)) {
			return super.getMenu();
		}
		
		return 0;
	}
	
	@Override
	protected Query getQuery() {
		return ((IQueryActivity) act).getQuery();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		recheckGps();
	}
	
	@Override
	protected void refreshUI() {
		recheckGps();
	}

	@Override
	protected void init(Bundle b) {

		// Both fields are set before super.init(b), so overrides that read them, such as getMenu,
		// already see the arguments if the parent calls them during init.
		feature = (Feature) b.getSerializable(KEY_FEATURE);
		savedQuery = (String) b.getSerializable(KEY_QUERY);

		super.init(b);

		initView();
		
		boolean hasFeature = feature != null && feature != Feature.none;

		// Only a plain discovery screen, with no saved query and no real feature, checks location
		// here. This only toggles the warning; the first search comes from recheckGps in onResume.
		if (savedQuery == null && !hasFeature) {
			checkGps();
		}
	}
	
	
	private boolean checkGps() {
		if (LocationManager.getInstance().isLocationAvailable()) {
			showNoGps(false);
			return true;
		}
		
		showNoGps(true);
		return false;
	}
	
    private void recheckGps() {
    	// Once results exist or a search has run, re-checking stops, so the periodic refreshUI
    	// does not repeat searches. While the warning is shown it keeps checking, for example
    	// until location is switched on elsewhere.
    	if (!showingNoGPS) {
    		if (getResultCount() > 0 || searchCount > 0) {
    			return;
    		}
    	}
    	
    	boolean locationAvailable = LocationManager.getInstance().isLocationAvailable();

    	if (!locationAvailable) {
    		// Without location nothing changes, and the warning, if shown, stays up.
    		return;
    	}
    	
    	// Location is available at this point, so checkGps hides the warning and returns true.
    	// With a saved query it is not called at all.
    	if (savedQuery != null || checkGps()) {
    		doSearch();
    	}
    }

	private void initView() {
		RecyclerView listView = (RecyclerView) aq.id(R.id.list_brands).getView();
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				int position;
				
				if (layoutManager instanceof LinearLayoutManager) {
					position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
				} else {
					position = 0;
				}
				
				boolean showButton = position > 0;
				
				if (showingTopButton != showButton) {
					showingTopButton = showButton;
					((StoreDiscoverActivity)act).showGoToTopButton(showButton);
				}
			}
		});
		// The handler is bound by method name, so enableGpsClicked must stay public and take a
		// single View.
		aq.id(R.id.btn_enable_gps).clicked(this, "enableGpsClicked");
		
		
		initSwipeRefresh();
	}
	
	public void enableGpsClicked(View v) {
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The result comes back through onActivityResult with this request code, which re-checks
		// location and searches.
		startActivityForResult(intent, GPS_SETTINGS_REQUEST_CODE);
	}
	
	
	@Override
	protected void showNoGps(boolean showing) {
		if (showing) {
			aq.id(R.id.ll_gps_warning).visible();
		} else {
			aq.id(R.id.ll_gps_warning).gone();
		}
		
		showingNoGPS = showing;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		AQUtility.debug("on result", data);
		
		switch(requestCode) {
		case GPS_SETTINGS_REQUEST_CODE: {
			// If location is still off, checkGps keeps the warning visible and no search runs.
			if (checkGps()) {
				doSearch();
			}
			
			break;
		}
		}
	}
	
	@Override
	protected void onPullRefresh() {
		Query query = getQuery();
		
		// Dropping the nearby flag before the parent refresh avoids a nearby search when there are
		// neither stored nor live coordinates.
		if (query != null && query.isNearby()) {
			
			// no known location and location unavailable, so turn off nearby
			android.location.Location lastLocation = LocationManager.getInstance().getLastLocation(false);
			if (lastLocation == null && !LocationManager.getInstance().isLocationAvailable()) {
				
				query.setNearby(false);
			}
		}
		
		super.onPullRefresh();
	}

	@Override
	public void refresh() {
		onPullRefresh();
	}
	



	@Override
	public void doSearch() {
		searchCount++;
		
		Query query = getQuery();
		
		int distance = -1;
		String cuisine = "";
		Location location = null;

		boolean isNearby = false;
		
		double longitude = 0, latitude = 0;
		
		LocationManager locationManager = LocationManager.getInstance();
		
		android.location.Location lastLocation = locationManager.getLastLocation(false);
		
		// Without a query, distance stays -1, the region codes stay empty and the coordinates come
		// from the last known location.
		if (query != null) {
			distance = query.getDistanceFilter().getMax();
			cuisine = query.getFormattedSelectedRegionCodes();
			location = query.getStoreLocation();
			isNearby = query.isStoreNearby();
			
			if (lastLocation == null) {
				query.setNearby(false);
			}
		}
		
		// The query's store location is used only when the query also marks the search as nearby.
		if (location != null && isNearby) {
			// nearby based on query
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		} else {
			// use last known location
			if (!locationManager.isLocationAvailable() || lastLocation == null) {
				locationManager.setDummy(true);
				longitude = 0;
				latitude = 0;
				
				distance = -1;
			} else {
				longitude = lastLocation.getLongitude();
				latitude = lastLocation.getLatitude();
			}
		}
		
		AQUtility.debug("savedQuery", savedQuery);
		
		// The saved query is written into the shared Query before the query text is read below.
		if (query != null && !TextUtils.isEmpty(savedQuery)) {
			query.setSavedQuery(savedQuery);
		}
		String q = getQueryText();
		if (q != null) {
			track("Searach", "Search shop by query", q, null);
		}
		
		AQUtility.debug("search with query", q);
		ajaxStores(q, cuisine, distance, longitude, latitude);
		
		showNoGps(false);
	}
	
	@Override
	protected void searchCompleted() {
		// The description hint shows only when there is neither a saved query nor any filter. The
		// query must be non-null on that path.
		Query query = getQuery();

		// show search
		if (TextUtils.isEmpty(savedQuery) && query.isEmpty()) {
			aq.id(R.id.text_search_desc).visible();
		} else {
			aq.id(R.id.text_search_desc).gone();
		}
		
		checkEmptyResults();
		
		// The results were replaced, so the go-to-top button is hidden and its flag is reset to
		// match.
		showingTopButton = false;
		((StoreDiscoverActivity)act).showGoToTopButton(false);
	}
	
	@Override
	protected String getHeader() {
		Query query = getQuery();

		// A saved query leaves the header null; otherwise the same fixed note is appended to every
		// title. With filters, a queuing or reservation screen whose only filter is its own
		// feature gets its own title, and any other filter gets the generic search title. With no
		// filters, the nearby title is used unless the location is the dummy one or nearby is off.
		if (TextUtils.isEmpty(savedQuery)) {
			if (!query.isEmpty()) {
				if (feature == Feature.queuing && query.isOnlyFeatureFiltered(Feature.queuing)) {
					return act.getString(R.string.result_queuing_stores) + "(因應個別情況，營業時間可能有變。)";
				}
				
				if (feature == Feature.reservation && query.isOnlyFeatureFiltered(Feature.reservation)) {
					return act.getString(R.string.result_reservation_stores) + "(因應個別情況，營業時間可能有變。)";
				}
				
				return act.getString(R.string.search_result) + "(因應個別情況，營業時間可能有變。)";
			}

			if (LocationManager.getInstance().isDummyLocation() || !query.isNearby()) {
				return act.getString(R.string.search_result) + "(因應個別情況，營業時間可能有變。)";
			}

			return act.getString(R.string.nearby_store) + "(因應個別情況，營業時間可能有變。)";
		}
		
		return null;
	}
	
	private void checkEmptyResults() {
		// The panel and its button listener are set only when the list is empty, and the listener
		// is registered again on every empty result.
		if (getResultCount() == 0) {
			aq.id(R.id.ll_no_result).visible();
		} else {
			aq.id(R.id.ll_no_result).gone();
			return;
		}
		
		aq.id(R.id.nearby_search).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets the query and every selector view, then re-adds the screen's own feature
				// filter: queuing adds "queuing" and reservation adds "booking".
				getQuery().clear();
				// custom filter should be cleared as well
				getQuery().getSpendingFilter().clear();
				
				((StoreDiscoverActivity)act).clearSearchBar();
				
				((StoreDiscoverActivity)act).updateSelectedLocation();
				((StoreDiscoverActivity)act).updateSelectedCuisine();
				
				if (feature != null) {
					switch(feature) {
					case queuing: {
						getQuery().addFeature("queuing");
						break;
					}
					
					case reservation: {
						getQuery().addFeature("booking");
						break;
					}
					}
				}
				
				// This path checks the GPS provider, not isLocationAvailable as recheckGps does.
				if (LocationManager.isGPSEnabled(act)) {
					doSearch();
				} else {
					showNoGps(true);
				}
			}
		});
	}
	
	@Override
	protected String getMapTitle() {
		return act.getString(R.string.map_title);
	}
	
	public void requestScrollTop() {
		RecyclerView recyclerView = (RecyclerView) aq.id(R.id.list_brands).getView();
		
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		
		if (layoutManager != null) {
			// Stopping an ongoing fling first keeps it from carrying the list away from the top.
			// The linear case pins item 0 at offset 0.
			recyclerView.stopScroll();

			if (layoutManager instanceof LinearLayoutManager) {
				((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(0, 0);
			} else {
				layoutManager.scrollToPosition(0);
			}
		}
	}

}
