/*
 * Shares a store. The mx1 activity request carries action "store" with the store's id, name and
 * full address. The shared title is the store name. The body lists name, address and phone, with
 * the link second when there is one. A store without a location sends and shows an empty address
 * and phone.
 */
package com.dorvarel.util.share;

import android.app.Activity;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Location;
import com.dorvarel.data.Store;

import java.util.HashMap;
import java.util.Map;

public class ShareStoreHelper extends ShareHelper {
	private Store store;
	
	public ShareStoreHelper(Activity activity, Store store) {
		super(activity);
		this.store = store;
	}

	@Override
	protected Map<String, Object> getSharingParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "store");
		params.put("storeId", store.getId());
		params.put("title", store.getName());
		Location location = store.getLocation();
		// The full address is sent here, where the reservation and ticket helpers send the
		// location line.
		params.put("desc", location != null ? location.getFull() : "");
		return params;
	}

	@Override
	protected String getSharingLinkUrl() {
		return PrefUtility.getSecure() + "/api/v1/mx1/activity.json";
	}

	@Override
	protected String getShareTitle(String link) {
		return store.getName();
	}
	
	@Override
	protected String getShareDescription(String link) {
		String storeName = store.getName();
		String address = "";
		String phone = "";
		Location location = store.getLocation();
		if (location != null) {
			address = location.getFull();
			phone = location.getPhone();
		}
		
		String body;
		// An empty link picks the three-argument template. Otherwise there are four arguments,
		// with the link second.
		if (TextUtils.isEmpty(link)) {
			body = activity.getString(R.string.sharing_store_body_without_url, 
					storeName, address, phone);
		} else {
			body = activity.getString(R.string.sharing_store_body, 
					storeName, link, address, phone);
		}
		
		return body;
	}
}
