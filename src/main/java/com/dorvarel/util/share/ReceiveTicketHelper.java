/*
 * Resolves a shared queue ticket. The key goes with action "shared" to the queue activity path,
 * the reply's "ticket" object becomes a Ticket, and receivedAction opens the ticket screen for it.
 */
package com.dorvarel.util.share;

import android.content.Context;

import com.elvovia.base.data.Data;
import com.dorvarel.AuthHandle;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.TicketActivity;
import com.dorvarel.data.Ticket;

import java.util.Map;

import org.json.JSONObject;

public class ReceiveTicketHelper extends ReceiveHelper {

	private Ticket ticket;
	
	public ReceiveTicketHelper(AuthHandle ah) {
		super(ah);
	}

	@Override
	protected void transform(JSONObject json) {
		JSONObject ticket = json.optJSONObject("ticket");
		// A reply without "ticket" still reaches onFinish. It leaves the field unchanged, and
		// receivedAction then does nothing if no ticket was ever parsed.
		if (ticket != null) {
			this.ticket = Data.transform(Ticket.class, ticket);
		}
	}

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("action", "shared");
		params.put("key", key);
	}

	@Override
	public void receivedAction(final Context context) {
		if (ticket != null) {
			boolean isInApp = context instanceof NavDrawerActivity;
			TicketActivity.start(context, ticket, true);
		}
	}

	public Ticket getTicket() {
		return ticket;
	}

	@Override
	protected String getReceiveUrlPath() {
		return "/api/v1/queue/activity.json";
	}
}
