/*
 * Shows the terms screen with a toolbar whose home button acts as back. Its agree button opens
 * InputCodeActivity.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;

import com.dorvarel.android.R;

public class TermsActivity extends BaseActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_terms;
    }

    @Override
    protected void init(Bundle savedInstanceState) {


        initAppBar(R.id.toolbar, R.string.terms_and_condition);
        // AQuery calls agreeClicked by name, so that method must stay public and take a View.
        aq.id(R.id.b_agree).clicked(this,"agreeClicked");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:

                onBackPressed();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    public static void start(Context context) {
        Intent i = new Intent(context,TermsActivity.class);
        context.startActivity(i);
    }

    public void agreeClicked(View view) {
        AQUtility.debug("agree clicked");
        InputCodeActivity.start(this);
    }
}
