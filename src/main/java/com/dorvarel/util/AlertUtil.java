/*
 * Builds and shows dialogs with BaseDialog.Builder: plain message alerts, error alerts derived
 * from an AjaxStatus, and a prompt to open location settings. Every AjaxStatus overload ends in
 * the four-argument showAlertError, which picks the message from the status code and puts that
 * code in the title. The overloads without a caller listener supply one that, for code 601, logs
 * the user out and opens LaunchActivity when the positive button is pressed. On the positive or
 * negative button it then finishes the current BaseActivity.
 */
package com.dorvarel.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.activity.LaunchActivity;
import com.dorvarel.android.R;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.facebook.login.LoginManager;

public class AlertUtil {

	public static int DIALOG_TIMEOUT = 2000;
	public static void showGenericErrorAlert(final Context context)
	{
		AlertUtil.showAlert(context, null, context.getString(R.string.msg_internal_error));
	}

	public static void showAlert(final Context context, String title, String message) {
		// Fills in the localized OK label as the button text.
		showAlert(context, title, message, context.getString(R.string.ok));
	}
	
	public static void showAlert(final Context context, String title, String message, String okText) {
		ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.dismiss();
				
				return true;
			}
		};
		
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setTitle(title)
			.setMessage(message)
			.setPositiveButton(okText, listener)
			.create()
			.show();
	}
	
	
	public static void showAlertError(final Context context, final AjaxStatus status)
	{
		showAlertError(context, context.getString(R.string.ok),status);
	}
	
	public static void showAlertError(final Context context, String okText, final AjaxStatus status)
	{
		
		// Reads the code here, so this overload needs a non-null status, unlike the four-argument
		// one.
		final int code = status.getCode();
		
		AlertUtil.showAlertError(context, okText, status, new ButtonProperties.OnClickListener() {
			
			@Override
			public boolean onClick(DialogInterface dialog, int which) {
				// 601: session expired, user has to sign in again
				if (code == 601)
				{
					// Logs out before starting LaunchActivity, so the launch screen starts with
					// the profile already signed out.
					if (which == DialogInterface.BUTTON_POSITIVE){
						logout();
						LaunchActivity.start(context);
						dialog.dismiss();
						
						if (context instanceof BaseActivity) {
							((BaseActivity) context).finish();
						}
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
						
						if (context instanceof BaseActivity) {
							((BaseActivity) context).finish();
						}
					}
				}else
					dialog.dismiss();
				return true;
			}
		});
	}

	private static void logout() {
		ProfileManager.getDefault().logout();
		// Failures from the Facebook logout are ignored so the re-sign-in flow still continues.
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
		}
	}

	public static void showAlertError(final Context context, final AjaxStatus status, final ButtonProperties.OnClickListener onClickListener)
	{
		AlertUtil.showAlertError(context, context.getString(R.string.ok), 
				status, onClickListener);
	}
	
	public static void showAlertError(final Context context, String okText, final AjaxStatus status, final ButtonProperties.OnClickListener onClickListener)
	{
		String message;
		int code;
		if (status != null) {
			code = status.getCode();
			// The message is chosen in this order: the no-connection prompt for a network error, a
			// generic prompt for any 5xx code (503 gives the unknown-error text), and otherwise
			// the status error text, falling back to the status message when that is empty.
			if (code == AjaxStatus.NETWORK_ERROR) { // no internet connection
				message = context.getString(R.string.prompt_no_internet_connection);
			} else if (code >= 500 && code <= 599) {
				message = context.getString(R.string.prompt_unknown_error);
			} else {
				message = status.getError();
				if (TextUtils.isEmpty(message)) {
					message = status.getMessage();
				}
			}
		} else {
			message = context.getString(R.string.prompt_unknown_error);
			code = -1;
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		// The title is the alert string followed by the code in parentheses, showing -1 when
		// status is null.
		builder.setTitle(context.getString(R.string.alert) + "(" + code +")")
			   .setMessage(message)
			   .setCancelable(false);
		// Code 601 swaps the button label to the re-sign-in text; the same listener handles either
		// label.
		if(code == 601){
			builder.setPositiveButton(context.getString(R.string.re_sign_in), onClickListener);
		}else
			builder.setPositiveButton(okText, onClickListener);
		builder.create().show();
	}
	
	
    public static Dialog createNoGPSDialog(final Context context) {
		ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, int which) {
				// The positive button opens location settings but leaves this dialog open; any
				// other button dismisses it.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(intent);
				} else
					dialog.dismiss();
				return true;
			}
		};
		
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setMessage(R.string.gps_unavailable)
			.setPositiveButton(R.string.open_gps_settings, listener)
			.setNegativeButton(R.string.cancel, listener);
		// Returned unshown; the caller decides when to show it.
		return builder.create();
    }

	/**
	 * Returns a Dialog in the PopupPoint style without showing it.
	 */
	public static Dialog showPopupPoint(Context context, long point) {
		Dialog dialog = new Dialog(context, R.style.PopupPoint);

		return dialog;
	}

}
