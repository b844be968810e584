/*
 * Fetches one brand's JSON from the API and opens StoreListActivity for it. startBrandActivity
 * issues an async request that uses the activity's progress dialog. ajaxBrandCb, invoked by name,
 * parses the "data" object into a Brand and starts the store list in queuing or pre-order mode.
 * When no JSON arrives it shows an error alert instead.
 */
package com.dorvarel.util;

import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.StoreListActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.filter.Feature;

import org.json.JSONObject;

public class BrandStartHelper {
	private BaseActivity activity;
	private String brandId;
	/**
	 * Selects the mode: "brand" for queuing, "preorder" for pre-order. Any other value, including
	 * null from the two-argument constructor, opens nothing after a successful load.
	 */
	private String isCheck;

	public BrandStartHelper(BaseActivity activity, String brandId) {
		super();
		this.activity = activity;
		this.brandId = brandId;
	}

	public BrandStartHelper(BaseActivity activity, String brandId,String isCheck) {
		super();
		this.activity = activity;
		this.brandId = brandId;
		this.isCheck = isCheck;
	}
	
	
	public void startBrandActivity()
	{
		ajaxBrand();
	}
	
	

	private void ajaxBrand() {
		AQUtility.debug("startBrandActivity ajaxBrand");
		// For brandId "42" this gives the secure base plus "/api/v1/mx1/brand/42.json", before
		// URLRecords adds the locale.
		String url = PrefUtility.getSecure() + "/api/v1/mx1/brand/" + brandId + ".json";
		url = URLRecords.addUrlLocale(url);
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<>();
		cb.progress(activity.getProgressDialog())
		  .url(url)
		  .type(JSONObject.class)
		  .handler(BrandStartHelper.this, "ajaxBrandCb");
		cb.async(activity);
	}
	
	public void ajaxBrandCb(String url, JSONObject json, AjaxStatus status) {
		AQUtility.debug("ajaxBrandCb", json);
		if (json != null) {
			Brand brand = null;
			
			JSONObject dataJson = json.optJSONObject("data");
			if (dataJson != null) {
				// Without a "data" object the brand stays null and is still passed to
				// StoreListActivity.start.
				brand = Data.transform(Brand.class, dataJson);
			}
			if("brand".equals(isCheck)){
				StoreListActivity.start(activity, brand,Feature.queuing,true);
			}else if("preorder".equals(isCheck)){
				StoreListActivity.start(activity, brand,Feature.preOrder,true);
			}
		} else {
			AlertUtil.showAlertError(activity, status);
		}
	}

}
