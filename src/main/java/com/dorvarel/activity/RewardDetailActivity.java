/*
 * Shows one offer's reward: its image, name and expiry date come from the Offer in the intent, and
 * the terms text comes from a later fetch of the reward by id. init checks for the offer,
 * refreshes the menu, starts the fetch and fills the views from the intent data while the request
 * runs. The share menu item is shown only when the offer has an id. Sharing goes ahead only for a
 * transferable offer: it first fetches a share link, then hands it to the share helper.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.util.AppUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Offer;
import com.dorvarel.data.OfferExtra;
import com.dorvarel.data.Reward;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareRewardHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class RewardDetailActivity extends BaseActivity {
     private static final String INTENT_OFFER = "intent.offer";
    /**
     * Shared by every instance and built when the class loads, so it uses the app locale of that
     * moment. The fixed GMT+8 zone set below makes a given expiry show the same day on every
     * device.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", AppUtility.getAppLocale(MainApplication.getApp()));

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    private Offer offer;

    @Override
    protected int getLayout() {
        return R.layout.activity_reward_detail;
    }

    @Override
    protected int getMenu() {
        return R.menu.reward_menu;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        offer = get(Offer.class, INTENT_OFFER);
        // Without an offer in the intent the screen shows a toast and closes at once.
        if (offer == null) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }

        // Forces onPrepareOptionsMenu to run again now that offer is set, so the share item's
        // visibility is right.
        invalidateOptionsMenu();
        initAppBar(R.id.toolbar, R.string.my_offer);
        ajaxRewardDetail();
        initView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShare = menu.findItem(R.id.menu_share);
        // A null offer or an empty offer id hides the share item.
        menuShare.setVisible(! TextUtils.isEmpty(offer != null ? offer.getId() : null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_share:
                shareClicked();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        Reward reward = offer.getReward();
        String tncLink = StartupManager.getDefault().getLotteryLicence();
        if(reward != null){
            Image image= reward.getImage();
            String url = image != null ? image.getUrl() : null;
            if(!TextUtils.isEmpty(url)){
                aq2.id(R.id.image_header).image(url);
            }

            aq2.id(R.id.text_back_name).text(reward.getName());

            // The expiry is read as epoch milliseconds and formatted in the GMT+8 zone.
            String expireStr = dateFormat.format(new Date(offer.getExpire()));

            aq2.id(R.id.text_effective_date).text(getString(R.string.reward_effective_date, expireStr));
        }
    }

    /**
     * The restriction text is preferred; the instruction is used only when the restriction is
     * empty.
     */
    private void updateRewardTnc(Reward reward){
        String tnc = reward.getRestriction();
        if(TextUtils.isEmpty(tnc)){
            tnc = reward.getInstruction();
        }
        aq2.id(R.id.text_description).text(tnc);
    }

    private void ajaxRewardDetail()    {

        Reward reward = offer.getReward();
        // With no reward, no request is sent and the description keeps its layout text.
        if (reward == null) {
            return;
        }
        Long id = reward.getId();
        // A reward id of 42 gives SECURE + "/api/v1/mx1/reward/42.json" before the locale is
        // added.
        String url = URLRecords.addUrlLocale(SECURE+"/api/v1/mx1/reward/" + id + ".json");
        aq.auth(ah).progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxRewardDetailCb");
    }

    /**
     * A null body shows an error alert; a body without "data" leaves the description unchanged.
     */
    public void ajaxRewardDetailCb(String url, JSONObject json, AjaxStatus status){
        if(json != null) {
            json = json.optJSONObject("data");
            if (json != null) {
                Reward reward = Data.transform(Reward.class, json);
                updateRewardTnc(reward);
            }
        }else{
            AlertUtil.showAlertError(this, status);
        }
    }

    private void shareClicked() {
        AQUtility.debug("send gift clicked");
        if (offer != null) {
            OfferExtra extra = offer.getExtra();
            // A missing extra counts as not transferable and leads to the alert below.
            boolean transferrable = extra != null && extra.isTransaferrable();
            if (transferrable) {
                String offerId = offer.getId();
                Reward reward = offer.getReward();
                String rewardName = reward != null ? reward.getName() : null;

                ShareRewardHelper helper = new ShareRewardHelper(this, offer);

                helper.getLink(this, ah, getProgressDialog(), new ShareHelper.OnGetLinkListener() {
                    @Override
                    public void onGetLink(ShareHelper shareHelper, String link, AjaxStatus status) {
                        int code = status != null ? status.getCode() : 0;

                        // The share and the non-200 error alert run only while running is true;
                        // the empty-link alert is shown regardless.
                        if (code == 200) {
                            if (TextUtils.isEmpty(link)) {
                                AlertUtil.showGenericErrorAlert(RewardDetailActivity.this);
                            } else if (running) {
                                shareHelper.share(link);
                            }
                        } else if (running) {
                            AlertUtil.showAlertError(RewardDetailActivity.this, status);
                        }
                    }
                });
            }else{
                AlertUtil.showAlert(this, null, getString(R.string.msg_reward_not_transferrable));
            }
        }
    }

    public void tcClicked(View view){
        // The terms page opens only when the startup config gives a non-empty LOTTERY_TC URL.
        String tncLink = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if(!TextUtils.isEmpty(tncLink)){
            WebviewActivity.start(this, tncLink, getString(R.string.terms_and_condition));
        }
    }

    public static void start(Context context, Offer offer) {
        Intent intent = new Intent(context, MIRewardDetailActivity.class);
        intent.putExtra(INTENT_OFFER, offer);
        context.startActivity(intent);
    }
}
