/*
 * Shows the user's won offers as swipeable pages, with a circle page indicator and buttons that
 * forward to an external listener. Whoever owns the fragment hands in the offers through
 * setOffers, which rebuilds every page. It also sets remainingDrawBalance and calls
 * updateDrawBtnStatus to dim or enable the draw-again button. Tapping a page reads the page's
 * index from its tag and passes the matching offer to the listener. Each button handler does
 * nothing while mListener is null.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Image;
import com.crosswall.lib.coverflow.core.PagerContainer;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.MIRewardsWonListener;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Reward;
import com.dorvarel.util.DateUtil;
import com.dorvarel.util.StartupManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MIRewardsWonFragment extends BaseFragment {

    private List<Offer> offers = new ArrayList<>();

    private RewardsWonPagerAdapter mAdapter;

    /**
     * Set by the owner. A value of 0 or less makes updateDrawBtnStatus show the dimmed style; the
     * button itself stays clickable.
     */
    public int remainingDrawBalance = 0;

    public MIRewardsWonListener mListener;

    public static MIRewardsWonFragment newInstance() {
        MIRewardsWonFragment fragment = new MIRewardsWonFragment();
        return fragment;
    }

    @Override
    protected void init(Bundle state) {
        super.init(state);
        initView();
    }

    /**
     * Only the reference is kept. If the adapter is not built yet, the pager reads this list when
     * it is attached in initView.
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        // The pager container is found through the activity's view hierarchy rather than through
        // aq, so it has to be present there when init runs.
        PagerContainer mContainer = (PagerContainer) act.findViewById(R.id.pager_container);

        ViewPager pager = mContainer.getViewPager();

        pager.setClipChildren(false);
        // With clipping off, neighbouring pages can draw outside the pager bounds. Up to three
        // pages on each side stay built.
        pager.setOffscreenPageLimit(3);

        mAdapter = new RewardsWonPagerAdapter();
        pager.setAdapter(mAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) aq.id(R.id.cpi_miRewardsWon).getView();
        indicator.setViewPager(pager);

        String lotteryLicence = StartupManager.getDefault().getLotteryLicence();
        // Shows the licence line only when startup data supplies a licence; otherwise the text
        // view is hidden.
        if (!TextUtils.isEmpty(lotteryLicence)) {
            aq.id(R.id.text_license).text(getString(R.string.mireward_won_ompetition_licence, lotteryLicence));
        } else {
            aq.id(R.id.text_license).getTextView().setVisibility(View.GONE);;
        }

        // Handlers are bound by method name, so these method names must stay as they are.
        aq.id(R.id.btn_draw_again).clicked(this, "redrawBtnClicked");
        aq.id(R.id.btn_my_rewards).clicked(this, "myRewardsBtnClicked");

        // Styles the button from whatever balance was set before init.
        updateDrawBtnStatus();
    }

    public void redrawBtnClicked(View view) {
        if (mListener != null) {
            mListener.drawAgainBtnClicked();
        }
    }

    public void myRewardsBtnClicked(View view) {
        if (mListener != null) {
            mListener.myRewardsBtnClicked();
        }
    }

    public void tcClicked(View view) {
        if (mListener != null) {
            mListener.tncBtnClicked();
        }
    }


    public void showRewardDetailBtnClicked(int idx) {
        // Ignores indexes outside the current list, for example a tap on a page whose tag was set
        // before the list shrank.
        if (idx < 0 || idx >= offers.size()) {
            return;
        }

        Offer offer = offers.get(idx);
        if (mListener != null && offer != null) {
                mListener.rewardDetailsBtnClicked(offer);
        }
    }

    public void updateDrawBtnStatus() {
        Button btn = aq.id(R.id.btn_draw_again).getButton();
        if (btn == null) {
            return;
        }
        if (remainingDrawBalance <= 0) {
            btn.setTextColor(getResources().getColor(R.color.P30_alpa_white));
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ld_get_coupon_line_btn_l_dim));
        } else {
            btn.setTextColor(getResources().getColor(R.color.white));
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ld_get_coupon_line_btn_l));
        }
    }

    // MARK: adapter
    private class RewardsWonPagerAdapter extends PagerAdapter {

        public RewardsWonPagerAdapter() {
        }

        @Override
        public int getCount() {
            return offers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every notifyDataSetChanged so they match the current offers.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(act);

            // Each page is inflated fresh, with no recycling, so views left unset below simply
            // keep their layout defaults. aq2 is repointed at the newest page each time.
            View view = inflater.inflate(R.layout.item_mireward_won, null);
            aq2 = new AGQuery(act, view);

            view.setOnClickListener(null);
            // The page index is stored in the tag because the click listener reads it back to find
            // the offer.
            view.setTag(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = (Integer) v.getTag();
                    showRewardDetailBtnClicked(idx);
                }
            });


            Offer offer = offers.get(position);

            if (offer == null) {
                return view;
            }

            Reward reward = offer.getReward();
            if (reward != null) {
                Image image = reward.getImage();
                String imageUrl = null;
                if (image != null) {
                    imageUrl = image.getUrl();
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    aq2.id(R.id.image_reward).image(imageUrl);
                }
                aq2.id(R.id.text_rewardTitle).text(reward.getName());
            }

            Brand brand = offer.getBrand();
            if (brand != null) {
                String brandIcon = brand.getIcon("logo", 300);
                if (!TextUtils.isEmpty(brandIcon)) {
                    aq2.id(R.id.image_brandLogo).image(brandIcon);
                }
            }

            String expireString = DateUtil.dateFormat.format(new Date(offer.getExpire()));
            aq2.id(R.id.text_expire).text(getString(R.string.reward_effective_date, expireString));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view returned by instantiateItem, which is the object that
            // isViewFromObject compares against.
            container.removeView((View) object);
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_mirewards_won;
    }
}
