/*
 * Builds a dialog warning that a ticket was already taken in the same queue, with a confirmation
 * checkbox in its body. One shared click listener serves both buttons. On the positive button it
 * reads the checkbox and passes CHECKED or NOT_CHECKED to the caller's listener in place of the
 * button code. The Body mirrors the checkbox state onto the footer's positive button as its
 * activated state.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorvarel.android.R;

public class QueueDialog {

	public static final int NOT_CHECKED = 0;
	public static final int CHECKED = 1;
	
	 public static Dialog createTicketTakenInSameQueueDialog(Context context, final ButtonProperties.OnClickListener listener){
		 final Body body = new Body(); 
		 ButtonProperties.OnClickListener clickListener = new ButtonProperties.OnClickListener() {

			 @Override
			 public boolean onClick(DialogInterface dialog, int which) {
				 // Only the positive button reaches the caller and returns the caller's result.
				 // The negative button, or a missing caller listener, returns true.
				 if (which == Dialog.BUTTON_POSITIVE) {
					 int confirmed = body.isChecked() ? CHECKED : NOT_CHECKED;
					 if (listener != null) {
						 return listener.onClick(dialog,confirmed);
					 }
				 }
				 return true;
			 }
		 };
		 BaseDialog.Builder builder = new BaseDialog.Builder(context);
		 builder.setContent(body).setPositiveButton(R.string.take_new_ticket, clickListener).setNegativeButton(R.string.cancel,clickListener);
		 return builder.create();
	 }
	 
	 private static class Body implements Component{

	    private CheckBox	checkBox;
	    private BaseDialog	dialog;

	    public Body() {
	    }

	    @Override
	    public void initView(View view) {
	    	checkBox = (CheckBox) view.findViewById(R.id.checkbox_confirm);
	    	if (checkBox != null) {
	    		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    			@Override
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    				// Uses the dialog stored by setDialog, whereas postInitView receives the
	    				// dialog as an argument.
	    				updateLeftButton(dialog,isChecked);
	    			}
				});
			}
	    }
	    
	    @Override
	    public void postInitView(BaseDialog dialog) {
	    	// Starts the button deactivated to match the unchecked box.
	    	updateLeftButton(dialog,false);
	    }
	    
	    private void updateLeftButton(BaseDialog dialog, boolean checked){
	    	Component footer = dialog.getFooter();
	    	// Toggles the footer's positive button, and does nothing unless the footer is a
	    	// ButtonFooter that has one.
	    	if (footer instanceof ButtonFooter) {
	    		Button rightBtn = ((ButtonFooter) footer).getPositiveButton();
	    		if (rightBtn != null) {
	    			rightBtn.setActivated(checked);
	    		}
			}
	    }
	    
	    public boolean isChecked(){
	    	return checkBox != null ? checkBox.isChecked() : false;
	    }

	    @Override
	    public void setDialog(BaseDialog dialog) {
	    	this.dialog = dialog;
	    }

	    @Override
	    public int getLayout() {
	      return R.layout.dialog_ticket_taken_same_queue;
	    }


	  }
	
}
