/*
 * Looks up cuisine style filters in the startup data held by StartupManager and wraps them as
 * CuisineOption entries. It also sends analytics events through the application's Google Analytics
 * tracker.
 */
package com.dorvarel.util;

import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;
import com.dorvarel.data.CuisineOption;
import com.dorvarel.data.Filter;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataHelper {

	
	public static Filter getStylesFromStartupData(String title){
		Map<String, Filter> map = StartupManager.getDefault().getStyles();
		if (map != null && map.size() > 0) {
			List<Filter> itemList = new ArrayList<Filter>(map.values());
			for (int i = 0; i < itemList.size(); i++) {
				Filter tmp = itemList.get(i);
				// A linear scan with a case-insensitive comparison of each filter's value. The
				// first match in the map's value order is returned, and null is returned when
				// nothing matches or the map is null or empty.
				if(tmp.getValue().equalsIgnoreCase(title)){
					return tmp;
				}

			}
		}
	   return null;
		
	}
	
	public static CuisineOption getCusinesOptionByString(String title, boolean containReward){
		// Returns null when no style matches the title, so callers must check before use.
		Filter  cusineFilter= getStylesFromStartupData(title);
		if(cusineFilter!=null){
			CuisineOption cusinesOption = new CuisineOption();
			cusinesOption.cuisine = cusineFilter;
			cusinesOption.containReward = containReward;
			return cusinesOption;
		}
		return null;
		
	}
	
	/**
	 * Returns an empty list, never null, when there is no startup style data.
	 */
	public static List<CuisineOption> getCusinesOptionsFullList(){
		List<CuisineOption> cuisineOptions = new ArrayList<CuisineOption>(); 
		
		Map<String, Filter> map= StartupManager.getDefault().getStyles();
		if (map != null && map.size() > 0) {
			List<Filter> itemList = new ArrayList<Filter>(map.values());
			for (int i = 0; i < itemList.size(); i++) {
				Filter mcuisine =   itemList.get(i);
				// Every option in the full list starts with containReward set to false.
				CuisineOption cOption =  new CuisineOption(mcuisine, false);
				cuisineOptions.add(cOption);
				
			}
		}
		
		return cuisineOptions;
		
	}
	
	/**
	 * @param category
	 *            The category of the event
	 * @param action
	 *            The action of the event
	 */
	public static void trackGA(String category, String action, String label, Long value) {
		try {
			AQUtility.debug("tracking event", category + " :: " + action + " :: " + label + " :: " + value);
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
			// The label is added only when non-empty and the value only when non-null, so both are
			// optional.
			if (!TextUtils.isEmpty(label)) {
				builder.setLabel(label);
			}
			if (value != null) {
				builder.setValue(value);
			}
			MainApplication.mTracker.send(builder.build());
		} catch (Exception e) {
            AQUtility.report(e);
		}
	}
}
