/*
 * Shows the web game layout and, on init, only writes a debug log.
 */
package com.dorvarel.activity;

import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;

public class LinkActivity extends BaseActivity {


    @Override
    protected void init(Bundle savedInstanceState) {
        AQUtility.debug("link parse!");
    }


    @Override
    protected int getLayout() {
        return R.layout.activity_webgame;
    }
}
