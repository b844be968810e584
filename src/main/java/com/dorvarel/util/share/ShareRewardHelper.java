/*
 * Shares a reward offer as a gift. The request carries action "gift", the offer id, and a title
 * and body built with an empty link, so the server receives the no-URL text. Once the link
 * arrives, share builds both again with the link. A missing reward or brand gives empty names.
 */
package com.dorvarel.util.share;

import android.app.Activity;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Reward;

import java.util.HashMap;
import java.util.Map;

public class ShareRewardHelper extends ShareHelper {

	private Offer offer;
	
	public ShareRewardHelper(Activity activity, Offer offer) {
		super(activity);
		this.offer = offer;
	}

	@Override
	protected String getSharingLinkUrl() {
		return PrefUtility.getSecure() + "/api/v1/mx1/activity.json";
	}

	@Override
	protected Map<String, Object> getSharingParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "gift");
		// Passing "" makes getShareDescription choose the template without a URL.
		params.put("title", getShareTitle(""));
		params.put("desc", getShareDescription(""));
		params.put("offerId", offer.getId());
		return params;
	}

	@Override
	protected String getShareTitle(String link) {
		String rewardName = "";
		String brandName = "";
		
		Reward reward = offer.getReward();
		Brand brand = offer.getBrand();
		if (reward != null) {
			rewardName = reward.getName();
		}
		if (brand != null) {
			brandName = brand.getName();
		}
		
		// Only the reward name fills the title, and the link is not used.
		return activity.getString(R.string.send_gift_title2, rewardName);
	}

	@Override
	protected String getShareDescription(String link) {
		String rewardName = "";
		String brandName = "";
		
		Reward reward = offer.getReward();
		Brand brand = offer.getBrand();
		
		if (brand != null) {
			brandName = brand.getName();
		}
		
		if (reward != null) {
			rewardName = reward.getName();
		}
		
		AQUtility.debug("brandName", brandName);
		
		String body;
		// An empty string is passed in the slot just before the reward name in both templates.
		// With a link, the link comes first, for example (link, "", "Free Coffee").
		if (TextUtils.isEmpty(link)) {
			body = activity.getString(R.string.send_gift_body2_without_url, "", rewardName);
		} else {
			body = activity.getString(R.string.send_gift_body2, link, "", rewardName);
		}
		
		return body;
	}

}
