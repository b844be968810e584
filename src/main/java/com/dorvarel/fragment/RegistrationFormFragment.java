/*
 * Drives a registration form: init logs out of any Facebook session, then initView wires the
 * phone, password, confirm, birthday, name and yuu ID fields with text, focus and selection
 * listeners that swap each field's underline drawable and notice text. The phone field keeps
 * PHONE_PREFIX in front of the number. A saved RegistrationData, when present, refills the fields.
 * The submit button calls registerSubmitClicked, which runs fieldChecker and, only when it returns
 * true, copies the field values into the activity's RegistrationData before passing the password
 * to RegisterActivity.submitForm. The yuu ID confirm button hands the trimmed ID to
 * RegisterActivity.checkYuuId, and three public methods show the outcome on the hint and summary
 * views.
 */
package com.dorvarel.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.android.R;
import com.dorvarel.ui.EditTextCursorWatcher;
import com.dorvarel.ui.popup.PasswordValidationPopup;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.RegistrationData;
import com.dorvarel.util.StringUtil;
import com.example.liangmutian.mypicker.DatePickerDialog;
import com.example.liangmutian.mypicker.DateUtil;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.List;

public class RegistrationFormFragment extends BaseFragment {
    private LoginButton loginButton;

    private PasswordValidationPopup passwordValidationPopup;

    /**
     * Holds the one instance that newInstance hands out, so the fragment object and its fields
     * carry over between uses until init runs again.
     */
    private static RegistrationFormFragment registrationFormFragment;

    /**
     * Exactly 7 characters long. The selection listener's hard-coded 7 and trim_number's split on
     * "| " both depend on this exact text.
     */
    private static final String PHONE_PREFIX = "+852 | ";

    /**
     * The first call creates the instance and stores it in the static field; every later call
     * returns that same object rather than a new one.
     */
    public static RegistrationFormFragment newInstance() {
        if (registrationFormFragment == null) {
            registrationFormFragment = new RegistrationFormFragment();
            return registrationFormFragment;
        }
        return registrationFormFragment;
    }

    /**
     * Cached by yuuID() during initView and read later by the click listener and by yuuIdPass, so
     * yuuIdPass must not run before initView.
     */
    private LinearLayout ll_yuu_id_body;
    private LinearLayout yuu_id_remarks;
    private EditText et_get_yuu_id;
    private ImageView click_open_yuu_id;

