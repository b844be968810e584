/*
 * Resolves a shared reservation. The key goes with action "shared" to the reserve activity path,
 * the reply's "reservation" object becomes a Reservation, and receivedAction opens the detail
 * screen for it.
 */
package com.dorvarel.util.share;

import android.content.Context;

import com.elvovia.base.data.Data;
import com.dorvarel.AuthHandle;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ReservationDetailActivity;
import com.dorvarel.data.Reservation;

import java.util.Map;

import org.json.JSONObject;

public class ReceiveReservationHelper extends ReceiveHelper {

	private Reservation reservation;
	
	public ReceiveReservationHelper(AuthHandle ah) {
		super(ah);
	}
	
	@Override
	protected void transform(JSONObject json) {
		JSONObject reserve = json.optJSONObject("reservation");
		// A reply without "reservation" still counts as success in the base class. The field is
		// left as it was, so receivedAction may do nothing.
		if (reserve != null) {
			reservation = Data.transform(Reservation.class, reserve);
		}
	}

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("action", "shared");
		params.put("key", key);
	}

	@Override
	public void receivedAction(final Context context) {
		if (reservation != null) {
			boolean isInApp = context instanceof NavDrawerActivity;
			ReservationDetailActivity.start(context, reservation, true);
		}
	}

	public Reservation getReservation() {
		return reservation;
	}

	@Override
	protected String getReceiveUrlPath() {
		return "/api/v1/reserve/activity.json";
	}
}
