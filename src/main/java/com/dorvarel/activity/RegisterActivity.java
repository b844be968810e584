/*
 * Drives registration as a chain of fragments in one frame. init shows the terms, and
 * agreeTermsAndCondition swaps in the plain form or one of two Facebook forms, which call back
 * into checkYuuId and submitForm. All forms share the RegistrationData held here, seeded from a
 * Facebook start or created empty. ajaxRegister posts that data with the promotion choice and any
 * Facebook id and token. On success ajaxRegisterCb saves the session, closes this screen and opens
 * verification for the phone.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.fragment.FacebookRegistrationFragment;
import com.dorvarel.fragment.RegistrationFacebookFormFragment;
import com.dorvarel.fragment.RegistrationFormFragment;
import com.dorvarel.fragment.TermsAndConditionFragment;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.RegistrationData;
import com.elvovia.util.PrefUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registration: terms first, then the form (or the Facebook variant), then the SMS code.
 */
public class RegisterActivity extends BaseActivity {

    private static final String INTENT_FB_ID = "intent.fb.id";
    private static final String INTENT_FB_TOKEN = "intent.fb.token";
    private static final String INTENT_REG_DATA = "intent.reg.data";

    /**
     * Set only by the Facebook start; otherwise both stay null, fbId selects the plain form and
     * both are sent as null.
     */
    private String fbId, fbToken;
    private RegistrationData registrationData;
    /**
     * True when the user declined promotions; it is sent inverted as "marketing".
     */
    private boolean noPromotion;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }

    /**
     * Registration with the id, token and profile data of a Facebook account.
     */
    public static void start(Context context, String fbId, String fbToken, RegistrationData data) {
        Intent i = new Intent(context, RegisterActivity.class);
        i.putExtra(INTENT_FB_ID, fbId);
        i.putExtra(INTENT_FB_TOKEN, fbToken);
        i.putExtra(INTENT_REG_DATA, data);
        context.startActivity(i);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.register_title), this);
        fbId = getString(INTENT_FB_ID, null);
        fbToken = getString(INTENT_FB_TOKEN, null);
        registrationData = get(RegistrationData.class, INTENT_REG_DATA);
        // A plain start carries no data, so an empty object is made for the form to fill.
        if (registrationData == null) {
            registrationData = new RegistrationData();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, TermsAndConditionFragment.newInstance()).commit();
        track("Register page");
    }

    /**
     * Forms use this shared object; whatever they set on it is what ajaxRegister sends.
     */
    public RegistrationData getRegistrationData() {
        return registrationData;
    }

    /**
     * The terms are accepted; unlimited is the "no promotion" box.
     */
    public void agreeTermsAndCondition(boolean unlimited) {
        noPromotion = unlimited;
        // The terms bar is hidden once the terms are accepted.
        aq.id(R.id.terms_bar_text_view).gone();
        BaseFragment form;
        // No Facebook id selects the plain form. With one, the form depends on whether Facebook
        // supplied a first name, last name and e-mail.
        if (TextUtils.isEmpty(fbId)) {
            form = RegistrationFormFragment.newInstance();
        } else if (TextUtils.isEmpty(registrationData.getFirstName()) || TextUtils.isEmpty(registrationData.getLastName())
                || TextUtils.isEmpty(registrationData.getEmail())) {
            // Facebook left out a name or the e-mail: they are asked for with the phone.
            form = FacebookRegistrationFragment.newInstance(fbId);
        } else {
            // All three present: the Facebook form that skips asking for them.
            form = RegistrationFacebookFormFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, form).commit();
    }

    public void checkYuuId(String yuuId) {
        // The ID is URL-encoded into the query; AQuery delivers the answer to ajaxYuuIdCb by name.
        String url = SECURE + "/mx1/yuuidverify.json?yuuid=" + Uri.encode(yuuId);
        aq.progress(getProgressDialog()).ajax(url, JSONObject.class, this, "ajaxYuuIdCb");
    }

    /**
     * Code 0 with no Existed value accepts the ID, 0 with a value means it is taken, 2 invalid.
     */
    public void ajaxYuuIdCb(String url, JSONObject json, AjaxStatus status) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        // No "data" object, from a failed request or an unexpected answer, shows the error.
        if (data == null) {
            AlertUtil.showAlertError(this, status, null);
        } else if (f instanceof RegistrationFormFragment) {
            RegistrationFormFragment form = (RegistrationFormFragment) f;
            // A missing Code reads as -1 and, like any code other than 0 or 2, leaves the form as
            // it is. Example: Code 0 with a non-null Existed ends in duplicateRegistration.
            int code = data.optInt("Code", -1);
            JSONObject result = data.optJSONObject("Data");
            if (code == 0 && (result == null || result.isNull("Existed"))) {
                form.yuuIdPass();
            } else if (code == 0) {
                form.duplicateRegistration();
            } else if (code == 2) {
                form.yuuIDIncorrect();
            }
        }
    }

    /**
     * The entry points differ only in the password; without one, "password" is sent as null.
     */
    public void submitForm(String password) {
        ajaxRegister(password);
    }

    public void submitForm() {
        ajaxRegister(null);
    }

    public void submitFacebookForm() {
        ajaxRegister(null);
    }

    private void ajaxRegister(String password) {
        RegistrationData d = registrationData;
        // Kept for five minutes, so the form and the SMS step can pick it up again.
        RegistrationData.saveRegistrationData(d);
        Map<String, Object> params = new HashMap<>();
        params.put("phone", d.getPhone());
        // Every registration is sent with the same fixed country code.
        params.put("countryCode", "852");
        params.put("password", password);
        params.put("firstName", d.getFirstName());
        params.put("lastName", d.getLastName());
        params.put("email", d.getEmail());
        params.put("gender", d.getGender());
        params.put("bday", d.getBday());
        params.put("bmonth", d.getBmonth());
        params.put("octopusCardNumber", d.getOctopusCardNumber());
        params.put("yuuId", d.getYuuId());
        params.put("referralCode", MainApplication.getReferralCode());
        // Inverted: marketing is true unless the user declined promotions.
        params.put("marketing", !noPromotion);
        params.put("facebookId", fbId);
        params.put("token", fbToken);
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/register.json");
        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxRegisterCb");
    }

    /**
     * The answer's session is the SMS challenge already sent; without one the code is asked for.
     */
    public void ajaxRegisterCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Any parsed answer counts as success; optString gives an empty string when "session"
            // is missing, and that is what gets saved.
            String session = json.optString("session");
            PrefUtility.put("reg.session", session);
            setResult(Activity.RESULT_OK);
            finish();
            // The last argument is true exactly when no session came back.
            VerificationActivity.start(this, registrationData.getPhone(), TextUtils.isEmpty(session));
        } else {
            AlertUtil.showAlertError(this, status, null);
        }
    }
}
