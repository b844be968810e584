/*
 * Gets a shareable link from the server, then lets the user share it through a chooser dialog.
 * getLink posts the subclass's parameters to its locale-adjusted URL. ajaxLinkCb takes data.link
 * from the reply and passes it, or null, to the listener once, together with the request status.
 * share builds the title and body by giving the link to the subclass, so the text can differ with
 * and without a link. The listener field is shared, so a second getLink before the first reply
 * changes which listener is told.
 */
package com.dorvarel.util.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.ui.dialog.ChooserDialog;
import com.dorvarel.ui.dialog.share.ShareFacebook;

import java.util.Map;

import org.json.JSONObject;

public abstract class ShareHelper {

	public interface OnGetLinkListener {
		void onGetLink(ShareHelper shareHelper, String link, AjaxStatus status);
	}
	
	protected Activity activity;
	protected OnGetLinkListener listener;
	
	public ShareHelper(Activity activity) {
		this.activity = activity;
	}
	
	public void getLink(Context context, AccountHandle ah, OnGetLinkListener listener) {
		// A null progress dialog is passed on to cb.progress.
		getLink(context, ah, null, listener);
	}
	
	public void getLink(Context context, AccountHandle ah, ProgressDialog progress, OnGetLinkListener listener) {
		this.listener = listener;
		String url = URLRecords.addUrlLocale(getSharingLinkUrl());
		
		Map<String, Object> params = getSharingParameters();
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// Held strongly: callers keep no other reference to this helper. The callback is found by
		// the name "ajaxLinkCb", so renaming that method breaks delivery.
		cb.progress(progress).auth(ah).url(url).params(params).type(JSONObject.class).handler(this, "ajaxLinkCb");
		cb.async(context);
	}
	
	public void ajaxLinkCb(String url, JSONObject json, AjaxStatus status) {
		String link = null;
		if (json != null) {
			JSONObject data = json.optJSONObject("data");
			// A JSON null link is excluded first so that it reaches the listener as null, not as
			// text.
			if (data != null && data.isNull("link") == false) {
				link = data.optString("link", null);
			}
		}
		
		if (listener != null) {
			// Listeners get null both for a failed request and for a reply without data.link.
			// Status is passed so they can tell the two apart.
			listener.onGetLink(this, link, status);
			listener = null;
		}
	}
	
	protected abstract Map<String, Object> getSharingParameters();
	protected abstract String getSharingLinkUrl();
	
	protected String getDialogTitle() {
		return activity.getString(R.string.sharing_title);
	}
	
	protected abstract String getShareTitle(String link);
	protected abstract String getShareDescription(String link);
	
	public void share(String link) {
		share(link, null);
	}
	
	/**
	 * facebook may be null, as share(link) passes.
	 */
	public void share(String link, ShareFacebook facebook) {
		String title = getShareTitle(link);
		String description = getShareDescription(link);

		ChooserDialog.createChooserDialog(
				activity, getDialogTitle(), 
				title, description, link, facebook).show();
	}
}
