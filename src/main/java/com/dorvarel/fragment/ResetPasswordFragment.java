/*
 * Requests a password reset for a phone number, which newInstance can prefill. The reset button
 * and the keyboard's done action both validate the number, then post the reset request behind a
 * progress dialog. On success, the server's message appears in a dialog whose OK button finishes
 * the activity. A failed request shows an error alert instead.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseFragment;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFragment {
    private static final String KEY_PHONE = "key.phone";

    public ResetPasswordFragment() {
    }

    public static ResetPasswordFragment newInstance(String phone) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PHONE, phone);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // Read with a null default; a prefilled number also shows the prefix label, which is
        // otherwise shown only on focus.
        String phone = savedInstanceState.getString(KEY_PHONE, null);

        initView();

        if (!TextUtils.isEmpty(phone)) {
            aq.id(R.id.et_forgot).text(phone);
            aq.id(R.id.text_phone_prefix).visible();
        }
    }

    private void initView() {
        EditText editText = aq.id(R.id.et_forgot).getEditText();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The done action behaves like the reset button, and resetClicked ignores its view
                // argument, so null is passed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resetClicked(null);
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On blur, the prefix label stays visible while the field has text and is hidden
                // only when the field is empty.
                if (hasFocus) {
                    aq.id(R.id.text_phone_prefix).visible();
                } else if (TextUtils.isEmpty(aq.id(R.id.et_forgot).getText().toString())) {
                    aq.id(R.id.text_phone_prefix).gone();
                }
            }
        });

        aq.id(R.id.b_forgot).clicked(this, "resetClicked").getView().setActivated(true);
    }

    public void resetClicked(View view) {
        closeKeyboard();
        String phone = aq.id(R.id.et_forgot).getText().toString();
        // Invalid numbers never reach the server; the user instead sees an alert asking for
        // re-input.
        if (StringUtil.isValidPhoneNumber(phone)) {
            ajaxReset(phone);
        } else {
            AlertUtil.showAlert(act, act.getString(R.string.data_not_correct),
                                act.getString(R.string.invalid_phone_number), act.getString(R.string.re_input));
        }
    }

    private void ajaxReset(String phone) {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/password.json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "reset");
        // The country code is sent separately as a fixed 852, so the phone parameter carries only
        // the typed text.
        params.put("countryCode", "852");
        params.put("phone", phone);

        // The activity's progress dialog is shown while the request runs, and the result arrives
        // in ajaxResetCb, which is found by name.
        aq.progress(act.getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxResetCb");
    }

    public void ajaxResetCb(String url, JSONObject json, AjaxStatus status) {
        // Any non-null json counts as success, and its message field, empty if absent, becomes the
        // dialog text.
        if (json != null) {
            /* If password reset was requested successfully */
            String msg = json.optString("message");
            showResetSuccessDialog(msg);
        } else {
            /* If reset failed */
            AlertUtil.showAlertError(act, act.getString(R.string.re_input), status);
        }
    }

    private void showResetSuccessDialog(String message) {
        BaseDialog.Builder builder = new BaseDialog.Builder(act);
        builder.setMessage(message)
               .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        act.finish();
                        return true;
                    }
                })
               .setCancelable(false);
        // The dialog cannot be cancelled, so the only way out is OK, which closes the activity.
        Dialog dialog = builder.create();
        aq.show(dialog);
    }
}
