/*
 * Builds a non-cancelable scanner reminder dialog with an OK button and a "don't remind again"
 * toggle stored in preferences under peferenceKey. The Body reads the stored flag when its view is
 * built. Each tap flips the flag, redraws the checkbox image and writes it back, so the choice is
 * saved even if OK is never pressed.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elvovia.base.AGQuery;
import com.elvovia.util.PrefUtility;
import com.dorvarel.android.R;

public class QRScannerDialog {

	public static final String	peferenceKey	= "disable_qrscanner_reminder";
	
	public static Dialog createDialog(Context context, final ButtonProperties.OnClickListener listener){
    	BaseDialog.Builder builder = new BaseDialog.Builder(context);
    	builder.setContent(new Body()).setContentViewId(R.layout.dialog_base_v2)
				.setCancelable(false).setPositiveButton(R.string.ok,listener);
		return builder.create();
    }
	
	/**
	 * Defaults to false, so the reminder counts as enabled until the toggle has been tapped.
	 */
	public static boolean isScannerDialogDisabled() {
		return PrefUtility.getBoolean(peferenceKey, false);
	}

  public static class Body implements Component{

    private AGQuery	aq;
	private boolean mDisableReminder = false;

    public Body() {
    }
    
    @Override
    public void initView(View view) {
    	aq = new AGQuery(view.getContext());
    	aq.recycle(view);
    	aq.id(R.id.layout_no_reminder).clicked(this, "checkBoxBtnClicked");
    	mDisableReminder = isScannerDialogDisabled();
    	updateCheckboxStatus();
    }
    
    public void checkBoxBtnClicked(View v) {
		mDisableReminder = !mDisableReminder;
		updateCheckboxStatus();
		PrefUtility.put(peferenceKey, mDisableReminder);
	}

	/**
	 * Uses aq, which only initView creates, so this must not run before initView.
	 */
	public void updateCheckboxStatus() {
		if (mDisableReminder) {
			aq.id(R.id.image_checkbox).image(
					R.drawable.scan_instruction_checkbox_tick);
		} else {
			aq.id(R.id.image_checkbox)
					.image(R.drawable.scan_instruction_checkbox);
		}
	}
    
    @Override
    public void setDialog(BaseDialog dialog) {
    }

	@Override
	public void postInitView(BaseDialog dialog) {

	}

    @Override
    public int getLayout() {
      return R.layout.dialog_qr_sacnner_body;
    }


  }
}
