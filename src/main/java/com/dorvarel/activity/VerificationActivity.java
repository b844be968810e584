/*
 * Handles the SMS-code step of sign-up: it can request a code for the phone passed in, accepts a
 * typed code of the expected length, and signs in when the server accepts it. A code request
 * stores a server session in preferences under "reg.session", and the verify request sends that
 * session with the code, so verifying relies on a session stored by an earlier request. Manual
 * resends are throttled to one per 30 seconds and capped by a counter kept in preferences, after
 * which a contact dialog appears. A stale saved registration on resume sends the user back to
 * RegisterActivity.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elvovia.util.IntentUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Profile;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.RegistrationData;
import com.dorvarel.util.StartupManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements ProfileManager.ProfileListener {
    private static final String INTENT_PHONE = "intent.phone";
    private static final String INTENT_RESEND = "intent.resend";
    private String phone;
    /**
     * Start of the 30-second resend window; it is set to the time the screen opens, so a manual
     * resend is refused until 30 seconds after that.
     */
    private long lastResend;
    /**
     * Set only by a manual resend, so the code-sent toast is skipped for a request made from init.
     */
    private boolean resentClicked;
    /**
     * Makes the first refused resend show the send_waiting message and later ones resend_waiting.
     */
    private boolean first = true;
    private int expectedCodeLength;

    @Override
    protected void init(Bundle savedInstanceState) {
        resentClicked = false;
        // Resets the stored resend count each time the screen is created, so the cap counts
        // resends per visit.
        PrefUtility.put("pref.resend.time","0");
        lastResend = System.currentTimeMillis();
        phone = getString(INTENT_PHONE, null);

        initAppBar(R.id.toolbar_reg, getString(R.string.input_code_title), false);

        String prompt = getString(R.string.input_code_notice, phone);
        aq.id(R.id.verification_phone).text(prompt);
        first = true;
        track("SMS verify page");
        if (phone == null) {
            showToast(R.string.msg_internal_error);
            finish();
        }

        expectedCodeLength = StartupManager.getDefault().getVerifyCodeLength();
        // A negative length from StartupManager falls back to 6.
        if (expectedCodeLength < 0) {
            // Fall back to a default code length
            expectedCodeLength = 6;
        }

        initView();

        // The resend extra makes the screen request a code right away, bypassing both the throttle
        // and the counter.
        boolean resend = getBoolean(INTENT_RESEND, false);
        if (resend) {
            ajaxResend();
        }
    }

    private void initView() {
        aq.id(R.id.btn_resend).clicked(this, "resendClicked");
        final EditText code = aq.id(R.id.et_verify_code).getEditText();

        aq.id(R.id.btn_comfirm).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = code.getText().toString();
                // Only an exact length match is sent; the field is cleared as soon as the request
                // goes out, before any reply.
                if (value.length() == expectedCodeLength) {
                    ajaxVerify(value.toString());
                    aq.id(R.id.et_verify_code).clear();
                } else {
                    showInvalidCodeDialog();
                }
            }
        });
    }

    private void showInvalidCodeDialog() {
        AlertUtil.showAlert(this, "", getString(R.string.msg_invalid_verify_code));
    }

    private void ajaxVerify(String code) {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/verify.json");
        Map<String, String> params = new HashMap<>();
        // Reads the session that ajaxResendCb stored from an earlier code request.
        params.put("session", PrefUtility.get("reg.session", null));
        params.put("sms", code);

        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxVerifyCb");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The screen is replaced by RegisterActivity only when saved registration data exists and
        // is no longer recent.
        if (RegistrationData.hasSavedRegistrationData()) {
            if (!RegistrationData.hasRecentData()) {
                finish();
                RegisterActivity.start(this);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_verification;
    }

    public void ajaxVerifyCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Signs in with the returned session and member ids, loads the profile, drops saved
            // registration data and registers for push before opening the drawer screen.
            String sessionId = json.optString("sessionId");
            String memberId = json.optString("memberId");
            PrefUtility.put("isLogout", "false");
            ProfileManager.getDefault().signInSession(sessionId, memberId);
            ProfileManager.getDefault().init(this);
            RegistrationData.clearSavedData();
            MainApplication.getApp().registerPush(true);

            NavDrawerActivity.start(this);
            finish();
        } else {
            AQUtility.debug("status", status);
            AlertUtil.showAlertError(this, status);
        }
    }

    public void resendClicked(View view) {
        long now = System.currentTimeMillis();
        // The count is kept in preferences as a string. At 3 or more the contact dialog appears;
        // otherwise a resend goes out only if more than 30 seconds passed since lastResend, so a
        // tap 20 s after opening shows the waiting dialog and one at 31 s sends and stores count
        // 1.
        int resend = Integer.parseInt(PrefUtility.get("pref.resend.time","0"));
        AQUtility.debug("resend "+resend);
        if(resend>2){
            showContactCS();
        } else if (now - lastResend > 30 * 1000L) {
            lastResend = now;
            resentClicked = true;
            resend++;
            PrefUtility.put("pref.resend.time",String.valueOf(resend));
            ajaxResend();
        } else {
            showResendWaiting();
        }
    }

    private void showContactCS(){
        ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    IntentUtility.openPhone(VerificationActivity.this, "12345678" );
                    dialog.dismiss();
                }
                return true;
            }
        };

        String msg = getString(R.string.resend_not_yet);

        BaseDialog.Builder b = new BaseDialog.Builder(this);
        b.setTitle(null)
                .setMessage(msg)
                .setPositiveButton(R.string.resend_contact_cs, listener);
        b.create().show();
    }

    private void showResendWaiting() {
        ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                return true;
            }
        };

        String msg = getString(R.string.resend_waiting);
        if (first) {
            msg = getString(R.string.send_waiting);
            first = false;
        }

        BaseDialog.Builder b = new BaseDialog.Builder(this);
        b.setTitle(null)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false);
        b.create().show();
    }

    private void ajaxResend() {
        // Same endpoint as ajaxVerify, differing only in its parameters: phone and countryCode
        // instead of session and sms.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/verify.json");
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("countryCode", "852");

        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxResendCb");
    }

    public void ajaxResendCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            AQUtility.debug("ajaxResendCb", json);
            String session = json.optString("session", null);

            // A reply without a session leaves the previously stored one in place and shows
            // nothing.
            if (session != null) { // Save the session
                PrefUtility.put("reg.session", session);

                if (resentClicked) {
                    showToast(R.string.verification_code_sent);
                }
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    public static void start(Context context, String phone, boolean resend) {
        Intent intent = new Intent(context, VerificationActivity.class);
        intent.putExtra(INTENT_PHONE, phone);
        intent.putExtra(INTENT_RESEND, resend);
        context.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void profileCallback(Profile p, AjaxStatus status) {

    }
}
