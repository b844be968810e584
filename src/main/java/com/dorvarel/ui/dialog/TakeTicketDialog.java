/*
 * Builds a take-ticket dialog where the user picks a party size with minus and plus buttons within
 * a minimum and maximum, then confirms. The Body keeps the current count in seats. The
 * positive-button handler reads that count back from the dialog's content and passes it to the
 * caller's listener in place of the button code.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.elvovia.base.AGQuery;
import com.dorvarel.android.R;

public class TakeTicketDialog {

	public static Dialog createDialog(Context context, int defaultSeat,String tnc,int minPeopleNumber,int maxPeopleNumber,final ButtonProperties.OnClickListener listener) {
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setContent(new Body(defaultSeat, tnc, minPeopleNumber, maxPeopleNumber)).setPositiveButton(R.string.confirm_agree_tc, new ButtonProperties.OnClickListener() {

			@Override
			public boolean onClick(DialogInterface dialog, int which) {
				if(listener != null){
					int seats = 0;
					// The cast assumes the dialog is the BaseDialog built here. If its content is
					// not a Body, 0 seats is reported.
					Component content = ((BaseDialog) dialog).getContent();
					if(content != null && content instanceof Body){
						seats = ((Body)content).seats;
					}
					return listener.onClick(dialog, seats);
				}
				return true;
			}
		});

		return builder.create();
	}

	private static class Body implements Component {

		private AGQuery	aq;
		private int	    seats;
		private String	tnc;
		private int		min;
		private int		max;

		public Body(int defaultSeat, String tnc, int min, int max) {
			this.tnc = tnc;
			this.min = min;
			this.max = max;
			// The starting count is not clamped, so a default outside min..max is shown as given
			// until a button moves it.
			seats = defaultSeat;
		}

		@Override
		public void initView(View view) {

			aq = new AGQuery(view.getContext());
			aq.recycle(view);

			aq.id(R.id.btn_minus).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int seatsAfterMinus = seats - 1;
					// Steps down only while the result stays at or above min, so with min 1 and
					// seats 1 the count stays at 1.
					if(seatsAfterMinus >= min){
						seats--;
						updateSeats();
					}
				}
			});

			aq.id(R.id.btn_plus).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int seatsAfterPlus = seats + 1;
					// Steps up only while the result stays at or below max. The display is
					// refreshed either way.
					if(seatsAfterPlus <= max){
						seats++;
					}
					updateSeats();
				}
			});

			updateSeats();

			aq.id(R.id.text_tnc).text(tnc);
		}

		private void updateSeats(){
			aq.id(R.id.text_seats).text(String.valueOf(seats));
		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}

		@Override
		public int getLayout() {
			return R.layout.dialog_take_ticket_body;
		}

	}
}
