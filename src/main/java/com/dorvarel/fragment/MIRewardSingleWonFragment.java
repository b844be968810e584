/*
 * Shows one won reward: its image and name, the brand logo, the expiry date, a licence line and,
 * on the shared variant, the giver's name. getContainerView picks the layout from the flag that
 * setOffer stores, so setOffer has to run before the layout is requested. init then fills the
 * views from the stored offer. Button taps are forwarded to mListener, and remainingDrawBalance
 * decides whether the draw-again button looks active.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.elvovia.base.data.Image;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.MIRewardsWonListener;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Reward;
import com.dorvarel.util.DateUtil;
import com.dorvarel.util.StartupManager;

import java.util.Date;

public class MIRewardSingleWonFragment extends BaseFragment{

    private Offer mOffer;
    public MIRewardsWonListener mListener;
    private boolean mIsFromSharing = false;
    private String mSenderName;
    /**
     * Draws left; zero or less dims the draw-again button. Set it before init, or call
     * updateDrawBtnStatus after changing it.
     */
    public int remainingDrawBalance = 0;

    public static MIRewardSingleWonFragment newInstance() {
        return new MIRewardSingleWonFragment();
    }

    @Override
    protected int getContainerView() {
        // Rewards received through sharing use their own layout; all others use the single-won
        // one.
        if(mIsFromSharing)
            return R.layout.fragment_mireward_sharegain;
        return R.layout.fragment_mireward_single_won;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        initView();
    }

    public void setOffer(Offer offer, boolean isFromSharing, String senderName){
        mOffer = offer;
        mIsFromSharing = isFromSharing;
        mSenderName = senderName;
    }

    /**
     * AQuery's clicked binds handlers by method name, so renaming redrawBtnClicked,
     * myRewardsBtnClicked or showRewardDetailBtnClicked breaks the tap without a compile error.
     */
    private void initView(){

        //update license
        String licence = StartupManager.getDefault().getLotteryLicence();
        if (!TextUtils.isEmpty(licence))
            aq.id(R.id.text_license).text(getString(R.string.mireward_won_ompetition_licence,licence));
        else
            aq.id(R.id.text_license).getTextView().setVisibility(View.GONE);


        //listeners
        if(aq.id(R.id.btn_draw_again)!= null)
            aq.id(R.id.btn_draw_again).clicked(this,"redrawBtnClicked");
        if(aq.id(R.id.btn_my_rewards)!= null)
            aq.id(R.id.btn_my_rewards).clicked(this,"myRewardsBtnClicked");
        if(aq.id(R.id.btn_rewardDetails)!= null)
            aq.id(R.id.btn_rewardDetails).clicked(this,"showRewardDetailBtnClicked");

        updateContentLayout();
    }

    private void updateContentLayout(){
        // Without an offer, only the licence and the button bindings are set, and the draw button
        // state is not refreshed.
        if(mOffer == null) return;
        //reward image and name
        Reward reward = mOffer.getReward();
        if(reward != null){
            //reward image
            String img = null;
            Image rwardImg = reward.getImage();
            if(rwardImg!= null){
                img = rwardImg.getUrl();
            }
            if(!TextUtils.isEmpty(img))
                aq.id(R.id.image_reward).image(img);
            aq.id(R.id.text_rewardTitle).text(reward.getName());
        }

        //brand logo
        Brand brand = mOffer.getBrand();
        if(brand != null){
            String logo = brand.getIcon("logo", 300);
            if(!TextUtils.isEmpty(logo))
                aq.id(R.id.image_brandLogo).image(logo);
        }


        //expire
        String dateStr = DateUtil.dateFormat.format(new Date(mOffer.getExpire()));
        // getExpire is taken as epoch milliseconds when the Date is built.
        aq.id(R.id.text_expire).text(getString(R.string.reward_effective_date,dateStr));


        //Reward Giver Name
        if(aq.id(R.id.text_reward_giver)!= null ) {
            String giver = null;
            // A null or blank sender name falls back to the friend string; e.g. a name made only
            // of spaces shows the friend text, and any other name shows as given.
            if (mSenderName != null && TextUtils.isEmpty(mSenderName.trim()))
                giver = getString(R.string.friend);
            else
                giver = mSenderName!=null?mSenderName:getString(R.string.friend);
            aq.id(R.id.text_reward_giver).text(giver);
        }

        //update draw status
        updateDrawBtnStatus();

    }

    /**
     * Returns at once when the current layout has no draw-again button.
     */
    public void updateDrawBtnStatus(){
        Button btn = aq.id(R.id.btn_draw_again).getButton();
        if(btn == null) return;
        if(remainingDrawBalance <=0){
            btn.setTextColor(getResources().getColor(R.color.P30_alpa_white));
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ld_get_coupon_line_btn_l_dim));
        }else{
            btn.setTextColor(getResources().getColor(R.color.white));
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ld_get_coupon_line_btn_l));
        }

    }

    /**
     * Taps are ignored when no listener is set.
     */
    public void redrawBtnClicked(View btn){
        if(mListener!= null) mListener.drawAgainBtnClicked();
    }
    public void myRewardsBtnClicked(View btn){
        if(mListener!= null) mListener.myRewardsBtnClicked();
    }
    public void tcClicked(View btn){
        if(mListener!= null) mListener.tncBtnClicked();
    }
    public void showRewardDetailBtnClicked(View btn){
        if(mListener!= null) mListener.rewardDetailsBtnClicked(mOffer);
    }
}
