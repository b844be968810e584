/*
 * Shows a code-entry screen with an underlined resend link whose click handler only writes a debug
 * log.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;

public class InputCodeActivity extends BaseActivity {

    @Override
    protected void init(Bundle savedInstanceState) {

        TextView tv_resend = (TextView) findViewById(R.id.tv_input);
        SpannableString spannableString = new SpannableString(getString(R.string.resend_now));
        // The span runs from 0 to the string's length, so the entire resend text is underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        tv_resend.setText(spannableString);
        // The string names resendClicked, so the method and the string must change together.
        aq.id(tv_resend).clicked(this,"resendClicked");
    }

    public void resendClicked(View v) {
        AQUtility.debug("resend clicked");
    }

    public static void start(Context activity) {
        Intent intent = new Intent(activity, InputCodeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_input_code;
    }
}
