/*
 * Collects a phone number and an optional Octopus card number for registration, then hands both to
 * the hosting RegisterActivity for submission. The phone field carries the seven-character
 * PHONE_PREFIX. A text watcher, a focus listener and a selection listener together keep that
 * prefix in place and keep the cursor after it. trim_number strips the prefix off again before
 * validation and saving. When saved registration data exists, both fields are refilled, and the
 * card number is shown through a masking transformation until the field is first focused.
 * fieldChecker sets all error visuals, switching notice text, colours and the underline drawable
 * applied by underline.
 */
package com.dorvarel.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.android.R;
import com.dorvarel.ui.EditTextCursorWatcher;
import com.dorvarel.util.RegistrationData;
import com.dorvarel.util.StringUtil;
import com.facebook.login.LoginManager;

public class RegistrationFacebookFormFragment extends BaseFragment {
    /**
     * Seven characters long, which is the offset the selection listener relies on, and trim_number
     * splits on its "| " part.
     */
    private static final String PHONE_PREFIX = "+852 | ";
    private StringUtil.MaskNumberTransformationMethod maskNumberTransformationMethod;
    /**
     * True only while a restored card number is displayed masked; the octopus focus listener
     * clears it on the first focus.
     */
    private boolean masking;

    public static RegistrationFacebookFormFragment newInstance() {
        RegistrationFacebookFormFragment fragment = new RegistrationFacebookFormFragment();

        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_registration_facebook_form;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Ends any Facebook login session held by LoginManager each time the fragment initialises.
        LoginManager.getInstance().logOut();

        maskNumberTransformationMethod = new StringUtil.MaskNumberTransformationMethod();
        masking = false;
        initView();
    }

