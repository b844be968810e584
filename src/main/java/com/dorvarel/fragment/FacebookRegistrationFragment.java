/*
 * Shows a registration form prefilled from the host activity's shared registration data, with a
 * profile picture fetched by the stored account id. On submit, the four fields are checked in a
 * fixed order, copied back into that shared data, and the activity closes the keyboard and submits
 * the form. The host must be a RegisterActivity, because fillData and submitClicked both cast to
 * it.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.RegistrationData;
import com.dorvarel.util.StringUtil;

public class FacebookRegistrationFragment extends BaseFragment{
	private static final String KEY_FB_ID = "key.fb.id";
	
	private String facebookId;
	
	/**
	 * Puts the id into the fragment's arguments bundle under KEY_FB_ID.
	 */
	public static FacebookRegistrationFragment newInstance(String fbId){
		FacebookRegistrationFragment fragment = new FacebookRegistrationFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_FB_ID, fbId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * The id is read before ajaxProfilePicture runs, because that method builds its image URL from
	 * it.
	 */
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		facebookId = savedInstanceState.getString(KEY_FB_ID);
		initView();
		fillData();
		ajaxProfilePicture();
	}
	
	private void initView(){
		// The button is bound to submitClicked by method name, so renaming that method breaks the
		// click at runtime, not at compile time.
		aq.id(R.id.btn_submit).clicked(this, "submitClicked").getView().setActivated(true);
	}
	
	private void ajaxProfilePicture(){
		String url = "https://graph.facebook.com/v3.0/"+facebookId+"/picture?type=large";
		aq.id(R.id.iv_profile).image(url);
	}

	private void fillData(){
		RegisterActivity act = (RegisterActivity)this.act;
		RegistrationData regData = act.getRegistrationData();
		aq.id(R.id.et_reg_first_name).text(regData.getFirstName());
		aq.id(R.id.et_reg_last_name).text(regData.getLastName());
		aq.id(R.id.et_reg_email).text(regData.getEmail());
	}
	
	
	public void submitClicked(View view){
		RegisterActivity act = (RegisterActivity)this.act;
		// Nothing is written to the shared data unless every check passes, and the fields are
		// copied before submitFacebookForm is called.
		if(isValid()){
			RegistrationData regData = act.getRegistrationData();
			regData.setFirstName(aq.id(R.id.et_reg_first_name).getText().toString());
			regData.setLastName(aq.id(R.id.et_reg_last_name).getText().toString());
			regData.setEmail(aq.id(R.id.et_reg_email).getText().toString());
			regData.setPhone(aq.id(R.id.et_reg_phone).getText().toString());
			act.closeKeyboard();
			act.submitFacebookForm();
		}
	}

	private boolean isValid() {
		// Hides the inline error first, so a message from an earlier failed attempt does not stay
		// visible after the input is fixed.
		aq.id(R.id.text_error_message).invisible();
		String firstName =  aq.id(R.id.et_reg_first_name).getText().toString();
		String lastName = aq.id(R.id.et_reg_last_name).getText().toString();
		String email = aq.id(R.id.et_reg_email).getText().toString();
		String phone = aq.id(R.id.et_reg_phone).getText().toString();
		if(StringUtil.isBlank(firstName)){
			aq.id(R.id.text_error_message).visible();
			return false;
		}
		if(StringUtil.isBlank(lastName)){
			aq.id(R.id.text_error_message).visible();
			return false;
		}
		
		// This uses TextUtils.isEmpty rather than isBlank, so a whitespace-only email goes on to
		// isValidEmail.
		if(TextUtils.isEmpty(email)){
			aq.id(R.id.text_error_message).visible();
			return false;
		}
		
		// A format failure shows a modal alert instead of the inline message. For example, with
		// both names filled and email "abc", this returns false before the phone is checked.
		if(!StringUtil.isValidEmail(email)){
			AlertUtil.showAlert(act, getString(R.string.alert), getString(R.string.prompt_email_input_is_invalid));
			return false;
		}
		
		if(TextUtils.isEmpty(phone)){
			aq.id(R.id.text_error_message).visible();
			return false;
		}
		
		if(!StringUtil.isValidPhoneNumber(phone)){
			AlertUtil.showAlert(act, getString(R.string.alert), getString(R.string.prompt_invalid_phone));
			return false;
		}
		
		return true;
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_facebook_registration;
	}

}
