/*
 * Hosts the password-reset flow. It first shows ResetPasswordFragment, filled with a phone number
 * when one was passed in, and showResetError swaps in an error fragment. Only the error fragment
 * goes on the back stack, so Back from it returns to the form, while Back from the form leaves the
 * activity.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.ResetPasswordErrorFragment;
import com.dorvarel.fragment.ResetPasswordFragment;

public class ResetPasswordActivity extends BaseActivity {
    private static final String INTENT_PHONE = "intent.phone";

    public static void start(Context context, String phone){
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        // The phone extra is written only when it is non-null; init reads it back with null as the
        // default.
        if(phone != null) {
            intent.putExtra(INTENT_PHONE, phone);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.tb_forgot, R.string.forget_password);
        showResetFragment(getString(INTENT_PHONE, null));
        track("Forget password page");
    }

    private void showResetFragment(String phone){
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, ResetPasswordFragment.newInstance(phone)).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Replaces the form and records the change under "errorFragment", so both Back and Up pop back
     * to the reset form.
     */
    public void showResetError(String message){
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, ResetPasswordErrorFragment.newInstance(message)).addToBackStack("errorFragment").commit();
    }
}
