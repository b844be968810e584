/*
 * Shows the how-to-collect screen by reading a double from the intent and handing it to a
 * WowHowToPlayFragment placed in R.id.frame.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.WowHowToPlayFragment;

public class GameInfoActivity extends BaseActivity {


    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.how_to_collect));
        Intent intent = getIntent();
        // A missing extra yields -1, which is passed to the fragment unchanged.
        double value = intent.getDoubleExtra(INTENT_BASE, -1);
        initFragment(value);
    }

    private void initFragment(double value) {
        Fragment fragment = WowHowToPlayFragment.newInstance(value);
        // Uses replace rather than add, so running this again still leaves one fragment in the
        // frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static final String INTENT_BASE = "intent.base";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity, such as an
     * application context; the value travels under INTENT_BASE.
     */
    public static void start(Context activity, double base) {
        Intent intent = new Intent(activity, GameInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_BASE, base);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_game_info;
    }
}
