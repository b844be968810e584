/*
 * Fetches one store by its id and then opens one of three screens with it: store detail, booking
 * or queue, chosen by the entry point. Each request shows the activity's progress dialog and names
 * its callback by string, so the callbacks must stay public with their parameters. A null response
 * shows an error alert, while a response with no "data" or one that can't be turned into a Store
 * opens nothing.
 */
package com.dorvarel.util;

import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.BookingActivity;
import com.dorvarel.activity.QueueActivity;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;

import org.json.JSONObject;

public class StoreStartHelper {

	private BaseActivity act;
	private String storeId;

	public StoreStartHelper(BaseActivity base,String id) {
		act = base;
		storeId = id;
	}

	public void startStoreActivity() {
		ajaxStore();
	}

	public void startStoreActivity(String title) {
		ajaxOther(title);
	}

	private void ajaxStore() {
		AQUtility.debug("startStoreActivity ajaxStore");
		// The store id goes straight into the path, and URLRecords then adds the locale.
		String url = PrefUtility.getSecure()
				+ "/api/v1/store/store/" + storeId + ".json";
		
		url = URLRecords.addUrlLocale(url);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.progress(act.getProgressDialog()).url(url).type(JSONObject.class)
				.handler(this, "ajaxStoreCb");

		cb.async(act);
	}

	public void ajaxStoreCb(String url, JSONObject jo,
			AjaxStatus status) {

		AQUtility.debug("ajaxStoreCb", jo);

		if (jo != null) {
			JSONObject data = jo.optJSONObject("data");
			Store store = null;
			if (data != null) {
				store = Data.transform(Store.class, data);
			}

			if (store != null) {
				// The brand id is taken from the store and passed with it, so the store must have
				// a brand.
				long id = store.getBrand().getId();
				StoreDetailActivity.start(act, id, store);
			}

		} else {
			AlertUtil.showAlertError(act, status);
		}
	}

	private void ajaxOther(String title) {
		AQUtility.debug("startStoreActivity ajaxStore");
		String url = PrefUtility.getSecure()
				+ "/api/v1/store/store/" + storeId + ".json";
		url = URLRecords.addUrlLocale(url);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// Exact, case-sensitive match: "Reservation" opens booking and "Queue" opens the queue
		// screen; title must not be null.
		if (title.equals("Reservation")) {
			cb.progress(act.getProgressDialog()).url(url)
					.type(JSONObject.class)
					.handler(this, "ajaxReservationCb");
		} else if (title.equals("Queue")) {
			cb.progress(act.getProgressDialog()).url(url)
					.type(JSONObject.class)
					.handler(this, "ajaxQueueCb");
		}
		cb.async(act);
	}

	/**
	 * Same parsing as ajaxStoreCb, but passes the store's brand to the booking screen.
	 */
	public void ajaxReservationCb(String url, JSONObject jo,
			AjaxStatus status) {

		AQUtility.debug("ajaxStoreCb", jo);

		if (jo != null) {
			JSONObject data = jo.optJSONObject("data");
			Store store = null;
			if (data != null) {
				store = Data.transform(Store.class, data);
			}

			if (store != null) {
				Brand brand = store.getBrand();
				BookingActivity.start(act, brand, store);
			}

		} else {
			AlertUtil.showAlertError(act, status);
		}
	}
	
	/**
	 * Same parsing again, opening the queue screen with the store's brand.
	 */
	public void ajaxQueueCb(String url, JSONObject jo,
			AjaxStatus status) {

		AQUtility.debug("ajaxStoreCb", jo);

		if (jo != null) {
			JSONObject data = jo.optJSONObject("data");
			Store store = null;
			if (data != null) {
				store = Data.transform(Store.class, data);
			}

			if (store != null) {
				Brand brand = store.getBrand();
				QueueActivity.start(act, brand, store);
			}

		} else {
			AlertUtil.showAlertError(act, status);
		}
	}

}
