/*
 * Collects a new password twice, validates it as it is typed, then submits it and, only once that
 * succeeds, asks the server to disconnect the facebook connection before finishing with RESULT_OK.
 * A PasswordValidationPopup anchored under the password notice follows every edit to the first
 * field, while the confirm field is checked only when it loses focus. confirmClicked runs the same
 * checks at once and starts a chain of two AQuery requests whose callbacks are found by method
 * name, so each request starts only from the previous one's success callback. A failed request
 * shows an error alert and leaves the screen open.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.ui.popup.PasswordValidationPopup;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StringUtil;

import com.dorvarel.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreatePasswordActivity extends BaseActivity {

    private PasswordValidationPopup passwordValidationPopup;

    /**
     * True while both fields hide their text; it starts true in init and only
     * togglePasswordMaskClicked flips it.
     */
    private boolean maskPassword;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.title_create_password);

        maskPassword = true;

        initView();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_create_password;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // AQuery calls confirmClicked and togglePasswordMaskClicked by reflection from these
        // strings, so renaming either method or changing its public (View) signature silently
        // unhooks the button.
        aq.id(R.id.btn_confirm).clicked(this, "confirmClicked").getView().setActivated(true);
        aq.id(R.id.btn_toggle_mask_password).clicked(this, "togglePasswordMaskClicked");

        // The popup must exist before the listeners below can fire, since each of them uses it.
        passwordValidationPopup = new PasswordValidationPopup(this);
        //set edit password text changed listener
        EditText editPassword = aq.id(R.id.edit_password).getEditText();

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit: the popup is shown and fed the new text first, then a valid
            // password schedules the popup's dismissal and turns the notice black, while an
            // invalid one keeps the popup open and the notice red.
            @Override
            public void afterTextChanged(Editable s) {
                String editable = s.toString();

                showPasswordValidationPopup();

                passwordValidationPopup.notifyPasswordChanged(editable);

                if (StringUtil.isValidPassword(editable)) {
                    passwordValidationPopup.delayToDismiss();

                    aq.id(R.id.tv_reg_password_notice).textColorId(R.color.black_text);

                } else {
                    aq.id(R.id.tv_reg_password_notice).textColorId(R.color.alert_red);
                }
            }
        });

        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The show/hide button is activated only while the password field has focus.
                aq.id(R.id.btn_toggle_mask_password).getView().setActivated(hasFocus);

                // Leaving the field closes the popup at once; entering it reopens the popup and,
                // for a password that is already valid, only schedules it to close without passing
                // it the current text.
                if (!hasFocus) {
                    if (passwordValidationPopup.isShowing()) {
                        passwordValidationPopup.dismiss();
                    }
                } else {
                    showPasswordValidationPopup();

                    String password = aq.id(R.id.edit_password).getText().toString();
                    if (StringUtil.isValidPassword(password)) {
                        passwordValidationPopup.delayToDismiss();

                    } else {
                        passwordValidationPopup.notifyPasswordChanged(password);
                    }
                }
            }
        });

        EditText editConfirmPassword = aq.id(R.id.edit_confirm_password).getEditText();
        //update validation notice while come out of this edittext
        editConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only leaving the confirm field triggers a check, so typing in it gives no
                // feedback until focus moves elsewhere.
                if (!hasFocus) {
                    checkConfirmPassword();
                }
            }
        });
    }

    /**
     * Sets the confirm notice from both fields: a mismatch wins over emptiness, so password "abc"
     * with an empty confirm shows the mismatch text, and the missing-confirm text appears only
     * when both are empty; matching non-empty values hide the notice.
     */
    private void checkConfirmPassword() {
        String password = aq.id(R.id.edit_password).getText().toString();
        String confirmPassword = aq.id(R.id.edit_confirm_password).getText().toString();

        if (!TextUtils.equals(password, confirmPassword)) {
            aq.id(R.id.tv_reg_confirm_notice)
                    .visible()
                    .textColorId(R.color.alert_red)
                    .text(getString(R.string.reg_confirm_notice));
        } else {
            if (TextUtils.isEmpty(confirmPassword)) {
                aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_miss_confirm_notice))
                        .textColorId(R.color.alert_red);

            } else {
                aq.id(R.id.tv_reg_confirm_notice).invisible();
            }
        }
    }

    private void showPasswordValidationPopup() {
        passwordValidationPopup.showAsDropDown(findViewById(R.id.tv_reg_password_notice), 0, 0);
    }

    /**
     * A failed check only updates the notices; no request is sent until isValid returns true.
     */
    public void confirmClicked(View v) {
        String password = aq.id(R.id.edit_password).getText().toString();
        String confirmPassword = aq.id(R.id.edit_confirm_password).getText().toString();

        if (isValid(password, confirmPassword)) {
            ajaxCreatePassword(password);
        }
    }

    /**
     * Checks the password first and returns before touching the confirm notice when it fails, so
     * that notice keeps whatever it showed before; a valid password resets its notice to the
     * normal text in black. The confirm value is then rejected if empty, then if it differs, and
     * its notice is hidden only when both tests pass.
     */
    private boolean isValid(String password, String confirmPassword) {

        if (!StringUtil.isValidPassword(password)) {
            if (TextUtils.isEmpty(password)) {
                aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_miss_password_notice))
                        .textColorId(R.color.alert_red);

            } else {
                aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice))
                        .textColorId(R.color.alert_red);
            }

            return false;

        } else {
            aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice))
                    .textColorId(R.color.black_text);
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_miss_confirm_notice))
                    .textColorId(R.color.alert_red);

            return false;

        } else if (!confirmPassword.equals(password)) {
            aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_confirm_notice))
                    .textColorId(R.color.alert_red);

            return false;

        } else {
            aq.id(R.id.tv_reg_confirm_notice).invisible();
        }

        return true;
    }

    /**
     * The assignment inside the if flips maskPassword and tests the new value: from the initial
     * true, the first click sets false and shows both fields as plain text with the reg_miss
     * label, and the next click masks them again with the reg_show label.
     */
    public void togglePasswordMaskClicked(View v) {
        EditText editPassword = aq.id(R.id.edit_password).getEditText();
        EditText editConfirmPassword = aq.id(R.id.edit_confirm_password).getEditText();

        if (maskPassword = !maskPassword) {
            editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            aq.id(R.id.btn_toggle_mask_password).text(R.string.reg_show);

        } else {
            editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            aq.id(R.id.btn_toggle_mask_password).text(R.string.reg_miss);
        }
    }

    private void ajaxCreatePassword(String password) {
        // The request always sends country code 852 along with the attach action and the new
        // password.
        final String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/password.json");

        Map<String, Object> params = new HashMap<>();
        params.put("action", "attach");
        params.put("countryCode", "852");
        params.put("password", password);

        // AQuery shows the progress dialog, posts the params and calls ajaxCreatePasswordCb by
        // name when done, so that method must stay public with this (String, JSONObject,
        // AjaxStatus) signature.
        aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxCreatePasswordCb");
    }

    /**
     * A null json, which AQuery gives when the request or its JSON parsing failed, is the only
     * failure test; any parsed response counts as success and moves on to the disconnect step.
     */
    public void ajaxCreatePasswordCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            ajaxDisconnectFb();
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * Runs only after the password request succeeded; its callback is likewise bound by name and
     * must keep its signature.
     */
    private void ajaxDisconnectFb() {
        final String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/connect.json");

        Map<String, Object> params = new HashMap<>();
        params.put("action", "disconnect");
        params.put("type", "facebook");

        aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxDisconnectFbCb");
    }

    public void ajaxDisconnectFbCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxDisconnectFbCb", json);

        // Only a parsed response here finishes the screen, so the caller sees RESULT_OK only after
        // both requests succeeded; a failure at this step leaves the screen open with an alert
        // even though the first request went through.
        if (json != null) {
            complete();
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void complete() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The caller gets RESULT_OK from complete(), or the default cancelled result if the user backs
     * out.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CreatePasswordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
