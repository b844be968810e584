/*
 * Fills a title-and-message layout for a dialog and gives the view a minimum height in dp. Either
 * text view is hidden when its string is null or empty.
 */
package com.dorvarel.ui.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;

public class MessageContent implements Component {

	private String	title;
	private String	msg;
	private int		minHeight;

	public MessageContent(String title, String msg) {
		this.title = title;
		this.msg = msg;
		// Default minimum of 100dp. setMinHeight only takes effect if called before initView,
		// which is where the value is converted to pixels.
		minHeight = 100;
	}

	@Override
	public void initView(View view) {
		view.setMinimumHeight(AQUtility.dip2pixel(view.getContext(), minHeight));
		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
		setTextView(text_title, title);
		setTextView(text_msg, msg);
	}

	/**
	 * Sets GONE rather than leaving an empty view, so a message with no title takes no space for
	 * one.
	 */
	private void setTextView(TextView textView, String content) {
		if (TextUtils.isEmpty(content)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(content);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	@Override
	public int getLayout() {
		return R.layout.dialog_content;
	}

	@Override
	public void setDialog(BaseDialog dialog) {

	}

	@Override
	public void postInitView(BaseDialog dialog) {

	}
}
