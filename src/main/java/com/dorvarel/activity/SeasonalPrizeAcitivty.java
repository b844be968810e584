/*
 * Shows the season's prize page from StartupManager data: the REWARDS_LIST link's title and page
 * URL, the lottery message and licence text, and a button that opens WowRewardActivity.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.StartupManager;

/**
 * The season's grand prizes: the prize list page from the start-up links, the lottery notes and
 * the way to the lucky draw.
 */
public class SeasonalPrizeAcitivty extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SeasonalPrizeAcitivty.class));
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_seasonal_prize;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        StartupManager sm = StartupManager.getDefault();
        String title = sm.getTitle(StartupManager.LinkType.REWARDS_LIST);
        // With no start-up title the fixed string is used.
        initAppBar(R.id.toolbar, TextUtils.isEmpty(title) ? getString(R.string.wow_reward) : title, this);
        aq.id(R.id.text_lottery_message).text(sm.getLotteryMessage2());
        aq.id(R.id.text_licence).text(getString(R.string.trade_promotion_competition_licence, sm.getLotteryLicence()));
        String url = sm.getUrl(StartupManager.LinkType.REWARDS_LIST);
        // Without a URL the web view is left empty.
        if (!TextUtils.isEmpty(url)) {
            aq.id(R.id.webview_prize).getWebView().loadUrl(url);
        }
        // AQuery binds the click to luckyDrawClicked by name.
        aq.id(R.id.btn_lucky_draw).clicked(this, "luckyDrawClicked");
        track("Grand prize page");
    }

    public void luckyDrawClicked(View v) {
        WowRewardActivity.start(this);
    }
}
