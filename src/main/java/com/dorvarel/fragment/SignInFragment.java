/*
 * Runs the sign-in screen, which signs the user in by phone and password through ProfileManager
 * and then routes them to the next page. Any existing session is cleared on setup, and input is
 * checked before a progress dialog is shown and the sign-in request is sent. Results come back
 * through profileCallback, which hides the dialog and finishes the host activity. On success it
 * opens the page named by the stored JumpFlagBit preference, or the navigation drawer. When a
 * Facebook id and token were supplied, it hands them to the drawer instead.
 */
package com.dorvarel.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.BookingActivity;
import com.dorvarel.activity.BookmarkListActivity;
import com.dorvarel.activity.CakeSelectionActivity;
import com.dorvarel.activity.InboxActivity;
import com.dorvarel.activity.MyOnlineObjectListActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ProfileActivity;
import com.dorvarel.activity.QueueActivity;
import com.dorvarel.activity.RecordListActivity;
import com.dorvarel.activity.ResetPasswordActivity;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Store;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.DataHelper;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StringUtil;
import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.Locale;

import org.json.JSONObject;

public class SignInFragment extends BaseFragment implements ProfileManager.ProfileListener {
	
	/**
	 * Keys that newInstance writes into the arguments bundle; init reads the same keys back.
	 */
	private static final String KEY_BUNDLE_FACEBOOK_ID = "key.bundle.facebook.id";
	private static final String KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN = "key.bundle.facebook.access.token";
	private static final String INTENT_STORE = "intent.store";
	private static final String INTENT_BRAND = "intent.brand";
	private static final String INTENT_BRAND_ID = "intent.brand.id";
	/**
	 * Created in init. Shown before each sign-in request and dismissed in profileCallback, so init
	 * must run before any sign-in.
	 */
	private ProgressDialog pDialog;
	/**
	 * When this or fbAccessToken is empty, profileCallback takes the phone sign-in route; when
	 * both are set, it passes them to the drawer activity.
	 */
	private String fbId;
	private String fbAccessToken;
	
	public static SignInFragment newInstance() {
		return new SignInFragment();
	}
	
