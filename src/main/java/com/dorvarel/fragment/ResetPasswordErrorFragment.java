/*
 * Shows a password-reset error message when one is given, and offers a button that opens
 * registration.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.android.R;

public class ResetPasswordErrorFragment extends BaseFragment {
    private static final String KEY_MESSAGE = "key.message";

    private String message;

    public ResetPasswordErrorFragment() {
    }

    public static ResetPasswordErrorFragment newInstance(String message) {
        ResetPasswordErrorFragment fragment = new ResetPasswordErrorFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_reset_password_error;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // Read under the same key that newInstance writes into the arguments; a null or empty
        // message leaves the layout's own text in place.
        message = savedInstanceState.getString(KEY_MESSAGE);

        initView();
    }

    private void initView() {
        if (!TextUtils.isEmpty(message)) {
            aq.id(R.id.text_error_message).text(message);
        }

        // The button is wired by method name, so registerClicked must keep that name and its View
        // parameter.
        aq.id(R.id.btn_register).clicked(this, "registerClicked").getView().setActivated(true);
    }

    public void registerClicked(View view) {
        RegisterActivity.start(act);
    }
}
