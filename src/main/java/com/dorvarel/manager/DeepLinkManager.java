/*
 * Consumes a deep-link action saved in preferences and dispatches it. checkAction reads and erases
 * the saved JSON, derives an action name and passes the link to handleLink. For an authenticated
 * account, handleLink picks a receive helper or the store screen from the link path. Outcomes
 * reach the OnCheckActionListener given to checkAction.
 */
package com.dorvarel.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.AuthHandle;
import com.dorvarel.BaseActivity;
import com.dorvarel.interfaces.DeepLinkHelper;
import com.dorvarel.util.StoreStartHelper;
import com.dorvarel.util.share.ReceiveGiftHelper;
import com.dorvarel.util.share.ReceiveHelper;
import com.dorvarel.util.share.ReceiveReservationHelper;
import com.dorvarel.util.share.ReceiveTicketHelper;

import org.json.JSONObject;

public class DeepLinkManager {
	private static final String SECURE = PrefUtility.getSecure();
	private static String KEY = "pref.linkaction";

	private BaseActivity act;

	private AuthHandle ah = new AuthHandle();

	private OnCheckActionListener listener;

	/**
	 * Receives one outcome: success with a helper (null for store links), failure with the request
	 * status, or no action.
	 */
	public interface OnCheckActionListener {
		void onActionSuccess(DeepLinkHelper helper);

		void onActionFailed(AjaxStatus status);

		void onNoAction();
	}
	
	public DeepLinkManager(BaseActivity act) {
		this.act = act;
	}

	public static void saveAction(JSONObject action) {
		PrefUtility.put(KEY, action);
	}

	private boolean isValidAction(String action) {
		if ("gift".equals(action) || "ticket".equals(action)
				|| "reservation".equals(action) || "store".equals(action)) {
			return true;
		}

		return false;
	}

	public String checkAction(OnCheckActionListener listener) {
		String action = null;
		boolean handled = false;
		try {
			this.listener = listener;

			JSONObject object = PrefUtility.getJSON(KEY);
			AQUtility.debug("checking action", object);
			// When nothing is saved, returns null without calling the listener.
			if (object == null) {
				return null;
			}

			// Erased before handling so that a link is acted on once, even if handling fails.
			PrefUtility.put(KEY, (JSONObject)null);

			String url = object.optString("url");
			if(url.equals("")){
				url= object.optString("+non_branch_link");
			}
			// For the custom scheme, the action is the text after '://' up to '?', so
			// 'ticket?id=5' becomes 'ticket'. Other links use the action field.
			if (url != null && url.startsWith("maximseatizen")) {
				action = url.split("maximseatizen://")[1];
				if (action.indexOf("?") >= 0) action = action.substring(0,action.indexOf("?"));	
			}else{
				action = object.optString("action");
			}
			AQUtility.debug("actionaction",action);
			AQUtility.debug("urlurl",url);
			// get dorvarel share link
			handled = handleLink(url);
		} catch (Exception e) {
			AQUtility.debug(e);
		}

		// An exception, an unauthenticated account or a store link without storeId leaves handled
		// false, so the listener gets onNoAction.
		if (!handled && listener != null) {
			listener.onNoAction();
		}
		return action;
	}

	private boolean handleLink(String link) {
		if (ah.authenticated()) {
			Uri uri = Uri.parse(link);
			String action=null;
			if(uri.toString().startsWith("maximseatizen")){
				// Splitting on the scheme plus ':/' keeps the leading slash, so a link ending in
				// '//ticket/share?id=5' gives '/ticket/share'.
				action =  link.split("maximseatizen:/")[1];
				if (action.indexOf("?") >= 0) action = action.substring(0,action.indexOf("?"));
			}else{
				action = uri.getPath();
			}
			AQUtility.debug("path", action);

			ReceiveHelper.OnReceiveListener l = new ReceiveHelper.OnReceiveListener() {

				@Override
				public void onFinish(ReceiveHelper helper) {
					if (listener != null) {
						listener.onActionSuccess(helper);
					}
				}

				@Override
				public void onFailure(AjaxStatus status) {
					if (listener != null) {
						listener.onActionFailed(status);
					}
				}
			};

			// Any path starting with /share takes the first branch, the ticket helper.
			boolean isShieldAppLink = action.startsWith("/share");

			if (action.startsWith("/ticket/share") || isShieldAppLink) {
				new ReceiveTicketHelper(ah).work(act,
						link, l);
				return true;
			} else if (action.startsWith("/reservation/share")
					|| isShieldAppLink) {
				new ReceiveReservationHelper(ah).work(
						act, link, l);
				return true;
			} else if (action.startsWith("/mx1/offer/gift") || isShieldAppLink) {
				new ReceiveGiftHelper(ah).work(act,
						link, l);
				return true;
			} else if (action.startsWith("/mx1/store") || isShieldAppLink) {

				return handleShareStore(uri);
			}else {
			    // Unknown paths report onNoAction here and return true, so checkAction does not
			    // report it again.
			    if (listener != null) {
				    listener.onNoAction();
			    }
			    return true;
			}
		}

		return false;
	}
	
	private boolean handleShareStore(Uri uri) {
		// storeId comes from the query string; if it is empty or missing, the method returns
		// false.
		String storeId = uri.getQueryParameter("storeId");
		if (TextUtils.isEmpty(storeId)) {
			AQUtility.debug("empty store Id!!!!");
			return false;
		}
		
		AQUtility.debug("storeId", storeId);
		
		StoreStartHelper helper = new StoreStartHelper(act, storeId);
		helper.startStoreActivity();

		if (listener != null) {
			listener.onActionSuccess(null);
		}
		
		return true;
	}

}
