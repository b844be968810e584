/*
 * Builds a reservation confirmation dialog on the dialog_base_v3 frame. It shows the date, time,
 * seat count, customer name, phone and terms text given to createDialog, with a single
 * confirm-and-agree button wired to the caller's listener. The Body only holds these values and
 * copies them into the layout's text views in initView. Nothing changes them afterwards.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elvovia.base.AGQuery;
import com.dorvarel.android.R;

public class ReservationDialog {

	public static Dialog createDialog(Context context, String tnc, String date,
			String time, int seats, String name,String phone, ButtonProperties.OnClickListener listener) {

		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setContent(new Body(tnc, date, time, seats, name,phone))
				.setContentViewId(R.layout.dialog_base_v3)
				.setPositiveButton(R.string.confirm_agree_tc, listener);
		return builder.create();
	}

	private static class Body implements Component {

		private AGQuery	aq;
		private String	tnc;
		private String	date;
		private String	time;
		private int	    seats;
		private String  name;
		private String  phone;

		public Body(String tnc, String date, String time, int seats, String name,String phone) {
			this.tnc = tnc;
			this.date = date;
			this.time = time;
			this.seats = seats;
			this.name = name;
			this.phone = phone;
		}

		@Override
		public void initView(View view) {

			aq = new AGQuery(view.getContext());
			aq.recycle(view);

			aq.id(R.id.tv_reservation_date).text(date);
			aq.id(R.id.tv_reservation_time).text(time);
			// The seat count is an int and is shown as text, so 4 seats shows "4".
			aq.id(R.id.tv_reservation_seats).text(String.valueOf(seats));
			aq.id(R.id.tv_customer_name).text(name);
			aq.id(R.id.tv_phone).text(phone);
			aq.id(R.id.text_tnc).text(tnc);
		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}

		@Override
		public int getLayout() {
			return R.layout.dialog_reserve_confirm;
		}

	}
}
