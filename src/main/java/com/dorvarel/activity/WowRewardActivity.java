/*
 * Shows the member's lucky-draw chances and sends a one- or five-draw request on to
 * WebGameActivity, first letting the member pick a reward pool when the profile lists more than
 * one. init sets the static texts and wires the four buttons to handler methods by name. onResume
 * redraws the chance count at once and, for a signed-in member, starts a profile refresh whose
 * callback redraws it again. draw checks the logout flag and the balance before choosing a pool,
 * and play passes on the pool id with the draw count.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Profile;
import com.dorvarel.data.RewardPool;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.elvovia.util.PrefUtility;

import java.util.List;

/**
 * The lucky draw: the member's draw chances, one or five draws in a prize pool, how to play and
 * the terms.
 */
public class WowRewardActivity extends BaseActivity implements ProfileManager.ProfileListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, WowRewardActivity.class));
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_wow_reward;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.wow_reward), this);
        StartupManager sm = StartupManager.getDefault();
        aq.id(R.id.text_lottery_message).text(sm.getLotteryMessage());
        aq.id(R.id.text_licence).text(getString(R.string.trade_promotion_competition_licence, sm.getLotteryLicence()));
        // The buttons are bound to handler methods by name, so drawOnceClicked and the other
        // handlers must keep these names and take one View parameter.
        aq.id(R.id.btn_draw_once).clicked(this, "drawOnceClicked");
        aq.id(R.id.btn_draw_five).clicked(this, "drawFiveClicked");
        aq.id(R.id.btn_how_to_play).clicked(this, "howToPlayClicked");
        aq.id(R.id.btn_lottery_tc).clicked(this, "tncClicked");
        track("Lucky draw page");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the count already held at once; when the refresh below returns, profileCallback
        // redraws it with the new count.
        updateChances();
        if (ProfileManager.getDefault().isSignedIn()) {
            ProfileManager.getDefault().refresh(this);
        }
    }

    @Override
    public void profileCallback(Profile profile, AjaxStatus status) {
        updateChances();
    }

    private void updateChances() {
        int chances = LotteryManager.getDrawChances();
        aq.id(R.id.text_draw_chances).text(getString(R.string.home_drawCount, chances));
        // The five-draw button shows only when five or more chances remain, e.g. 4 chances hide it
        // and leave only the single draw.
        aq.id(R.id.btn_draw_five).visibility(chances >= 5 ? View.VISIBLE : View.GONE);
    }

    public void drawOnceClicked(View v) {
        draw(1);
    }

    public void drawFiveClicked(View v) {
        draw(5);
    }

    private void draw(final int count) {
        // The flag is stored as a string, and a missing key defaults to "true", so a device with
        // no stored flag is treated as logged out and sent to the walkthrough.
        if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
            WalkthroughActivity.start(this);
            return;
        }
        final int balance = LotteryManager.getDrawChances();
        // The balance is checked here as well as by the button's visibility, e.g. balance 3 with
        // count 5 shows the alert and starts nothing.
        if (balance < count) {
            AlertUtil.showAlert(this, "", getString(R.string.not_enough_credits));
            return;
        }
        Profile profile = ProfileManager.getDefault().getProfile();
        // A missing profile or meta is treated the same as having no pools.
        final List<RewardPool> pools = profile == null || profile.getMeta() == null ? null : profile.getMeta().getRewardPools();
        if (pools == null || pools.isEmpty()) {
            // With no pool to choose from, the game starts without a pool id.
            WebGameActivity.start(this, balance, count);
        } else if (pools.size() == 1) {
            play(pools.get(0), balance, count);
        } else {
            String[] names = new String[pools.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = pools.get(i).getPoolName();
            }
            // Names are added in pool order, so the tapped position indexes straight into pools;
            // balance and count are final so the listener can use them.
            aq.show(new BaseDialog.Builder(this).setShowLogo(true).setTitle(R.string.select_draw_pool)
                    .setItems(names, new ListContent.OnItemClickListener<String>() {
                        @Override
                        public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, String name, int pos, View view) {
                            play(pools.get(pos), balance, count);
                            return true;
                        }
                    }).create());
        }
    }

    /**
     * The draw5 flag is compared to "Y" ignoring case, and a null flag counts as no, e.g. count 5
     * with draw5 "y" starts five draws, while "N" or null starts one; the balance passes through
     * unchanged.
     */
    private void play(RewardPool pool, int balance, int count) {
        // Five draws at once only in a pool that allows them.
        WebGameActivity.start(this, balance, "Y".equalsIgnoreCase(pool.getDraw5()) ? count : 1, pool.getPoolID());
    }

    public void howToPlayClicked(View v) {
        GameInfoActivity.start(this, LotteryManager.getBase());
    }

    public void tncClicked(View v) {
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        // With no terms link in the startup data, the button does nothing.
        if (!TextUtils.isEmpty(url)) {
            WebviewActivity.start(this, url, getString(R.string.terms_and_condition));
        }
    }
}