    private void initView() {
        // The button is wired by method name, so registerSubmitClicked must keep that name and its
        // single View parameter.
        aq.id(R.id.b_reg_submit).clicked(this, "registerSubmitClicked").getView().setActivated(true);

        aq.id(R.id.et_reg_phone).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text that no longer begins with the prefix is replaced by the bare
                // prefix, with the cursor at the end; for example, a backspace that turns "+852 |
                // " into "+852 |" restores "+852 | ". Setting the text fires this watcher again,
                // but the new text passes the check, so it does not loop. Empty text is left
                // alone, which lets the blur handler clear the field.
                String text = s.toString();
                if (!TextUtils.isEmpty(text) && !text.startsWith(PHONE_PREFIX)) {
                    EditText editText = aq.id(R.id.et_reg_phone).text(PHONE_PREFIX).getEditText();
                    Selection.setSelection(editText.getText(), editText.getText().length());
                }
            }
        });

        final EditTextCursorWatcher et_reg_phone = (EditTextCursorWatcher) aq.id(R.id.et_reg_phone).getEditText();
        et_reg_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the resume notice is visible, the error underline wins over the focus or
                // default underline.
                final View notice = getActivity().findViewById(R.id.tv_resume_load_phone_notice);
                if(hasFocus){
                    underline(R.drawable.edittext_focused,R.id.et_reg_phone);
                    // Focusing an empty field inserts the prefix, so the user types only the
                    // digits.
                    if (!et_reg_phone.getText().toString().startsWith(PHONE_PREFIX)) {
                        EditText editText = aq.id(R.id.et_reg_phone).text(PHONE_PREFIX).getEditText();
                        Selection.setSelection(editText.getText(), editText.getText().length());
                    } else {
                        et_reg_phone.setSelection(et_reg_phone.getText().length());
                    }
                    if (notice.getVisibility() == View.VISIBLE) {
                        underline(R.drawable.underline_error,R.id.et_reg_phone);
                    }else{
                        underline(R.drawable.edittext_focused,R.id.et_reg_phone);
                    }
                } else {
                    // A field holding just the prefix is emptied on blur, and because the watcher
                    // lets empty text through, it stays empty.
                    if (PHONE_PREFIX.equals(et_reg_phone.getText().toString())) {
                        et_reg_phone.setText("");
                    }
                    if (notice.getVisibility() == View.VISIBLE) {
                        underline(R.drawable.underline_error,R.id.et_reg_phone);
                    }else{
                        underline(R.drawable.edittext_default,R.id.et_reg_phone);
                    }
                }
            }
        });

        et_reg_phone.setOnSelectionChangedListener(new EditTextCursorWatcher.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int sel_start, int sel_end) {
                // Keeps the cursor out of the prefix: once the text is at least seven characters,
                // any selection starting before index 7 is collapsed to 7. For example, tapping at
                // index 2 of "+852 | 9123" puts the cursor just before the "9".
                String text = aq.id(R.id.et_reg_phone).getText().toString();
                if (!TextUtils.isEmpty(text) && text.length() >= 7 && sel_start < 7) {
                    et_reg_phone.setSelection(7);
                }
            }
        });

        /* Auto fill the fields if resuming */
        if (RegistrationData.hasSavedRegistrationData()) {
            RegistrationData registrationData = RegistrationData.getSavedRegistrationData();

            if (registrationData != null) {
                // The restored phone is stored without the prefix, so the prefix is added back
                // here.
                aq.id(R.id.et_reg_phone).text(PHONE_PREFIX + registrationData.getPhone());
                aq.id(R.id.et_reg_octopus).text(registrationData.getOctopusCardNumber());

                // aq still points at the octopus field selected just above, so the listener and
                // the mask apply to the card number.
                EditText editText = aq.getEditText();
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // The first focus while masked wipes the restored number and drops the
                        // mask, so the card number has to be typed again in plain text.
                        if(hasFocus && masking){
                            EditText editText = (EditText)view;
                            editText.setText("");
                            editText.setTransformationMethod(null);
                            masking = false;
                        }
                    }
                });
                masking = true;
                editText.setTransformationMethod(maskNumberTransformationMethod);
            }
        }
    }

    public void registerSubmitClicked(View view) {
        // Only a passing fieldChecker lets the form through, and the host must be a
        // RegisterActivity because its RegistrationData is written directly.
        if (fieldChecker()) {
            RegisterActivity activity = (RegisterActivity) act;
            RegistrationData registrationData = activity.getRegistrationData();
            // The phone is saved without the prefix, the same form the resume path above expects.
            registrationData.setPhone(trim_number(R.id.et_reg_phone).toString());
            registrationData.setOctopusCardNumber(aq.id(R.id.et_reg_octopus).getText().toString());

            activity.closeKeyboard();
            activity.submitForm();
        }
    }

    private boolean fieldChecker() {
        String phone = trim_number(R.id.et_reg_phone).toString();
        String octopusCardNumber = aq.id(R.id.et_reg_octopus).getText().toString();
        // Focus goes to the first bad field, the phone before the card; the card number is
        // optional, so an empty value counts as valid.
        if (!StringUtil.isValidPhoneNumber(phone)) {
            setOnFocus(R.id.et_reg_phone);
        } else if (!TextUtils.isEmpty(octopusCardNumber) && !StringUtil.isValidOctopusNumber(octopusCardNumber)) {
            setOnFocus(R.id.et_reg_octopus);
        }
        // On success, every notice, colour and underline is reset to normal; otherwise each
        // field's visuals are set on their own below.
        if (StringUtil.isValidPhoneNumber(phone) && (TextUtils.isEmpty(octopusCardNumber) || StringUtil.isValidOctopusNumber(octopusCardNumber))) {
            aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.black_text);
            aq.id(R.id.tv_resume_load_phone_notice).gone();
            underline(R.drawable.edittext_default,R.id.et_reg_phone);

            aq.id(R.id.tv_reg_email_notice).invisible();
            aq.id(R.id.tv_reg_octopu_notice).gone();
            aq.id(R.id.tv_octopu_notice).textColorId(R.color.black_text);
            underline(R.drawable.edittext_default,R.id.et_reg_octopus);
            return true;
        } else {
            /* Alert text color for invalid phone */
            if (!StringUtil.isValidPhoneNumber(phone)) {
                // An empty phone gets the missing-phone message, and any other invalid value gets
                // the resume notice text.
                if (phone.equals("")){
                    aq.id(R.id.tv_resume_load_phone_notice).visible().text(getString(R.string.reg_miss_phone_notice));
                } else {
                    aq.id(R.id.tv_resume_load_phone_notice).visible().text(getString(R.string.reg_resume_load_notice));
                }
                aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.alert_red);
                underline(R.drawable.underline_error,R.id.et_reg_phone);
            }else{
                aq.id(R.id.tv_reg_phone_notice).textColorId(R.color.black_text);
                aq.id(R.id.tv_resume_load_phone_notice).gone();
                underline(R.drawable.edittext_default,R.id.et_reg_phone);
            }

            /* Alert text color for invalid Octopus Card Number */
            if (!TextUtils.isEmpty(octopusCardNumber) && !StringUtil.isValidOctopusNumber(octopusCardNumber)) {
                aq.id(R.id.tv_reg_octopu_notice).visible();
                aq.id(R.id.tv_octopu_notice).textColorId(R.color.alert_red);
                underline(R.drawable.underline_error,R.id.et_reg_octopus);
            } else {
                aq.id(R.id.tv_reg_octopu_notice).gone();
                aq.id(R.id.tv_octopu_notice).textColorId(R.color.black_text);
                underline(R.drawable.edittext_default,R.id.et_reg_octopus);
            }
        }
        return false;
    }

    public String trim_number(int id) {
        // Splits on "| " and keeps the part after it, so "+852 | 91234567" gives "91234567". Text
        // without the separator comes back whole. "+852 | " alone gives "+852 ", because split
        // drops the trailing empty part.
        String[] list = aq.id(id).getText().toString().split("\\| ");
        if (list.length == 2) {
            return list[1];
        } else {
            return list[0];
        }
    }

    public void underline(int draw, int editText) {
        EditText txt = (EditText)getActivity().findViewById(editText);
        Drawable image = getResources().getDrawable(draw);
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
        // minimum width and height. It replaces any earlier bottom drawable and clears the other
        // three sides.
        image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
        txt.setCompoundDrawables(null, null, null, image);
    }

    public void setOnFocus(int id) {
        EditText txt = (EditText)getActivity().findViewById(id);
        txt.requestFocus();
    }
}
