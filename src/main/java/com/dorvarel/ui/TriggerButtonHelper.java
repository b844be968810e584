/*
 * Keeps an enabled flag and an image-or-text flag, and lets subclasses draw the chosen view. The
 * constructor calls subclass init before the subclass's own fields are set.
 */
package com.dorvarel.ui;

public abstract class TriggerButtonHelper {
	
	private boolean enabled;
	private boolean imageShown;
	
	public TriggerButtonHelper(boolean enabled) {
		this.enabled = enabled;
		imageShown = true;
		
		init(enabled);
		updateUI();
	}
	
	public abstract void init(boolean enabled);
	
	public abstract void showTextView(boolean enabled);
	public abstract void showImageView(boolean enabled);
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
		updateUI();
	}
	
	/**
	 * Each call flips between the image view and the text view.
	 */
	public void trigger(){
		imageShown = !imageShown;
		updateUI();
	}
	
	public void updateUI(){
		if(imageShown){
			showImageView(enabled);
		}else{
			showTextView(enabled);
		}
	}

}
