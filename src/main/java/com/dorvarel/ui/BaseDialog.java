/*
 * Provides a full-width dialog built on a shared base layout, with a title, a message, up to three
 * buttons and a container for subclass content. The constructor inflates whatever layout
 * getViewLayout returns into the container. The setters fill each part and make it visible. A
 * button given no listener dismisses the dialog when clicked.
 */
package com.dorvarel.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarel.android.R;

public class BaseDialog extends Dialog {
	protected Context context;
	protected LinearLayout viewContainer;
	
	public enum ButtonPos {
		LEFT, MID, RIGHT
	}

	public BaseDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		this.setContentView(R.layout.dialog_base);

		WindowManager.LayoutParams lpd = getWindow().getAttributes();
		// MATCH_PARENT stretches the dialog window across the full screen width.
		lpd.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lpd);

		this.context = context;

		ViewGroup mainView = (ViewGroup) findViewById(R.id.dialog_base_layout);
		
		this.viewContainer = (LinearLayout) findViewById(R.id.layout_view_container);
		// This runs during the base constructor, so an override runs before its own class's fields
		// are initialised and must not depend on them. A result of 0 leaves the container
		// untouched.
		int viewLayout = this.getViewLayout();
		if (viewLayout != 0) {
			View view = View.inflate(context, viewLayout, null);
			this.viewContainer.addView(view);
			this.viewContainer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void show() {
		super.show();
	}

	public void setTitle(CharSequence title) {
		// The one-argument forms default to a left-aligned title.
		this.setTitle(title, Gravity.LEFT);
	}

	public void setTitle(int titleId) {
		this.setTitle(titleId, Gravity.LEFT);
	}
	
	public void setTitle(CharSequence title, int gravity) {
		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(title);
		tv.setGravity(gravity);
		tv.setVisibility(View.VISIBLE);
	}
	
	public void setTitle(int titleId, int gravity) {
		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(titleId);
		tv.setGravity(gravity);
		tv.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(CharSequence titleId) {
		TextView tv = (TextView) findViewById(R.id.text_msg);
		tv.setText(titleId);
		tv.setVisibility(View.VISIBLE);
	}

	public void setMessage(int titleId) {
		TextView tv = (TextView) findViewById(R.id.text_msg);
		tv.setText(titleId);
		tv.setVisibility(View.VISIBLE);
	}
	
	public void setButton(ButtonPos pos, int textId, boolean isCommit,
			View.OnClickListener listener) {
		Button btn = getButton(pos);
		// When no button is found, the call changes nothing.
		if (btn == null)
			return;
		
		btn.setText(textId);
		// isCommit is carried as the button's selected state.
		btn.setSelected(isCommit);
		btn.setVisibility(View.VISIBLE);
		if (listener != null) {
			btn.setOnClickListener(listener);
		} else {
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 没有监听器时默认点击后直接关闭
					dismiss();
				}
			});
		}
	}
	
	protected Button getButton(ButtonPos pos) {
		// Each position maps to a fixed view id in the base layout; any other position, including
		// null, returns null.
		if (pos == ButtonPos.LEFT) {
			return (Button) findViewById(R.id.btn_dialog_left);
		}
		
		if (pos == ButtonPos.MID) {
			return (Button) findViewById(R.id.btn_dialog_mid);
		}
		
		if (pos == ButtonPos.RIGHT) {
			return (Button) findViewById(R.id.btn_dialog_right);
		}
		
		return null;
	}
	
	/**
	 * 子类可重载此方法, 返回0表示没有布局.
	 */
	public int getViewLayout()
	{
		return 0;
	}
}
