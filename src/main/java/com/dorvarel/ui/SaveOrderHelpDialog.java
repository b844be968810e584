/*
 * A full-screen dialog shown after an order is saved, closed by a tap anywhere on its content.
 * With noTime, the title and message are hidden. Otherwise it loads the order's QR code image and
 * shows the expiry as HH:mm.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Order;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveOrderHelpDialog extends FullScreenDialog {

	
	
	public SaveOrderHelpDialog(Context context, boolean noTime, Order orderGroup) {
		super(context);
		
		// recycle points the query at v, so the later aq.id lookup searches within the dialog
		// content.
		AGQuery aq = new AGQuery(context);
		
		View v = findViewById(R.id.popup_parent);
		aq.recycle(v);
		
		TextView savedMsg = (TextView) v.findViewById(R.id.text_msg_order_saved);
		if(noTime){
			TextView title = (TextView) v.findViewById(R.id.text_title_order_saved);
			title.setVisibility(View.GONE);
			savedMsg.setVisibility(View.GONE);
		}else{
			// orderGroup is read only in this branch, so it may be null when noTime is true.
			long time = orderGroup.getExpire();
			int qrCodeSize = AQUtility.dip2pixel(context, 176);
			// 176 dp is capped at 500 px; at density 3, 528 px becomes 500.
			qrCodeSize = Math.min(qrCodeSize, 500);
			
			String url = orderGroup.getQrcodeUrl();
			AQUtility.debug("qr url",url);
			aq.id(R.id.image_qr_code).image(url,true,true,qrCodeSize,0);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			// expire is read as epoch milliseconds and formatted in the device's default time
			// zone.
			savedMsg.setText(context.getString(R.string.msg_expire_time, new SimpleDateFormat("HH:mm").format(cal.getTime())));
		}
		
		
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected int getLayout() {
		return R.layout.dialog_save_order_help;
	}
	
}
