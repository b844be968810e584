/*
 * Requests a referral link from the mx1 activity path, sending only action "referral". Null title
 * and description are handed to the chooser dialog.
 */
package com.dorvarel.util.share;

import android.app.Activity;

import com.elvovia.util.PrefUtility;

import java.util.HashMap;
import java.util.Map;

public class ShareInviteFriendsHelper extends ShareHelper {

	public ShareInviteFriendsHelper(Activity activity) {
		super(activity);
	}

	@Override
	protected String getSharingLinkUrl() {
		return PrefUtility.getSecure() + "/api/v1/mx1/activity.json";
	}

	@Override
	protected Map<String, Object> getSharingParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "referral");
		return params;
	}

	@Override
	protected String getShareTitle(String link) {
		return null;
	}

	@Override
	protected String getShareDescription(String link) {
		return null;
	}

}
