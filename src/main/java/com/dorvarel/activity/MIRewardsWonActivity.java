/*
 * Shows the prizes a user has just won and lets them draw again, open the terms, view a reward's
 * details or jump to their rewards page. A static start method stores the offer list in a static
 * field and launches the activity. init takes that list, or the one retained across a
 * configuration change, and initView installs a list fragment for several offers or a single-offer
 * fragment for one; both call back through the listener methods here. drawAgainBtnClicked leads to
 * drawNow, which uses the remaining draw count and the profile's reward pools to choose between
 * launching the game directly, a pool picker, and the one-or-five-draws popup built by dialog.
 */
package com.dorvarel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.util.PrefUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.adapter.NewHomeDrawNowBtnRecycleViewAdapter;
import com.dorvarel.android.R;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Profile;
import com.dorvarel.data.RewardPool;
import com.dorvarel.fragment.MIRewardSingleWonFragment;
import com.dorvarel.fragment.MIRewardsWonFragment;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.NotificationUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;

import java.util.List;

public class MIRewardsWonActivity extends BaseActivity implements MIRewardsWonListener{
    
    private static final String INTENT_NAME = "intent.name";
    private static final String INTENT_REMAINING = "intent.remaining";
    private static final String INTENT_SHARING = "intent.sharing";
    
    /**
     * Hand-off slot between start and init; init reads it once and clears it, and each new start
     * call overwrites it.
     */
    private static List<Offer> offersWon;
    /**
     * True when launched through the name overload; it switches the toolbar title and makes the up
     * arrow open the rewards page instead of going back.
     */
    private boolean sharing;
    private List<Offer> offers;
    /**
     * Draw credits left; only the remaining overload puts this extra, so a sharing launch reads
     * the default 0.
     */
    private int remaining;

    /**
     * Recreated by every dialog call, so click listeners must be attached after dialog runs to
     * reach the adapter that is actually shown.
     */
    NewHomeDrawNowBtnRecycleViewAdapter mAdapter;
    /**
     * Latest popup from dialog, dismissed by the draw-count click handlers.
     */
    private AlertDialog popupDialog;

    @Override
    protected void init(Bundle savedInstanceState) {
        final String title = getString(R.string.wow_reward);
        // After a configuration change, the list returned by
        // onRetainCustomNonConfigurationInstance comes back here, so the static hand-off is used
        // only when nothing was retained.
        offers = (List<Offer>) getLastCustomNonConfigurationInstance();
        if (offers == null) {
            offers = offersWon;
            // Cleared so that a later launch cannot pick up this list and the static field stops
            // holding it.
            offersWon = null;
        }
        // With no list from either source, for example when the activity is recreated without
        // start having set the static field, the screen shows an error toast and closes.
        if (offers == null){
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }
        sharing = getBoolean(INTENT_SHARING, false);
        String name = getString(INTENT_NAME, null);
        remaining = getInteger(INTENT_REMAINING, 0);
        initAppBar(R.id.toolbar, sharing ? getString(R.string.mireward_sharing_barTitle) : title);
        
        initView(name);
    }
    
    private void initView(String name){
        
        // Two or more offers use the list fragment; otherwise the single-offer fragment shows
        // offers.get(0) with the sharing flag and name, so the list needs at least one entry here.
        if (offers.size() > 1){
            MIRewardsWonFragment fragment = MIRewardsWonFragment.newInstance();
            // The listener and the draw balance are set as plain fields on the new fragment
            // instance, not passed as arguments.
            fragment.mListener = this;
            fragment.setOffers(offers);
            fragment.remainingDrawBalance = remaining;
            // commitNow attaches the fragment synchronously, before init returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commitNow();
        }
        else{
            
            MIRewardSingleWonFragment fragment = MIRewardSingleWonFragment.newInstance();
            fragment.mListener = this;
            fragment.setOffer(offers.get(0), sharing, name);
            fragment.remainingDrawBalance = remaining;
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commitNow();
            
        }
        
        
        
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_mireward_won;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return offers;
    }

    /**
     * Sharing entry point: sets sharing to true and passes a name, but puts no remaining count, so
     * init reads 0.
     */
    public static void start(Context context, String name, List<Offer> offers){
        Intent intent = new Intent(context, MIRewardsWonActivity.class);
        offersWon = offers;
        intent.putExtra(INTENT_SHARING, true);
        intent.putExtra(INTENT_NAME, name);
        context.startActivity(intent);
    }

