/*
 * Resolves a received gift. The base class sends the link's key with action "gifted" to the mx1
 * activity path. transform then takes a sender display name and an Offer from the JSON reply.
 * receivedAction uses them to open the rewards list and then the won-rewards screen. The sender
 * name falls back from nickname to name to "first last". Only the offer decides whether
 * receivedAction does anything.
 */
package com.dorvarel.util.share;

import android.content.Context;
import android.text.TextUtils;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;
import com.dorvarel.AuthHandle;
import com.dorvarel.activity.MIRewardsWonActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReceiveGiftHelper extends ReceiveHelper {

	private String sender;
	private Offer offer;
	
	public ReceiveGiftHelper(AuthHandle ah) {
		super(ah);
		sender = null;
	}
	
	@Override
	protected void transform(JSONObject json) {
		// Reset so that a reused helper does not show the previous reply's sender. The offer field
		// is not reset, so an earlier offer survives a reply that has none.
		sender = null;
		// handle json of profile transform
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			try {
				JSONObject sender = data.optJSONObject("sender");
				if (sender != null) {
					Profile profile = Data.transform(Profile.class, sender);
					if (profile != null) {
						this.sender = profile.getNickname();
						if (TextUtils.isEmpty(this.sender)) {
							this.sender = profile.getName();
						}
						if (TextUtils.isEmpty(this.sender)) {
							String firstName = profile.getFirstName();
							String lastName = profile.getLastName();
							// Both parts are required. For example, first name "Ana" with no last
							// name leaves sender at its empty or null value from the checks above.
							if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
								this.sender = firstName + " " + lastName;
							}
						}
						
					}
				}
			} catch (Exception e) {
				// A failure while reading the sender only loses the name. Offer parsing below
				// still runs.
				AQUtility.debug(e);
			}
		}
		
		// handle offer
		JSONObject offerJson = json.optJSONObject("offer");
		if (offerJson != null) {
			// Data.transform's result is stored as is, so receivedAction acts only when it
			// returned an object.
			offer = Data.transform(Offer.class, offerJson);
		}
	}

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("action", "gifted");
		// key was set by work() and checked non-empty before the request was made.
		params.put("key", key);
	}

	@Override
	public void receivedAction(final Context context) {
		if (offer != null) {
			NavDrawerActivity.start(context, NavDrawerActivity.Page.MY_REWARDS_LIST_VIEW,
					NavDrawerActivity.IntentAction.REWARED_LATEST);
			
			List<Offer> offers = new ArrayList<Offer>();
			offers.add(offer);
			// sender may be null or empty here if the reply held no usable name.
			MIRewardsWonActivity.start(context, sender, offers);
			return;
		}
	}

	public Offer getOffer() {
		return offer;
	}

	@Override
	protected String getReceiveUrlPath() {
		return "/api/v1/mx1/activity.json";
	}
}
