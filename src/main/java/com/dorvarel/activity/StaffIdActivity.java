/*
 * Asks for a staff code and sends it to the prelogin endpoint. On HTTP 200 it saves the code under
 * pref.staff.code, closes this screen and opens the walkthrough. The submit button and the
 * keyboard's enter or done action both lead to submitClicked. The staffCode field carries the
 * submitted value through to the response callback, so the saved code is the one that was sent.
 */
package com.dorvarel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.AlertUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StaffIdActivity extends BaseActivity {
    private String staffCode;

    @Override
    protected int getLayout() {
        return R.layout.activity_staff_id;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initView();
        track("Input Staff ID Page");
    }

    private void initView() {
        // The click handler is bound by method name, so submitClicked must stay public, keep this
        // exact name and take a View parameter.
        aq.id(R.id.btn_submit).clicked(this, "submitClicked");
        aq.id(R.id.edit_staff_code).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions arrive with a null event, so the null check lets the done action
                // through. Returning false leaves the event unconsumed.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitClicked(null);
                }
                return false;
            }
        });
    }

    /**
     * The body is empty and does not call super, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void submitClicked(View v) {
        String code = aq.id(R.id.edit_staff_code).getText().toString();
        // Only an empty field is rejected here; text made only of spaces is still sent.
        if (!TextUtils.isEmpty(code)) {
            staffCode = code;
            ajaxStaffCode();
            closeKeyboard();
        } else {
            showToast(R.string.invalid_staff_id);
        }
    }

    private void ajaxStaffCode() {
        String url = SECURE + "/api/v1/mx1/prelogin.json";
        Map<String, Object> params = new HashMap<>();
        params.put("code", staffCode);
        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxStaffCodeCb");
    }

    public void ajaxStaffCodeCb(String url, JSONObject json, AjaxStatus status) {
        // Only an exact 200 counts as success; any other status shows the error alert and keeps
        // this screen open for another try.
        if (status.getCode() == 200) {
            PrefUtility.put("pref.staff.code", staffCode);
            finish();
            WalkthroughActivity.start(this);
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }
}