    /**
     * Draw entry point: passes the remaining count with sharing set to false and no name, so init
     * reads a null name.
     */
    public static void start(Context context, int remaining, List<Offer> offers){
        Intent intent = new Intent(context, MIRewardsWonActivity.class);
        intent.putExtra(INTENT_REMAINING, remaining);
        intent.putExtra(INTENT_SHARING, false);
        offersWon = offers;
        context.startActivity(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens the rewards page when sharing; otherwise it refreshes the home screen
        // and goes back.
        if (item.getItemId() == android.R.id.home){
            if (sharing){
                myRewardsBtnClicked();
            }
            else {
                backToHomePage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void backToHomePage(){
        // The refresh notice is posted before leaving, so the home fragment can reload when it
        // reappears.
        NotificationUtil.postRefreshHomeFragmentNotice();
        onBackPressed();
    }


    @Override
    public void tncBtnClicked() {
        // Opens the terms page only when StartupManager returns a non-empty link for it; otherwise
        // the tap does nothing.
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if (!TextUtils.isEmpty(url)) {
            WebviewActivity.start(this, url, getString(R.string.terms_and_condition));
        }
    }

    @Override
    public void drawAgainBtnClicked() {
        drawNow();
    }

    @Override
    public void myRewardsBtnClicked() {
        // Finishes this screen and opens the drawer activity on its home page, then writes the
        // same switch index and preference flag that onDestroy also writes.
        finish();
        NavDrawerActivity.start(this,NavDrawerActivity.Page.HOME);
        MainApplication.setMagicSwitchIndex(1);
        PrefUtility.put("myRewardsJumpNewHomeFragment","true");
    }

    @Override
    protected void onDestroy() {
        // Every destruction path, including the back button, stores switch index 1 and the string
        // "true" under myRewardsJumpNewHomeFragment, the same values myRewardsBtnClicked sets.
        super.onDestroy();
        MainApplication.setMagicSwitchIndex(1);
        PrefUtility.put("myRewardsJumpNewHomeFragment","true");
    }

    @Override
    public void rewardDetailsBtnClicked(Offer offer) {
        // A null offer is ignored.
        if (offer != null){
            MIRewardDetailActivity.start(this, offer);
        }
    }

    /**
     * Decision order: with the lottery off, the startup popup text is shown if there is any; with
     * no credits, an alert is shown; with no pools, the game is drawn without a pool id; with one
     * or more pools, the chosen pool id is passed. The five-draw choice needs at least 5 credits,
     * and for a pool its draw5 flag must also be Y in any case. Example: 7 credits and one pool
     * with draw5 "y" give the 1-or-5 popup, while 3 credits with the same pool start one draw at
     * once.
     */
    private void drawNow() {
        boolean isLotteryButtonEnabled = StartupManager.getDefault().isLotteryOn();
        String displayStr = StartupManager.getDefault().getLotteryPopup();

        if (isLotteryButtonEnabled) {
            Profile profile = ProfileManager.getDefault().getProfile();

            // Copied to a final local so the anonymous click listeners below can capture it.
            final int remaining = this.remaining;
            if (remaining > 0) {
                if (profile.getMeta().getRewardPools() == null
                        || profile.getMeta().getRewardPools().size() == 0) {
                    // With no pools and fewer than 5 credits, the popup is skipped and a single
                    // draw launches; unlike the pool branches, this path does not finish the
                    // activity.
                    if (remaining < 5) {
                        WebGameActivity.start(MIRewardsWonActivity.this, remaining, 1);
                    } else {
                        String draw1time = getString(R.string.draw_1_time);
                        String draw5time = getString(R.string.draw_5_time);
                        String input[] = new String[]{draw1time, draw5time};
                        if (!(remaining >= 5)) {
                            input = new String[]{draw1time};
                        }
                        // dialog must run first, because it builds the new mAdapter and
                        // popupDialog that the listener below uses.
                        dialog(input);
                        mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position, String[] data) {
                                // Position 0 is the one-draw row and any other position is the
                                // five-draw row, matching the order of input.
                                int drawNum = 1;
                                if (position != 0) {
                                    drawNum = 5;
                                }
                                WebGameActivity.start(MIRewardsWonActivity.this, remaining, drawNum);
                                popupDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // Pool names fill the picker in list order, so a picked position indexes back
                    // into pools for that pool's id and draw5 flag.
                    final List<RewardPool> pools = profile.getMeta().getRewardPools();

                    String[] items = new String[pools.size()];
                    for (int i = 0;i < pools.size(); i++) {
                        items[i] = pools.get(i).getPoolName();
                    }
                    BaseDialog.Builder builder = new BaseDialog.Builder(this);
                    Resources resources = getResources();
                    if (pools.size() > 1) {

                        // Let the user pick a pool first, then the number of draws if the pool allows five
                        builder.setShowLogo(true)
                                .setTitle(resources.getString(R.string.select_draw_pool))
                                .setItems(items, new ListContent.OnItemClickListener<String>() {
                                    @Override
                                    public boolean onItemClick(final DialogInterface dialog,
                                                               AdapterView<?> parent,
                                                               String item,
                                                               int position,
                                                               View view) {
                                        String selectPoolID = pools.get(position).getPoolID();
                                        // The flag is compared after toUpperCase, so both "y" and
                                        // "Y" allow five draws.
                                        boolean isdraw_5 = "Y".equals(pools.get(position).getDraw5().toUpperCase());
                                        if (remaining >= 5 && isdraw_5) {
                                            String draw1time = getString(R.string.draw_1_time);
                                            String draw5time = getString(R.string.draw_5_time);
                                            String input[] = new String[]{draw1time, draw5time};
                                            if (!(remaining >= 5) ) {
                                                input = new String[]{draw1time};
                                            }
                                            dialog(input);

                                            mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, int position, String[] data) {
                                                    int drawNum = 1;
                                                    if (position != 0) {
                                                        drawNum = 5;
                                                    }
                                                    WebGameActivity.start(MIRewardsWonActivity.this, remaining, drawNum,selectPoolID);
                                                    // Launching a pooled game finishes this screen and
                                                    // then dismisses the popup.
                                                    finish();
                                                    popupDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            WebGameActivity.start(MIRewardsWonActivity.this, remaining, 1, selectPoolID);
                                            finish();
                                        }
                                        return true;
                                    }
                                });
                        Dialog alertDialog = builder.create();
                        alertDialog.show();
                    } else if (pools.size() == 1){
                        boolean isdraw_5 = "Y".equals(pools.get(0).getDraw5().toUpperCase());
                        if (remaining >= 5 && isdraw_5) {
                            String draw1time = getString(R.string.draw_1_time);
                            String draw5time = getString(R.string.draw_5_time);
                            String input[] = new String[]{draw1time, draw5time};
                            if (!(remaining >= 5)) {
                                input = new String[]{draw1time};
                            }
                            dialog(input);
                            mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position, String[] data) {
                                    int drawNum = 1;
                                    if (position != 0) {
                                        drawNum = 5;
                                    }
                                    WebGameActivity.start(MIRewardsWonActivity.this, remaining, drawNum, pools.get(0).getPoolID());
                                    finish();
                                    popupDialog.dismiss();
                                }
                            });
                        } else {
                            WebGameActivity.start(MIRewardsWonActivity.this, remaining, 1, pools.get(0).getPoolID());
                            finish();
                        }
                    }
                }
            } else {
                // Zero or negative credits stop here with an alert and no game launch.
                AlertUtil.showAlert(this, "", getString(R.string.not_enough_credits));
            }
        } else if (!TextUtils.isEmpty(displayStr)){
            BaseDialog.Builder builder = new BaseDialog.Builder(this);
            builder.setMessage(displayStr)
                    .setPositiveButton(R.string.ok, null);
            Dialog alertDialog = builder.create();

            aq.show(alertDialog);
        }
    }

    /**
     * Builds and shows the draw-count popup from data, replacing popupDialog and mAdapter on each
     * call.
     */
    public void dialog(String[] data) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.new_home_drawnowbtn_dialog, null);
        builder.setView(view);
        // popupDialog is assigned here, before the click handlers in drawNow need it to dismiss
        // the popup.
        popupDialog = builder.show();
        RecyclerView rvList = view.findViewById(R.id.rv_list);

        mAdapter = new NewHomeDrawNowBtnRecycleViewAdapter(data);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        rvList.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvList.setAdapter(mAdapter);

        Window window = popupDialog.getWindow();

        // The width is 5/6 of the display, multiplied before dividing in int math: a 1080 px wide
        // display gives 1080 * 5 / 6 = 900 px. The height wraps the list.
        window.setLayout((getWindowManager().getDefaultDisplay().getWidth()) * 5/6, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With the window background cleared, only the inflated layout's own look frames the list,
        // and the rest of the screen is dimmed to 0.9.
        window.setBackgroundDrawable(null);
        window.setDimAmount(0.9f);
    }
}
