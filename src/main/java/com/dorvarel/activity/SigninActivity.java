/*
 * Hosts a sign-in fragment in the frame container and chooses between a plain variant and one
 * bound to a Facebook account. The static start methods put the optional Facebook id and access
 * token into the launching intent. init reads them back under the same keys, and initView swaps in
 * the matching fragment.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.SignInFragment;

public class SigninActivity extends BaseActivity {

    /**
     * These keys are shared by the three-argument start() and init(). If only one side changes,
     * init sees null and falls back to the plain sign-in fragment.
     */
    private static final String KEY_BUNDLE_FACEBOOK_ID = "key.bundle.facebook.id";
    private static final String KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN = "key.bundle.facebook.access.token";

    private String fbId;
    private String fbAccessToken;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar_signin, R.string.signin_title);

        fbId = getString(KEY_BUNDLE_FACEBOOK_ID, null);
        fbAccessToken = getString(KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN, null);
        initView();
    }

    private void initView() {
        // Both values are needed for the bound variant, so an id with an empty or null token still
        // shows plain sign-in. replace() drops whatever fragment the frame already held.
        if (TextUtils.isEmpty(fbId) || TextUtils.isEmpty(fbAccessToken)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, SignInFragment.newInstance(), "signIn").commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, SignInFragment.newInstance(fbId, fbAccessToken), "signInBindFacebook").commit();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        Intent i = new Intent(context, SigninActivity.class);
        context.startActivity(i);
    }

    public static void start(Context context, String fbId, String fbAccessToken) {
        Intent i = new Intent(context, SigninActivity.class);
        i.putExtra(KEY_BUNDLE_FACEBOOK_ID, fbId);
        i.putExtra(KEY_BUNDLE_FACEBOOK_ACCESS_TOKEN, fbAccessToken);
        context.startActivity(i);
    }
}
