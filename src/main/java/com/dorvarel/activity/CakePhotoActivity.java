/*
 * Shows one cake photo with its name, which start passes in as intent extras. init reads both
 * values back, falling back to an empty name and a fixed default image. initView then loads the
 * image, sets the name and makes the close view finish the activity.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;

public class CakePhotoActivity extends BaseActivity {

    /**
     * start and init share these keys, so the extras written by one are read back by the other.
     */
    private final static String CAKENAME = "intent.cake.name";
    private final static String CAKEURL = "intent.cake.url";
    private String cakeName;
    private String cakeUrl;

    public static void start(Context context, String cakeName, String cakeUrl) {
        Intent intent = new Intent(context, CakePhotoActivity.class);
        intent.putExtra(CAKENAME , cakeName);
        intent.putExtra(CAKEURL, cakeUrl);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        cakeName = getString(CAKENAME, "");
        cakeUrl = getString(CAKEURL, "https://www.cakeshop.example/Areas/Client/Content/Images/cake/800x800/DY028.jpg");
        AQUtility.debug("cakeName", cakeName);
        AQUtility.debug("cakeUrl", cakeUrl);
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initView() {
        aq.id(R.id.iv_cake).image(cakeUrl);
        aq.id(R.id.tv_name).text(cakeName);
        // closeClicked is bound by its name, so renaming it breaks the close view.
        aq.id(R.id.close_view).clicked(this, "closeClicked");
    }

    public void closeClicked(View view) {
        finish();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_photo;
    }
}
