/*
 * Shares a reservation. getLink sends action "share" with the store name, the location line and
 * the reservation id to the reserve activity path. The share title names the brand. The body lists
 * store, full address, date, time and seat count. date and time are strings used exactly as given
 * to the constructor.
 */
package com.dorvarel.util.share;

import android.app.Activity;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.Store;

import java.util.HashMap;
import java.util.Map;

public class ShareReservationHelper extends ShareHelper {
	
	private Store store;
	private Brand brand;
	private Reservation reservation;
	private String date;
	private String time;
	
	public ShareReservationHelper(Activity activity, Brand brand, Store store, Reservation reservation, String date, String time) {
		super(activity);
		this.brand = brand;
		this.store = store;
		this.reservation = reservation;
		this.date = date;
		this.time = time;
	}

	@Override
	protected String getSharingLinkUrl() {
		return PrefUtility.getSecure() + "/api/v1/reserve/activity.json";
	}

	@Override
	protected Map<String, Object> getSharingParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "share");
		// store and reservation must be non-null here. Only the location may be missing, and then
		// an empty desc is sent.
		params.put("title", store.getName());
		Location location = store.getLocation();
		params.put("desc", location != null ? location.getLine() : "");
		params.put("reservationId", reservation.getId());
		return params;
	}

	@Override
	protected String getShareTitle(String link) {
		return activity.getString(R.string.sharing_reservation_title, brand.getName());
	}

	@Override
	protected String getShareDescription(String link) {
		String customer = reservation.getCustomer().replace(",", " ");
		
		String storeName = "";
		String address = "";
		// A null store leaves both name and address empty in the body.
		if (store != null) {
			storeName = store.getName();
			Location location = store.getLocation();
			address = location != null ? location.getFull() : "";
		}

		String body;
		// An empty or null link, as after a failed getLink, picks the template without a URL,
		// which takes five arguments. With a link, the template takes six, with the link second.
		if (TextUtils.isEmpty(link)) {
			body = activity.getString(R.string.sharing_reservation_body_without_url,
					storeName, address, date, time, String.valueOf(reservation.getSeat()));
		} else {
			body = activity.getString(R.string.sharing_reservation_body,
					storeName, link, address, date, time, String.valueOf(reservation.getSeat()));
		}
		
		return body;
	}
}
