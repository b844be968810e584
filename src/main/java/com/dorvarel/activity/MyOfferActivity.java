/*
 * Shows the user's offers by placing a rewards list fragment in the frame and a titled toolbar
 * above it. The start overloads build the launching intent, optionally with a pending navigation
 * action or a queue-check flag. init reads that action, clears it from the intent, and passes it
 * to the fragment only when it asks for the latest rewards. changeTitle lets other code update the
 * toolbar title, and the home button behaves like back.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.MIRewardsListFragment;

public class MyOfferActivity extends BaseActivity {
    private static final String INTENT_ACTION = "intent.action";
    private static String INTENT_QUEUE;

    private boolean isList = false;
    private boolean isCheck = false;
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, MyOfferActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context such
        // as the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static void start(Context ctx, NavDrawerActivity.IntentAction action) {
        Intent i = new Intent(ctx, MyOfferActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null) {
            // A null action adds no extra, so init then reads null and forwards nothing.
            i.putExtra(INTENT_ACTION, action);
        }
        ctx.startActivity(i);
    }

    public static void start(Context ctx, Boolean checkQueue) {
        Intent i = new Intent(ctx, MyOfferActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(INTENT_QUEUE, checkQueue);
        ctx.startActivity(i);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_my_offers;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        String title = getString(R.string.my_offer);
	    isCheck = getBoolean(INTENT_QUEUE, false);
        Intent intent = getIntent();
        NavDrawerActivity.IntentAction pendingAction = null;
        if (intent != null) {
            pendingAction = get(NavDrawerActivity.IntentAction.class, INTENT_ACTION);
            // Removing the extra once it has been read means later reads of this same intent no
            // longer see the action.
            intent.removeExtra(INTENT_ACTION);
        }

        FragmentManager fm = getSupportFragmentManager();
        MIRewardsListFragment frag = MIRewardsListFragment.newInstance();
        // commit() only schedules the transaction, so the pending action assigned below is already
        // on the fragment object when its lifecycle runs.
        fm.beginTransaction().replace(R.id.frame, frag).commit();
        initAppBar(R.id.toolbar, title);
        // Only REWARED_LATEST is forwarded; any other action read from the intent is dropped.
        if (pendingAction != null && pendingAction == NavDrawerActivity.IntentAction.REWARED_LATEST) {
            frag.mPendingAction = pendingAction;
        }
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

    public void switchToMyRewards(boolean animated){

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void changeTitle(String title) {
        try {
            // A null or empty title clears the toolbar text by setting an empty string.
            if (TextUtils.isEmpty(title)) {
                setAppBarTitle(R.id.toolbar, "");
            } else {
                setAppBarTitle(R.id.toolbar, title);
            }
        } catch (Exception ex) {
            // Any exception raised while setting the title is logged and swallowed, so callers
            // never see it.
            AQUtility.debug(ex);
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            ft.add(R.id.frame, fragment).
                    addToBackStack(null).commit();
        }
    }
}
