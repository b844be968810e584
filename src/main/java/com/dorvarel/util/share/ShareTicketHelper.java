/*
 * Shares a queue ticket. getLink sends action "share" with the store name, the location line and
 * the ticket id to the queue activity path. The share title names the brand. The body gives store,
 * address, the ticket's creation date and time, and seat count. A missing member, store or
 * location gives empty strings in the body.
 */
package com.dorvarel.util.share;

import android.app.Activity;
import android.text.TextUtils;

import com.elvovia.util.PrefUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Store;
import com.dorvarel.data.Ticket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShareTicketHelper extends ShareHelper {
	
	private Store store;
	private Brand brand;
	private Ticket ticket;
	
	public ShareTicketHelper(Activity activity, Brand brand, Store store, Ticket ticket) {
		super(activity);
		this.brand = brand;
		this.store = store;
		this.ticket = ticket;
	}

	@Override
	protected String getSharingLinkUrl() {
		return PrefUtility.getSecure() + "/api/v1/queue/activity.json";
	}

	@Override
	protected Map<String, Object> getSharingParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "share");
		params.put("title", store.getName());
		Location location = store.getLocation();
		params.put("desc", location != null ? location.getLine() : "");
		params.put("ticketId", ticket.getId());
		return params;
	}

	@Override
	protected String getShareTitle(String link) {
		return activity.getString(R.string.sharing_ticket_title, brand.getName());
	}

	@Override
	protected String getShareDescription(String link) {
		Profile member = ticket.getMember();
		String customer = "";
		if (member != null) {
			customer = member.getName();
		}
		
		String storeName = "";
		String address = "";
		if (store != null) {
			storeName = store.getName();
			Location location = store.getLocation();
			address = location != null ? location.getFull() : "";
		}

		String body;
		// Date treats this value as epoch milliseconds. For example, 0 on a device set to UTC
		// formats as "01/01/1970" and "12:00 AM".
		long created = ticket.getCreate();
		// Locale.US keeps the digits and the AM/PM marker in English whatever the device language.
		// The device's default time zone still applies.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		SimpleDateFormat stf = new SimpleDateFormat("h:mm a", Locale.US);
		Date date = new Date(created);
		
		// A non-empty link picks the six-argument template with the link second. Otherwise the
		// five-argument template without a URL is used.
		if (!TextUtils.isEmpty(link)) {
			body = activity.getString(R.string.sharing_ticket_body, 
					storeName, link, address, sdf.format(date), stf.format(date), String.valueOf(ticket.getSeat()));
		} else {
			body = activity.getString(R.string.sharing_ticket_body_without_url, 
					storeName, address, sdf.format(date), stf.format(date), String.valueOf(ticket.getSeat()));
		}
		
		return body;
	}
}