	public static SignInFragment newInstance(String fbId, String fbAccessToken) {
		SignInFragment f = new SignInFragment();
		Bundle args = new Bundle();
		args.putString(KEY_BUNDLE_FACEBOOK_ID, fbId);
		args.putString(KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN, fbAccessToken);
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_sign_in;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		// Both values default to null when absent, which sends profileCallback down the phone
		// sign-in path.
		fbId = savedInstanceState.getString(KEY_BUNDLE_FACEBOOK_ID, null);
		fbAccessToken = savedInstanceState.getString(KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN, null);
		
		// Logging out first means a session left from earlier cannot outlive a visit to this
		// screen.
		ProfileManager.getDefault().logout();
		pDialog = act.getProgressDialog(getResources().getString(R.string.loading));
		aq.id(R.id.b_signin_submit).clicked(this, "signinClicked").getView().setActivated(true);
		aq.id(R.id.tv_signin_forgot).clicked(this, "forgetClicked");
		
		aq.id(R.id.et_signin_password).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both a hardware Enter key and the keyboard's Done action submit the form.
				// Returning false still lets the editor run its default handling.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					signinClicked(null);
				}
				return false;
			}
		});
		aq.id(R.id.et_signin_password).getEditText().
				setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							hideKeyboard(v);
						}
					}
				});
		aq.id(R.id.et_signin_phone).getEditText().
				setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The phone prefix shows while the field has focus. On blur it stays
						// visible only if a number was typed, so an empty field drops it again.
						if(hasFocus){
							aq.id(R.id.text_phone_prefix).visible();
						}else{
							String phone = aq.id(R.id.et_signin_phone).getText().toString();
							if(TextUtils.isEmpty(phone)){
								aq.id(R.id.text_phone_prefix).gone();
							}
							hideKeyboard(v);
						}
					}
				});
		track("Login Page");

	}
	public void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Stored phone and Facebook credentials are cleared and the session logged out before
	 * signinFb. This way the answer in profileCallback reflects only this Facebook token.
	 */
	private void facebookLogin(LoginResult loginResult){
		AccessToken token = loginResult.getAccessToken();
		String userId = token.getUserId();
		String tokenString = token.getToken();
		
		
		AQUtility.debug("auth with fbtoken", userId + ":" + token.getExpires());
		pDialog.show();
		
		
		ProfileManager pm = ProfileManager.getDefault();
		pm.logout();
		pm.setCredential(null, null);
		pm.setFBCredential(null, null);
		pm.signinFb(userId, tokenString, this);
	}
	
	/**
	 * Phone is checked before password, and both failures show the same alert. The method returns
	 * false at the first blank field, so only one alert appears.
	 */
	private boolean fieldChecker() {
		String phone = aq.id(R.id.et_signin_phone).getText().toString();
		String pwd = aq.id(R.id.et_signin_password).getText().toString();
		if (StringUtil.isBlank(phone)) {
			AlertUtil.showAlert(act, getString(R.string.data_not_correct),
					getResources().getString(R.string.pls_check_sign_in_data),
					act.getString(R.string.re_input));
			return false;
		} else if (StringUtil.isBlank(pwd)) {
			AlertUtil.showAlert(act, getString(R.string.data_not_correct),
					getResources().getString(R.string.pls_check_sign_in_data),
					act.getString(R.string.re_input));
			return false;
		}		
		
		return true;
	}
	
	public void signinClicked(View view) {
		// Marks the user as not logged out before sending, so profileCallback's navigation check
		// can pass.
		PrefUtility.put("isLogout", "false");
		closeKeyboard();
		if (fieldChecker()) {
			AQUtility.debug("signinClicked");
			String id = aq.id(R.id.et_signin_phone).getText().toString();
			String pwd = aq.id(R.id.et_signin_password).getText().toString();
			// Locale.ENGLISH keeps the lowercasing the same on every device locale; for example,
			// "AbC12" becomes "abc12". The same lowered id goes to both ah.setUser and
			// ProfileManager.
			id = id.toLowerCase(Locale.ENGLISH);
			// Stores the credentials on the auth handle that ajaxProfile sends with its request.
			ah.setUser(id, pwd);
			pDialog.show();
			ProfileManager.getDefault().signin(id, pwd, this);
			
		}
	}
	
	public void forgetClicked(View view) {
		ResetPasswordActivity.start(act, null);
	}
	

	
	private void ajaxProfile() {
		String url = SECURE + URLRecords.PROFILE_EDIT_URL;
		// Sends an authenticated request to the profile URL under SECURE. The JSON reply goes to
		// this fragment's method named profileDetailCb.
		aq.auth(ah).ajax(url, JSONObject.class, this, "profileDetailCb");
		
	}
	


	@Override
	public void profileCallback(Profile p, AjaxStatus status) {
		pDialog.dismiss();
		PrefUtility.put("isLogout", "false");
		if (p != null) {
			AQUtility.debug("profile cb" , p);
			AQUtility.debug("Facebook signed in success!");
			// The host activity is finished before the next page starts, so pressing back does not
			// return to sign-in.
			act.setResult(Activity.RESULT_OK);
			act.finish();
			if(TextUtils.isEmpty(fbId) || TextUtils.isEmpty(fbAccessToken)){
				// Open the page that asked for sign-in, if any
				if(!TextUtils.isEmpty(PrefUtility.get("JumpFlagBit",null)) && !Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
					MainApplication.getApp().registerPush( true );
					switch (PrefUtility.get( "JumpFlagBit", null )) {
						case "ProfileActivity":
							ProfileActivity.start( act );
							break;
						case "InboxActivity":
							InboxActivity.start( act );
							break;
						case "RecordListActivity_REWARD":
							track( "History", "Menu reward status history clicked", null, null );
							RecordListActivity.start( act, RecordListActivity.RecordType.REWARD );
							break;
						case "RecordListActivity_SPEND":
							track( "History", "Menu purchase history clicked", null, null );
							RecordListActivity.start( act, RecordListActivity.RecordType.SPEND );
							break;
						case "BookmarkListActivity":
							track( "Search", "Menu favorite restaurant clicked", null, null );
							BookmarkListActivity.start( act );
							break;
						case "RewardQRActivity":
							NavDrawerActivity.start( act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW );
							track( "QRCode", "Home member QR button clicked", null, null );
							break;
						case "NavDrawerActivity_MY_REWARDS_CARD_VIEW":
							NavDrawerActivity.start( act );
							break;
						// Starts no activity, so with the host already finished, nothing new
						// opens.
						case "NavDrawerActivity_FREQUENCY":
							break;
						case "CakeSelectionActivity":
							CakeSelectionActivity.start( act );
							break;
						case "queuing":
							// A profile with at least one ticket goes to its queue list. With zero
							// tickets, the user discovers stores that offer queuing instead.
							if (p.getMeta().getTicketCount() > 0) {//in line
								MyOnlineObjectListActivity.start( act, MyOnlineObjectListActivity.QUEUING );
							} else {//not in line
								StoreDiscoverActivity.start( act, Feature.queuing );
							}
							DataHelper.trackGA( "Lets-Eat", "Queuing button clicked", null, null );
							break;

						case "reservation":
							if (p.getMeta().getReservationCount() > 0) {
								MyOnlineObjectListActivity.start( act, MyOnlineObjectListActivity.RESERVATION );
							} else {
								StoreDiscoverActivity.start( act, Feature.reservation );
							}
							DataHelper.trackGA( "Lets-Eat", "Reservation button clicked", null, null );
							break;
						case "BookingActivity":
							// Booking needs both a brand and a store; if either is null, the user
							// lands on the drawer.
							if(get( Brand.class, INTENT_BRAND ) != null && get( Store.class, INTENT_STORE )!=null) {
								BookingActivity.start( getActivity(), get( Brand.class, INTENT_BRAND ), get( Store.class, INTENT_STORE ) );
							}else{
								NavDrawerActivity.start( act );
							}
							break;
						case "FavoriteManager":
							// String.valueOf of a long is never empty, so only the store decides
							// this branch. A missing brand id extra reaches StoreDetailActivity as
							// -1.
							if(get( Store.class, INTENT_STORE )!=null &&
									!TextUtils.isEmpty( String.valueOf(act.getIntent().getLongExtra( INTENT_BRAND_ID, -1 ) )) ) {
								StoreDetailActivity.start( act, act.getIntent().getLongExtra( INTENT_BRAND_ID, -1 ), get( Store.class, INTENT_STORE ) );
							}else{
								NavDrawerActivity.start( act );
							}

							break;
						case "ShareStoreHelper":
							if(get( Store.class, INTENT_STORE )!=null &&
									!TextUtils.isEmpty( String.valueOf(act.getIntent().getLongExtra( INTENT_BRAND_ID, -1 ) )) ) {
								// The extra "share" argument is the only difference from the
								// FavoriteManager case.
								StoreDetailActivity.start( act, act.getIntent().getLongExtra( INTENT_BRAND_ID, -1 ), get( Store.class, INTENT_STORE ) ,"share");
							}else{
								NavDrawerActivity.start( act );
							}
							break;
						case "QueueActivity":
							// Falls back only when both are null, so QueueActivity can start with
							// one of brand or store null, unlike the booking case.
							if(get( Brand.class, INTENT_BRAND ) == null && get( Store.class, INTENT_STORE )==null) {
								NavDrawerActivity.start( act );
							}else{
								QueueActivity.start( getActivity(), get( Brand.class, INTENT_BRAND ), get( Store.class, INTENT_STORE ) );
							}
							break;
						case "popupLinkUrl":
							NavDrawerActivity.start( act );
							break;
						case "InviteFriendsFragment":
							NavDrawerActivity.start( act, NavDrawerActivity.Page.INVITE_FRIENDS );
							break;
						default:
							NavDrawerActivity.start( act );
							break;
					}
				}else{
					// Unlike the JumpFlagBit branch, this plain drawer start does not call
					// registerPush.
					NavDrawerActivity.start(act);
				}

			} else {
				// The Facebook credentials given to newInstance are passed on to the drawer
				// activity.
				NavDrawerActivity.start(act, fbId, fbAccessToken);
				MainApplication.getApp().registerPush(true);
			}

			
		} else {
			AlertUtil.showAlertError(act, act.getString(R.string.re_input), status, null);
			// Restoring isLogout to "true" and logging out leaves no partial session after a
			// failed sign-in.
			PrefUtility.put("isLogout", "true");
			ProfileManager.getDefault().logout();
		}
	}
	

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results carrying the Facebook login request code go to the shared Facebook callback
		// manager, which completes the login flow. All other results go through the base class.
		if(requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()){
			MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, intent);
		}else{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}


}