    /**
     * The mask transformation and the masking flag are set before initView because initView's
     * saved-data path applies the mask and then flips the flag to true.
     */
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        LoginManager.getInstance().logOut();
        maskNumberTransformationMethod = new StringUtil.MaskNumberTransformationMethod();
        masking = false;
        initView();
    }

    /**
     * Shared between initView's restore path and the focus listener it installs: masking is true
     * only while a restored number is shown through this transformation.
     */
    private StringUtil.MaskNumberTransformationMethod maskNumberTransformationMethod;
    private boolean masking;

    /**
     * The password and birthday fields are wired before the phone listeners and the saved-data
     * restore, and the referral code is filled last.
     */
    private void initView() {
        aq.id(R.id.b_reg_submit).clicked(this, "registerSubmitClicked").getView().setActivated(true);
        this.initPasswordFields();
        this.initBirthdayFields();
        this.yuuID();
        // Keeps the prefix in place. Any edit that breaks it resets the whole field to just the
        // prefix and puts the cursor at the end. For example, a backspace that turns "+852 | 9123"
        // into "+852 |9123" leaves "+852 | ". The reset fires this watcher again, but the new text
        // starts with the prefix, so it returns at once. Empty text is allowed so that the
        // focus-loss handler can clear the field.
        aq.id(R.id.et_reg_phone).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (TextUtils.isEmpty(text) || text.startsWith(PHONE_PREFIX)) {
                    return;
                }
                EditText etPhone = aq.id(R.id.et_reg_phone).text(PHONE_PREFIX).getEditText();
                Selection.setSelection(etPhone.getText(), etPhone.getText().length());
            }
        });

        // The cast only succeeds if the layout declares this field as an EditTextCursorWatcher,
        // which supplies the selection callback used below.
        final EditTextCursorWatcher et_reg_phone = (EditTextCursorWatcher) aq.id(R.id.et_reg_phone).getEditText();
        et_reg_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The resume-load notice is made visible by fieldChecker when the phone check
                // fails. While it shows, the error underline wins over the focused or default one.
                View notice = getActivity().findViewById(R.id.tv_resume_load_phone_notice);
                if (hasFocus) {
                    underline(R.drawable.edittext_focused, R.id.et_reg_phone);
                    // On focus, an empty or broken field gets the prefix. A field that already has
                    // it only moves the cursor to the end, so the typed digits are kept.
                    if (!et_reg_phone.getText().toString().startsWith(PHONE_PREFIX)) {
                        EditText etPhone = aq.id(R.id.et_reg_phone).text(PHONE_PREFIX).getEditText();
                        Selection.setSelection(etPhone.getText(), etPhone.getText().length());
                    } else {
                        et_reg_phone.setSelection(et_reg_phone.getText().length());
                    }

                    if (notice.getVisibility() == View.VISIBLE) {
                        underline(R.drawable.underline_error, R.id.et_reg_phone);
                    } else {
                        underline(R.drawable.edittext_focused, R.id.et_reg_phone);
                    }
                } else {
                    // A field left holding only the prefix is cleared. trim_number then yields "",
                    // and fieldChecker shows the missing-phone message instead of the resume-load
                    // one.
                    if (PHONE_PREFIX.equals(et_reg_phone.getText().toString())) {
                        et_reg_phone.setText("");
                    }
                    if (notice.getVisibility() == View.VISIBLE) {
                        underline(R.drawable.underline_error, R.id.et_reg_phone);
                    } else {
                        underline(R.drawable.edittext_default, R.id.et_reg_phone);
                    }
                }
            }
        });
        // Stops the cursor from landing inside the prefix. With "+852 | 9123", a tap at index 3
        // gives selStart 3 < 7, so the cursor moves to 7, just after the prefix. Text shorter than
        // 7 characters is left alone.
        et_reg_phone.setOnSelectionChangedListener(new EditTextCursorWatcher.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                String text = aq.id(R.id.et_reg_phone).getText().toString();
                if (!TextUtils.isEmpty(text) && text.length() >= 7 && selStart < 7) {
                    et_reg_phone.setSelection(7);
                }
            }
        });

        // Refills the form from saved registration data. The phone gets the prefix added back so
        // the text watcher leaves it alone.
        if (RegistrationData.hasSavedRegistrationData()) {
            RegistrationData savedData = RegistrationData.getSavedRegistrationData();
            if (savedData != null) {
                aq.id(R.id.et_reg_first_name).text(savedData.getFirstName());
                aq.id(R.id.et_reg_last_name).text(savedData.getLastName());
                aq.id(R.id.et_reg_email).text(savedData.getEmail());
                aq.id(R.id.et_reg_phone).text(PHONE_PREFIX + savedData.getPhone());
                aq.id(R.id.et_reg_octopus).text(savedData.getOctopusCardNumber());
                EditText editText = aq.getEditText();
                // The first focus on this field while masking is true wipes the restored value and
                // removes the mask. The user then types a fresh number instead of editing masked
                // text, and later focuses change nothing.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (focused && masking) {
                            EditText et = (EditText) view;
                            et.setText("");
                            et.setTransformationMethod(null);
                            masking = false;
                        }
                    }
                });
                masking = true;
                editText.setTransformationMethod(maskNumberTransformationMethod);
            }
        }
        // Prefilled from MainApplication. registerSubmitClicked writes the field's value back
        // there, so an edited code replaces the stored one.
        aq.id(R.id.et_reg_referral_code).text(MainApplication.getReferralCode());
    }

    /**
     * Runs 200 ms later rather than at once. At that point it reads the current top of
     * tv_reg_phone_notice and scrolls the ScrollView so that view sits at its top edge.
     */
    private void scrollToPasswordField() {
        AQUtility.postDelayed(new Runnable() {
            public void run() {
                int top = aq.id(R.id.tv_reg_phone_notice).getView().getTop();
                ((ScrollView) aq.id(R.id.scrollView).getView()).scrollTo(0, top);
            }
        }, 200);
    }

    /**
     * Caches the yuu ID views and wires three handlers: the expand/collapse toggle, the input
     * watcher that clears the error hint, and the confirm button.
     */
    private void yuuID() {
        click_open_yuu_id = aq.id(R.id.click_open_yuu_id).getImageView();
        ll_yuu_id_body = (LinearLayout) getActivity().findViewById(R.id.ll_yuu_id_body);
        yuu_id_remarks = (LinearLayout) getActivity().findViewById(R.id.yuu_id_remarks);
        act.findViewById(R.id.click_open_or_close_yuu_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When collapsing, the icon shows the static image if show_yuu_id already holds an
                // accepted ID, and the unfold image otherwise. Expanding always shows the unfold
                // image.
                if (ll_yuu_id_body.getVisibility() == View.VISIBLE) {
                    ll_yuu_id_body.setVisibility(View.GONE);
                    yuu_id_remarks.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(aq.id(R.id.show_yuu_id).getTextView().getText().toString())) {
                        aq.id(R.id.click_open_yuu_id).image(R.mipmap.yuuid_static);

                    } else {
                        aq.id(R.id.click_open_yuu_id).image(R.mipmap.yuuid_unfold);
                    }
                } else {
                    ll_yuu_id_body.setVisibility(View.VISIBLE);
                    yuu_id_remarks.setVisibility(View.VISIBLE);
                    aq.id(R.id.click_open_yuu_id).image(R.mipmap.yuuid_unfold);
                }
            }
        });

        et_get_yuu_id = aq.id(R.id.et_get_yuu_id).getEditText();
        final TextView yuu_id_err_hint = aq.id(R.id.yuu_id_err_hint_reg).getTextView();
        Button confirm_yuu_id_btn = aq.id(R.id.confirm_yuu_id_btn).getButton();
        // Any edit hides a visible error hint, so a message from yuuIDIncorrect or
        // duplicateRegistration stays only until the user changes the ID.
        et_get_yuu_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (yuu_id_err_hint.getVisibility() == View.VISIBLE) {
                    yuu_id_err_hint.setVisibility(View.GONE);
                }
            }
        });

        confirm_yuu_id_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing. The emptiness test runs on the untrimmed text, so
                // a field holding only spaces passes and sends an empty string.
                if (TextUtils.isEmpty(et_get_yuu_id.getText())) {
                    return;
                } else {
                    String yuuID = et_get_yuu_id.getText().toString().trim();
                    ((RegisterActivity) act).checkYuuId(yuuID);
                }
            }
        });
    }

    /*ID不正确*/
    public void yuuIDIncorrect() {
        // Shows the incorrect-ID message in red. The ID watcher hides it again on the next edit.
        aq.id(R.id.yuu_id_err_hint_reg).visible().text("yuu ID不正確").textColorId(R.color.alert_red);
    }

    /*ID重复输入*/
    public void duplicateRegistration() {
        // Shows the already-registered message in red, and is cleared the same way as
        // yuuIDIncorrect.
        aq.id(R.id.yuu_id_err_hint_reg).visible().text("您輸入的yuu ID已經被登記，請重新輸入。").textColorId(R.color.alert_red);
    }

    /*ID通过*/
    public void yuuIdPass() {
        // Collapses the entry panel and shows the accepted ID as "ID:" plus the trimmed field text, which
        // registerSubmitClicked later splits on ":".
        ll_yuu_id_body.setVisibility(View.GONE);
        yuu_id_remarks.setVisibility(View.GONE);
        aq.id(R.id.show_yuu_id).text("ID:" + et_get_yuu_id.getText().toString().trim());
        // Leaves the same collapsed-with-ID state that the toggle handler recognises by a
        // non-empty show_yuu_id.
        aq.id(R.id.click_open_yuu_id).image(R.mipmap.yuuid_static);
    }

    /**
     * The birthday field never shows the soft keyboard. Gaining focus opens the date dialog, and
     * losing focus dismisses it and resets the notice and the select-button styling.
     */
    private void initBirthdayFields() {
        final EditText et_reg_birthday = (EditText) getActivity().findViewById(R.id.et_reg_birthday);
        et_reg_birthday.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final Button tv_reg_birthday_select = (Button) getActivity().findViewById(R.id.tv_reg_birthday_select);
        et_reg_birthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Applied on every focus change. Disabling the keyboard is done at focus time, and
                // closeKeyboard hides any keyboard already open.
                et_reg_birthday.setShowSoftInputOnFocus(false);
                closeKeyboard();
                View no_input_notice = getActivity().findViewById(R.id.tv_reg_no_input_birthday_notice);
                if (!hasFocus) {
                    // dateDialog was created by the earlier gain of focus. Dismissing the dialog
                    // also clears focus, which re-enters this branch with the dialog already gone.
                    dateDialog.dismiss();
                    if (TextUtils.isEmpty(et_reg_birthday.getText().toString())) {
                        // An empty birthday turns the cannot-change-after-registration notice red.
                        // A filled one hides the missing-birthday notice and shows the same text
                        // in black.
                        aq.id(R.id.tv_reg_birthday_notice).text("生日日期註冊後不能修改").textColorId(R.color.alert_red);
                    } else {
                        if (no_input_notice.getVisibility() == View.VISIBLE) {
                            no_input_notice.setVisibility(View.GONE);
                        }
                        aq.id(R.id.tv_reg_birthday_notice).text("生日日期註冊後不能修改").textColorId(R.color.black_text);
                    }
                    tv_reg_birthday_select.setTextColor(getResources().getColor(R.color.darker_gray));
                    Drawable drawable2 = getResources().getDrawable(R.drawable.showpassword_default_copy);
                    drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
                    tv_reg_birthday_select.setCompoundDrawables(null, null, null, drawable2);
                } else {
                    tv_reg_birthday_select.setTextColor(getResources().getColor(R.color.orange_register));
                    Drawable drawable2 = getResources().getDrawable(R.drawable.showpassword_enter_copy);
                    drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
                    tv_reg_birthday_select.setCompoundDrawables(null, null, null, drawable2);
                    if (TextUtils.isEmpty(et_reg_birthday.getText().toString())) {
                        // With no date yet, the picker opens on 2000-01-01.
                        showDateDialog(DateUtil.getDateForString(("2000-01-01")), et_reg_birthday);
                    } else {
                        // The field holds "DD/MM", so "15/08" becomes "2000-08-15". The year is
                        // fixed at 2000 because only day and month are kept.
                        String[] splitDate = et_reg_birthday.getText().toString().split("/");
                        String selectDate = "2000-" + splitDate[1] + "-" + splitDate[0];
                        showDateDialog(DateUtil.getDateForString(selectDate), et_reg_birthday);
                    }
                }
            }
        });

        // Tapping the button only requests focus; the focus listener above then opens the picker.
        tv_reg_birthday_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_reg_birthday.requestFocus();
            }
        });
    }

    //配置日期显示弹窗
    private Dialog dateDialog;
    /**
     * Builds and shows a fresh picker on each call and stores it in dateDialog so the birthday
     * focus listener can dismiss it. beginDate is read as year, month and day at indexes 0, 1 and
     * 2, and each is passed reduced by one. The upper limits come from today's date.
     */
    private void showDateDialog(List<Integer> beginDate, final EditText et) {
        //选择日期 弹窗
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(act);
        //设置日期选择回调
        builder.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int[] date) {
                // Writes day then month, zero-padded, as "DD/MM", dropping the year. For example,
                // month 8 and day 5 give "05/08". registerSubmitClicked later parses index 0 as
                // the day and index 1 as the month.
                et.setText((date[2] > 9 ? "" + date[2] : "0" + date[2]) + "/" + (date[1] > 9 ? "" + date[1] : "0" + date[1]));
            }

            @Override
            public void onCancel() {

            }
        })
                //设置选中年
                .setSelectYear(beginDate.get(0)-1)
                //设置选中月
                .setSelectMonth(beginDate.get(1)-1)
                //设置选中日
                .setSelectDay(beginDate.get(2)-1);

        //设置最大选择年
        builder.setMaxYear(DateUtil.getYear());
        //设置最大选择月
        builder.setMaxMonth((int)DateUtil.getDateForString(DateUtil.getToday()).get(1));
        //设置最大选择日
        builder.setMaxDay((int)DateUtil.getDateForString(DateUtil.getToday()).get(2));


        dateDialog = builder.create();
        dateDialog.show();
        // Clearing focus on dismiss triggers the birthday blur branch, so the notices update
        // whether the user picked a date or cancelled.
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et.clearFocus();
            }
        });

    }

    /**
     * Wires the password and confirm fields, the live rule popup, the show/hide toggle, the
     * keyboard-dismiss touch on the root layout, and the name/octopus/email listeners through
     * textChange.
     */
    private void initPasswordFields() {
        passwordValidationPopup = new PasswordValidationPopup(act);

        final EditText et_reg_password = (EditText) getActivity().findViewById(R.id.et_reg_password);

        et_reg_password.setTypeface(Typeface.DEFAULT);
        et_reg_password.setTransformationMethod(new PasswordTransformationMethod());
        // Each keystroke posts its own delayed check of the text as it was at that moment. After
        // 300 ms the popup is shown under the notice and given that text. An invalid password
        // turns the notice to the error colour; a valid one resets the colour and schedules the
        // popup to close.
        et_reg_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String pw = s.toString();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        passwordValidationPopup.showAsDropDown(getActivity().findViewById(R.id.tv_reg_password_notice), 0, 0);
                        passwordValidationPopup.notifyPasswordChanged(pw);
                        if (!StringUtil.isValidPassword(pw)) {
                            aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice)).textColorId(R.color.reg_text_error);
                        } else {
                            aq.id(R.id.tv_reg_password_notice).textColorId(R.color.reg_text_deafult);
                            passwordValidationPopup.delayToDismiss();
                        }
                    }
                }, 300);
            }
        });
        final Button tv_reg_password_show = (Button) getActivity().findViewById(R.id.tv_reg_password_show);
        et_reg_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // On blur the underline resets to default, the notice turns red or black depending
                // on the password rule, the show button is greyed and the popup closes.
                if (!hasFocus) {
                    underline(R.drawable.edittext_default, R.id.et_reg_password);
                    if (!StringUtil.isValidPassword(et_reg_password.getText().toString())) {
                        aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice)).textColorId(R.color.alert_red);
                    } else {
                        aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice)).textColorId(R.color.black_text);
                    }
                    tv_reg_password_show.setTextColor(getResources().getColor(R.color.darker_gray));
                    Drawable drawable = getResources().getDrawable(R.drawable.showpassword_default);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv_reg_password_show.setCompoundDrawables(null, null, null, drawable);
                    passwordValidationPopup.dismiss();
                } else {
                    // On focus the popup opens at once. It is scheduled to close if the current
                    // text already passes, and the view scrolls so the password area is in sight.
                    underline(R.drawable.edittext_focused, R.id.et_reg_password);
                    passwordValidationPopup.showAsDropDown(getActivity().findViewById(R.id.tv_reg_password_notice), 0, 0);
                    if (StringUtil.isValidPassword(et_reg_password.getText().toString())) {
                        passwordValidationPopup.delayToDismiss();
                    }
                    scrollToPasswordField();
                    tv_reg_password_show.setTextColor(getResources().getColor(R.color.orange_register));
                    Drawable drawable = getResources().getDrawable(R.drawable.showpassword_enter);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv_reg_password_show.setCompoundDrawables(null, null, null, drawable);
                }
            }
        });

        //点击时滚动到密码栏
        et_reg_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPasswordField();
            }
        });
        final EditText et_reg_confirm = aq.id(R.id.et_reg_confirm).getEditText();
        et_reg_confirm.setTypeface(Typeface.DEFAULT);
        et_reg_confirm.setTransformationMethod(new PasswordTransformationMethod());
        et_reg_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    underline(R.drawable.edittext_default, R.id.et_reg_confirm);
                    aq.id(R.id.tv_reg_confirm_notice).invisible();
                    // The mismatch test comes first, so the missing-confirm text appears only when
                    // both fields are empty. For example, password "abc" with confirm "" shows the
                    // mismatch message, not the missing one.
                    if (!et_reg_confirm.getText().toString().equals(et_reg_password.getText().toString())) {
                        aq.id(R.id.tv_reg_confirm_notice).visible().textColorId(R.color.alert_red).text(getString(R.string.reg_confirm_notice));
                    } else if (et_reg_confirm.getText().toString().length() == 0) {
                        aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_miss_confirm_notice)).textColorId(R.color.alert_red);
                    } else {
                        aq.id(R.id.tv_reg_confirm_notice).invisible();
                    }
                } else {
                    underline(R.drawable.edittext_focused, R.id.et_reg_confirm);
                }
            }
        });
        et_reg_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-compares against the current password on every keystroke, showing the
                // mismatch notice until the two match. Clearing the field to empty leaves the
                // notice as it was.
                String pwc = et_reg_confirm.getText().toString();
                if (!"".equals(pwc)) {
                    String pw = aq.id(R.id.et_reg_password).getText().toString();
                    aq.id(R.id.tv_reg_confirm).textColorId(R.color.gray_dark);
                    if (TextUtils.isEmpty(pwc) || !pwc.equals(pw)) {
                        aq.id(R.id.tv_reg_confirm_notice).visible();
                        aq.id(R.id.tv_reg_confirm_notice).textColorId(R.color.alert_red).text(getString(R.string.reg_confirm_notice));
                    } else {
                        aq.id(R.id.tv_reg_confirm_notice).invisible();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RelativeLayout rtl_registration = (RelativeLayout) getActivity().findViewById(R.id.rtl_registration);
        // A touch on the layout background hides the keyboard for whichever view has focus. It
        // returns the result of hideSoftInputFromWindow, so the touch counts as consumed only when
        // a keyboard was actually hidden.
        rtl_registration.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getActivity().getCurrentFocus();
                if (focused == null) {
                    return false;
                }
                return imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        });

        // buttonShow is state private to this listener and starts true, so the first click reveals
        // both fields and the next hides them again. Both fields always switch together, and a
        // valid password also closes the popup.
        tv_reg_password_show.setOnClickListener(new View.OnClickListener() {
            boolean buttonShow = true;

            @Override
            public void onClick(View v) {
                if (buttonShow) {
                    et_reg_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_reg_confirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    tv_reg_password_show.setText(R.string.reg_miss);
                    buttonShow = !buttonShow;
                } else {
                    et_reg_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_reg_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    tv_reg_password_show.setText(R.string.reg_show);
                    buttonShow = !buttonShow;
                }
                if (StringUtil.isValidPassword(aq.id(R.id.et_reg_password).getText().toString())) {
                    passwordValidationPopup.dismiss();
                }
            }
        });

        // isChange is true in every call here, so each field keeps the error underline while its
        // notice is visible.
        textChange("error_last_name", R.id.et_reg_last_name, R.id.last_name, true);
        textChange("error_first_name", R.id.et_reg_first_name, R.id.first_name, true);
        textChange("et_reg_octopus", R.id.et_reg_octopus, R.id.tv_reg_octopu_notice, true);
        textChange("et_reg_email", R.id.et_reg_email, R.id.tv_reg_email_notice, true);
    }

    /**
     * Only the two name tags react to typing: they restore the focused underline and hide the name
     * error. For every tag, the focus listener picks error, focused or default underline from
     * focus state and from whether noticeId's view is visible.
     */
    public void textChange(final String tag, final int id, final int noticeId, final boolean isChange) {
        final EditText text = (EditText) getActivity().findViewById(id);
        final View viewChange = getActivity().findViewById(noticeId);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tag.equals("error_last_name")) {
                    underline(R.drawable.edittext_focused, id);
                    aq.id(R.id.last_name).invisible();
                }
                if (tag.equals("error_first_name")) {
                    underline(R.drawable.edittext_focused, id);
                    aq.id(R.id.first_name).invisible();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isChange) {
                        if (viewChange.getVisibility() == View.VISIBLE) {
                            underline(R.drawable.underline_error, id);
                        } else {
                            underline(R.drawable.edittext_default, id);
                        }
                    } else {
                        underline(R.drawable.edittext_default, id);
                    }
                } else {
                    if (isChange) {
                        if (viewChange.getVisibility() == View.VISIBLE) {
                            underline(R.drawable.underline_error, id);
                        } else {
                            underline(R.drawable.edittext_focused, id);
                        }
                    } else {
                        underline(R.drawable.edittext_focused, id);
                    }
                }
            }
        });
    }

    /*toString 去除special Char*/
    public String trim_number(int id) {
        String trim = aq.id(id).getText().toString();
        String[] split = trim.split("\\| ");
        String trim_number = "";
        if (split.length == 2) {
            trim_number = split[1];
        } else {
            trim_number = split[0];
        }
        return trim_number;
    }

    /**
     * Copies the form into the activity's RegistrationData only after fieldChecker passes. The
     * phone is stored without the prefix and the referral code is pushed back to MainApplication
     * before submitForm receives the password.
     */
    public void registerSubmitClicked(View v) {
        if (fieldChecker()) {
            //Do registration
            RegisterActivity act = (RegisterActivity) this.act;
            RegistrationData registrationData = act.getRegistrationData();
            registrationData.setFirstName(aq.id(R.id.et_reg_first_name).getText().toString());
            registrationData.setLastName(aq.id(R.id.et_reg_last_name).getText().toString());
            registrationData.setEmail(aq.id(R.id.et_reg_email).getText().toString());
            registrationData.setPhone(trim_number(R.id.et_reg_phone).toString());
            if(TextUtils.isEmpty(aq.id(R.id.show_yuu_id).getText().toString())) {
                registrationData.setYuuId(null);
            }else {
                // show_yuu_id holds "ID:" plus the ID as written by yuuIdPass, so index 1 is the
                // ID. Any further ":" inside the ID would cut it short.
                registrationData.setYuuId(aq.id(R.id.show_yuu_id).getText().toString().split(":")[1]);
            }
            // fieldChecker has guaranteed a non-empty birthday. The "DD/MM" text written by the
            // date dialog gives the day at index 0 and the month at index 1, so "05/08" yields day
            // 5 and month 8.
            String[] splitDate = aq.id(R.id.et_reg_birthday).getText().toString().split("/");
            registrationData.setBday(Integer.parseInt(splitDate[0]));
            registrationData.setBmonth(Integer.parseInt(splitDate[1]));
            registrationData.setOctopusCardNumber(aq.id(R.id.et_reg_octopus).getText().toString());
            MainApplication.setReferralCode(aq.id(R.id.et_reg_referral_code).getText().toString());
            act.closeKeyboard();
            act.submitForm(aq.id(R.id.et_reg_password).getText().toString());
        }
    }

    /**
     * Works in two passes. The first chain focuses the first failing field in form order: last
     * name, first name, phone, password, confirm, email, octopus, birthday. The second pass
     * decides the result and paints notices: when phone, password and confirm all pass it walks
     * the remaining checks, otherwise the else branch repaints every field's notice and returns
     * false.
     */
    private boolean fieldChecker() {
        String last_name = aq.id(R.id.et_reg_last_name).getText().toString();
        String first_name = aq.id(R.id.et_reg_first_name).getText().toString();
        String email = aq.id(R.id.et_reg_email).getText().toString();
        String password = aq.id(R.id.et_reg_password).getText().toString();
        String confirm = aq.id(R.id.et_reg_confirm).getText().toString();
        String phone = trim_number(R.id.et_reg_phone).toString();
        String octopu = aq.id(R.id.et_reg_octopus).getText().toString();
        String birthday = aq.id(R.id.et_reg_birthday).getText().toString();

        if (last_name.equals("") == true) {
            setOnFocus(R.id.et_reg_last_name);
        } else if (first_name.equals("") == true) {
            setOnFocus(R.id.et_reg_first_name);
        } else if (StringUtil.isValidPhoneNumber(phone) == false) {
            setOnFocus(R.id.et_reg_phone);
        } else if (StringUtil.isValidPassword(password) == false) {
            setOnFocus(R.id.et_reg_password);
        } else if (password.contentEquals(confirm) == false) {
            setOnFocus(R.id.et_reg_confirm);
        } else if (TextUtils.isEmpty(email) == false && StringUtil.isValidEmail(email) == false) {
            setOnFocus(R.id.et_reg_email);
        } else if (TextUtils.isEmpty(octopu) == false && StringUtil.isValidOctopusNumber(octopu) == false && verify(octopu) == false) {
            setOnFocus(R.id.et_reg_octopus);
        } else if (TextUtils.isEmpty(birthday)) {
            setOnFocus(R.id.et_reg_birthday);
        }

        boolean flag = false;
        // An empty confirm fails here even when the password matches it. The empty-password case
        // is already rejected by isValidPassword.
        if (StringUtil.isValidPhoneNumber(phone) == true && StringUtil.isValidPassword(password) == true && password.contentEquals(confirm) == true && confirm.equals("") == false) {
            if (first_name.equals("") == false && last_name.equals("") == false) {
                if (TextUtils.isEmpty(email) == true || StringUtil.isValidEmail(email) == true) {
                    if (!TextUtils.isEmpty(birthday)) {
                        // Once past this check, a non-empty number must still pass verify below. A
                        // number accepted by isValidOctopusNumber but failing the checksum ends
                        // with the error notice and a false result.
                        if (TextUtils.isEmpty(octopu) == true || StringUtil.isValidOctopusNumber(octopu) == true) {
                            // Before the final octopus and name checks, the phone, birthday, email
                            // and octopus notices are reset to their passing state.
                            aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.black_text);
                            aq.id(R.id.tv_resume_load_phone_notice).gone();
                            aq.id(R.id.tv_reg_no_input_birthday_notice).gone();
                            underline(R.drawable.edittext_default, R.id.et_reg_phone);
                            aq.id(R.id.tv_reg_email_notice).invisible();
                            underline(R.drawable.edittext_default, R.id.et_reg_email);
                            aq.id(R.id.tv_reg_octopu_notice).gone();
                            aq.id(R.id.tv_octopu_notice).textColorId(R.color.black_text);
                            underline(R.drawable.edittext_default, R.id.et_reg_octopus);

                            boolean tag = false;
                            if (TextUtils.isEmpty(octopu) == false) {

                                if (!verify(octopu)) {
                                    aq.id(R.id.tv_reg_octopu_notice).visible();
                                    aq.id(R.id.tv_octopu_notice).textColorId(R.color.alert_red);
                                    underline(R.drawable.underline_error, R.id.et_reg_octopus);
                                } else {
                                    aq.id(R.id.tv_reg_octopu_notice).gone();
                                    aq.id(R.id.tv_octopu_notice).textColorId(R.color.black_text);
                                    underline(R.drawable.edittext_default, R.id.et_reg_octopus);
                                    tag = true;
                                }
                            } else {
                                tag = true;
                            }
                            if (tag) {
                                // Both names are checked even if the first fails, so each one
                                // shows its own message. Focus ends on first name when both fail,
                                // because it is requested last.
                                boolean espect_first_true = true;
                                /*判斷last name*/
                                if (isSpecialChar(last_name) == false) {
                                    aq.id(R.id.last_name).text("只限輸入中英文");
                                    aq.id(R.id.last_name).visible();
                                    underline(R.drawable.underline_error, R.id.et_reg_last_name);
                                    setOnFocus(R.id.et_reg_last_name);
                                    espect_first_true = false;
                                } else {
                                    aq.id(R.id.last_name).invisible();
                                }
                                /*判斷first name*/
                                boolean expect_second_true = true;
                                if (isSpecialChar(first_name) == false) {
                                    aq.id(R.id.first_name).text("只限輸入中英文");
                                    aq.id(R.id.first_name).visible();
                                    underline(R.drawable.underline_error, R.id.et_reg_first_name);
                                    setOnFocus(R.id.et_reg_first_name);
                                    expect_second_true = false;
                                } else {
                                    aq.id(R.id.first_name).invisible();
                                }

                                if (espect_first_true == true && expect_second_true == true) {
                                    tag = true;
                                } else {
                                    tag = false;
                                }
                            }

                            if (tag) {
                                flag = true;
                            }

                        }
                    }

                }
            }
        } else {
            // Failure path: every field's notice is recomputed so that all current errors show at
            // once, and the empty cases get their own missing-value texts.
            if (StringUtil.isValidPassword(password) == false) {
                if (password.equals("")) {
                    aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_miss_password_notice)).textColorId(R.color.alert_red);
                } else {
                    aq.id(R.id.tv_reg_password_notice).text(getString(R.string.reg_password_notice)).textColorId(R.color.alert_red);
                }
                underline(R.drawable.underline_error, R.id.et_reg_password);
            }
            if (password.contentEquals(confirm) == false || confirm.equals("")) {
                if (confirm.equals("")) {
                    aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_miss_confirm_notice)).textColorId(R.color.alert_red);
                } else {
                    aq.id(R.id.tv_reg_confirm_notice).visible().text(getString(R.string.reg_confirm_notice)).textColorId(R.color.alert_red);
                }
                underline(R.drawable.underline_error, R.id.et_reg_confirm);
            }
            if (StringUtil.isValidPhoneNumber(phone) == false) {
                if (phone.equals("")) {
                    aq.id(R.id.tv_resume_load_phone_notice).visible().text(getString(R.string.reg_miss_phone_notice));
                } else {
                    aq.id(R.id.tv_resume_load_phone_notice).visible().text(getString(R.string.reg_resume_load_notice));
                }
                aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.alert_red);
                underline(R.drawable.underline_error, R.id.et_reg_phone);
            } else {
                aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.black_text);
                aq.id(R.id.tv_resume_load_phone_notice).gone();
                underline(R.drawable.edittext_default, R.id.et_reg_phone);
            }
            if (TextUtils.isEmpty(birthday)) {
                aq.id(R.id.tv_reg_no_input_birthday_notice).visible().text("請輸入生日日期").textColorId(R.color.alert_red);
                aq.id(R.id.tv_reg_birthday_notice).text("生日日期註冊後不能修改").textColorId(R.color.alert_red);
                underline(R.drawable.underline_error, R.id.et_reg_birthday);
            } else {
                aq.id(R.id.tv_reg_birthday_notice).textColorId(R.color.black_text);
                aq.id(R.id.tv_reg_no_input_birthday_notice).gone();
                underline(R.drawable.edittext_default, R.id.et_reg_birthday);
            }
            /*判斷last name*/
            if (last_name.equals("")) {
                aq.id(R.id.last_name).visible();
                underline(R.drawable.underline_error, R.id.et_reg_last_name);
            } else if (isSpecialChar(last_name) == false) {
                aq.id(R.id.last_name).text("只限輸入中英文");
                aq.id(R.id.last_name).visible();
                underline(R.drawable.underline_error, R.id.et_reg_last_name);
                setOnFocus(R.id.et_reg_last_name);
            } else {
                aq.id(R.id.last_name).invisible();
            }
            /*判斷first name*/
            if (first_name.equals("")) {
                aq.id(R.id.first_name).visible();
                underline(R.drawable.underline_error, R.id.et_reg_first_name);
            } else if (isSpecialChar(first_name) == false) {
                aq.id(R.id.first_name).text("只限輸入中英文");
                aq.id(R.id.first_name).visible();
                underline(R.drawable.underline_error, R.id.et_reg_first_name);
                setOnFocus(R.id.et_reg_first_name);
            } else {
                aq.id(R.id.first_name).invisible();
            }
            if (TextUtils.isEmpty(email) == false && StringUtil.isValidEmail(email) == false) {
                aq.id(R.id.tv_reg_email_notice).visible();
                underline(R.drawable.underline_error, R.id.et_reg_email);
            } else {
                aq.id(R.id.tv_reg_email_notice).invisible();
                underline(R.drawable.edittext_default, R.id.et_reg_email);
            }
            // The same both-checks-fail rule as the first pass, so here a number passing
            // isValidOctopusNumber alone shows no error.
            if (TextUtils.isEmpty(octopu) == false && StringUtil.isValidOctopusNumber(octopu) == false && verify(octopu) == false) {
                aq.id(R.id.tv_reg_octopu_notice).visible();
                aq.id(R.id.tv_octopu_notice).textColorId(R.color.alert_red);
                underline(R.drawable.underline_error, R.id.et_reg_octopus);
            } else {
                aq.id(R.id.tv_reg_octopu_notice).gone();
                aq.id(R.id.tv_octopu_notice).textColorId(R.color.black_text);
                underline(R.drawable.edittext_default, R.id.et_reg_octopus);
            }
            flag = false;
        }
        return flag;
    }

    /*中英文及空格判断正则*/
    public static boolean isSpecialChar(String str) {
        String regex = "^[\\u4e00-\\u9fa5A-Za-z ]+$";
        boolean flag = false;
        if (str.matches(regex)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Sets the drawable, at its minimum size, as the field's bottom compound drawable. The left,
     * top and right drawables are set to null at the same time.
     */
    public void underline(int xml, int id) {
        final EditText text = (EditText) getActivity().findViewById(id);
        Drawable drawable = getResources().getDrawable(xml);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        text.setCompoundDrawables(null, null, null, drawable);
    }

    /**
     * Requesting focus fires the field's focus listener, so its underline and notice logic runs as
     * a side effect.
     */
    public void setOnFocus(int id) {
        ((EditText) getActivity().findViewById(id)).requestFocus();
    }

    /**
     * Drops the stored username and password credentials, keeps only the Facebook user id and
     * token, and finishes the activity with result code RESULT_FIRST_USER + 1 for the caller to
     * tell apart.
     */
    private void facebookLogin(LoginResult result) {
        AccessToken accessToken = result.getAccessToken();
        String userId = accessToken.getUserId();
        String fbToken = accessToken.getToken();
        AQUtility.debug("auth with fbtoken", userId + ":" + accessToken.getExpires());
        ProfileManager pm = ProfileManager.getDefault();
        pm.logout();
        pm.setCredential(null, null);
        pm.setFBCredential(userId, fbToken);
        act.setResult(Activity.RESULT_FIRST_USER + 1);
        act.finish();
    }



    // octupu號碼認證邏輯
    public boolean verify(String omsEID) {
        if (omsEID.length() <= 8) {
            return false;
        }
        String header = omsEID.substring(0, omsEID.length() - 1);
        String checker = omsEID.substring(omsEID.length() - 1);

        // 第一步算法
        int result = 0;// 结果
        // position walks the doubled digits and temp_count the plain digit just after each one.
        // Both move left by two per pass and are skipped once negative, so the loop's later passes
        // add nothing.
        int position = header.length() - 2;
        int temp_count = position + 1;
        for (int i = 0; i < header.length(); i++) { // 按单双数拆分
            // 单数
            if (position >= 0) {
                String temp_str = header.substring(position, position + 1);
                String multiply_str = String.valueOf(stringToInt(temp_str) * 2);// 乘以2
                if (multiply_str.length() >= 2) {
                    // 拆分栏位
                    for (int j = 0; j < multiply_str.length(); j++) {
                        String temp_str2 = multiply_str.substring(j, j + 1);
                        result = result + stringToInt(temp_str2);
                    }
                } else { // 单栏位
                    result = result + stringToInt(multiply_str);
                }
            }
            // 双数
            if (temp_count >= 0) {
                String temp_str3 = header.substring(temp_count, temp_count + 1);
                result = result + stringToInt(temp_str3);
            }
            position = position - 2;
            temp_count = position + 1;

        }
        // 第二部算法

        String calculate_str1 = String.valueOf((result * 9));
        // The last character of result * 9 is the expected check digit. Taking the last character
        // again leaves it unchanged.
        String calculate_str2 = calculate_str1.substring(calculate_str1.length() - 1);
        String verify_result_str = calculate_str2.substring(calculate_str2
                .length() - 1);
        // 对比校验码
        return checker.toString().equals(verify_result_str.toString());
    }

    /**
     * Any non-numeric text gives 0 after its stack trace is printed, so verify counts letters as
     * zero digits instead of failing.
     */
    public int stringToInt(String str) {
        int temp = 0;
        try {
            temp = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return temp;
    }


    /**
     * Supplies the layout resource for this form; every view id looked up above must exist in it.
     */
    @Override
    protected int getContainerView() {
        return R.layout.fragment_registration_form;
    }


}
