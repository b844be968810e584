/*
 * Fetches the user's reward offers from the server and shows them in a list, with a cuisine header
 * that sets the sort order and filters the rows. A request starts on resume, on swipe-to-refresh,
 * when a cuisine is picked in the header, and from refreshUI once qrRefresh minutes have passed
 * since the last good response. ajaxRewards sends the request, ajaxRewardsCb handles the reply,
 * and setMIRewards passes the list through the header into the adapter. The empty-state view and
 * the list swap visibility based on the full offer list. The inner adapter draws each row in the
 * brand's colours, and its share button leads to shareAnOfferToFriend.
 */
package com.dorvarel.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.MIRewardDetailActivity;
import com.dorvarel.activity.MIRewardsWonActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.CuisineOption;
import com.dorvarel.data.Offer;
import com.dorvarel.data.OfferExtra;
import com.dorvarel.data.Reward;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.ui.CuisineSelectionView;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.DateUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.ViewUtil;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareRewardHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIRewardsListFragment extends BaseFragment implements
        CuisineSelectionView.CuisineSelectionViewListener {
    private ListView mlistView;

    /**
     * Set while a request is in flight and cleared only in ajaxRewardsCb, so extra refresh
     * triggers during a request are dropped.
     */
    private boolean refreshing = false;

    /**
     * Time in milliseconds of fragment setup or of the last non-null JSON reply; refreshUI
     * measures staleness from it.
     */
    private long lastUpdate = 0L;

    /**
     * offers holds the full server list; displayOffers holds the header-filtered subset that the
     * adapter shows and that row clicks index into.
     */
    protected List<Offer> offers = new ArrayList<>();

    protected List<Offer> displayOffers = new ArrayList<>();

    private TextView textEmptyTitle;

    /**
     * Auto-refresh period in minutes; a value of 0 or less turns off the timed refresh in
     * refreshUI.
     */
    private int qrRefresh;

    private MIRewardsAdapter adapter;

    private RelativeLayout mEmptyView;

    private SwipeRefreshLayout refreshLayout;

    private CuisineSelectionView mTableHeader;

    public static MIRewardsListFragment newInstance() {
        MIRewardsListFragment instance = new MIRewardsListFragment();
        return instance;
    }

    @Override
    protected void init(Bundle state) {
        super.init(state);
        // setup menu
        setHasOptionsMenu(getMenu() != 0);
        // The adapter has to exist before initView, which attaches it to the list.
        adapter = new MIRewardsAdapter();
        qrRefresh = StartupManager.getDefault().getQrRefresh();
        lastUpdate = System.currentTimeMillis();
        initView();
        track("Reward page");
    }

    private void initView() {
        refreshLayout = (SwipeRefreshLayout) aq
                .id(R.id.swipe_refresh).getView();
        refreshLayout.setColorSchemeResources(R.color.app_primary_color);
        refreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshOffers();
                    }
                });

        // The header is built only once, and its listener is this fragment, so a cuisine pick
        // calls cuisineSelectedInHeader.
        if (mTableHeader == null) {
            mTableHeader = new CuisineSelectionView(getActivity());
            mTableHeader.mListener = this;
        }

        mlistView = (ListView) aq.id(R.id.lisView_offers).getView();
        // Because the header is added, it takes list position 0 and every offer row is shifted
        // down by one.
        mlistView.addHeaderView(mTableHeader);
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long offset_id) {

                // Position 0 is the header. A tap at position 3 opens displayOffers.get(2).
                if (position >= 1) {
                    Offer offer = displayOffers.get(position - 1);
                    if (offer != null) {
                        MIRewardDetailActivity.start(act, offer);
                    }
                }
            }
        });
        mlistView.setAdapter(adapter);

        mEmptyView = (RelativeLayout) aq.id(R.id.layout_empty_reward).getView();
        aq.id(R.id.btn_howToPlay).clicked(this,
                "howToPlayBtnClicked");
        textEmptyTitle = (TextView) aq.id(R.id.text_emptyTitle).getView();
        Typeface notosanscjktcbold = ResourcesCompat.getFont(getActivity(),R.font.simhei);
        notosanscjktcbold = ResourcesCompat.getFont(getActivity(),R.font.notosanscjktcblack);
        textEmptyTitle.setTypeface(notosanscjktcbold);

        // The list stays hidden until updateViewsVisibitliy sees a non-empty offer list.
        // showEmptyView never makes it visible again.
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void peformPendingAction() {
        // A pending action is applied once and then cleared, so a later resume does not preset the
        // sort again.
        if (mPendingAction != null) {

            if (mPendingAction == NavDrawerActivity.IntentAction.REWARED_LATEST) {
                if (mTableHeader != null) {
                    mTableHeader.presetSortyByLatest();
                }
            }
            mPendingAction = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending action runs before the refresh so that a preset "latest" sort is already in
        // the header when ajaxRewards reads it.
        peformPendingAction();
        refreshOffers();
    }

    public void refreshOffers() {
        ajaxRewards();
    }

    private void ajaxRewards() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        String url = URLRecords.addUrlLocale(
                SECURE + "/api/v1/mx1/offer.json");
        Map<String, Object> params = new HashMap<>();
        // Sort code 1 is sent when there is no header; otherwise the header's current sorting
        // value is used.
        int sortingMethod = 1;
        if (mTableHeader != null) {
            sortingMethod = mTableHeader.sorting;
        }
        params.put("sort", sortingMethod);
        // The reply is delivered to the method named "ajaxRewardsCb", looked up by that string, so
        // renaming that method stops results from arriving.
        aq.progress(act.getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this,
                "ajaxRewardsCb");
    }

    /**
     * Stops the spinner and clears the in-flight flag before anything else, so the next refresh
     * can run even if this reply fails. A null JSON reply leaves the current rows and lastUpdate
     * unchanged and shows an error. A reply without a "data" array shows the empty view.
     */
    public void ajaxRewardsCb(String url, JSONObject json, AjaxStatus status) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh)
                .getView();
        if (swipe != null) {
            swipe.setRefreshing(false);
        }
        refreshing = false;
        if (json != null) {
            lastUpdate = System.currentTimeMillis();
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                setMIRewards(Data.transform(Offer.class, data));
            } else {
                showEmptyView();
            }

        } else {
            AlertUtil.showAlertError(act, status);
        }
    }

    @Override
    public void cuisineSelectedInHeader(CuisineOption cuisine, int index) {
        this.refreshOffers();
    }

    /**
     * Replaces the full list and updates visibility from it. An empty list shows the empty view
     * and returns before the adapter is given new data.
     */
    private void setMIRewards(List<Offer> offer) {
        displayOffers.clear();
        offers = offer;
        updateViewsVisibitliy();
        if (offers.size() <= 0) {
            return;
        }
        if (mTableHeader != null) {
            // The header reorders its cuisine options from the offers, then supplies the filtered
            // list. displayOffers is replaced by that list, so the rows and the click handler read
            // the same list object.
            mTableHeader.updateCuisinesOrder(offers);
            displayOffers = mTableHeader.getFilteredList(offers);
        }else {
            displayOffers.addAll(offers);
        }

        adapter.set(displayOffers);
    }

    /**
     * Needs at least eight offers. With fewer, or with none loaded, it does nothing. Otherwise it
     * opens the won screen with only the eighth offer.
     */
    public void gotToRewardTesttestWon() {
        List<Offer> totalS = new ArrayList<>();
        if (offers == null || offers.size() < 8) {
            return;
        }
        totalS.add(offers.get(7));

        MIRewardsWonActivity.start(act, "JordanTesting", totalS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // The list menu item opens the won screen through gotToRewardTesttestWon.
            case R.id.menu_list:

                gotToRewardTesttestWon();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound by name from initView. It opens the game info screen with LotteryManager's base value.
     */
    public void howToPlayBtnClicked(View view) {
        GameInfoActivity.start(act, LotteryManager.getBase());
    }

    private class MIRewardsAdapter extends PageAdapter<Offer> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. aq2 is then pointed at
            // whichever row is being drawn.
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.list_item_mirewards, parent);
            }
            final Offer offer = getItem(position);

            aq2.recycle(convertView);

            convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


            // getExpire is read as epoch milliseconds by the Date constructor.
            String expireString = DateUtil.dateFormat.format(new Date(offer.getExpire()));
            aq2.id(R.id.text_expire).text(getString(R.string.reward_effective_date, expireString));
            Reward reward = offer.getReward();
            if (reward != null) {
                Image image = reward.getImage();
                String imageUrl = null;
                if (image != null) {
                    imageUrl = image.getUrl();
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    aq2.id(R.id.image_reward).image(imageUrl);
                } else {
                    // Passing 0 clears the image so a recycled row does not keep the previous
                    // offer's picture. The same is done for the name and brand logo below.
                    aq2.id(R.id.image_reward).image(0);
                }

                aq2.id(R.id.text_name).text(reward.getName());
            } else {
                aq2.id(R.id.image_reward).image(0);
                aq2.id(R.id.text_name).text("");
            }

            Brand brand = offer.getBrand();
            {
                String brandIcon = brand != null ? brand.getIcon("logo", 300) : null;
                if (!TextUtils.isEmpty(brandIcon)) {
                    aq2.id(R.id.image_brand).image(brandIcon);
                } else {
                    aq2.id(R.id.image_brand).image(0);
                }

                // White background and black text are the defaults. The brand's "bg" and "text"
                // entries replace them one at a time. For example, a map with only bg "#123456"
                // gives that background with black text. Color.parseColor throws on a string it
                // cannot parse.
                String bg = "#FFFFFF";
                String text = "#000000";
                Map<String, String> brandColor = brand != null ? brand.getColors() : null;
                if (brandColor != null) {
                    bg = brandColor.get("bg");
                    text = brandColor.get("text");
                }
                if (TextUtils.isEmpty(bg)) {
                    bg = "#FFFFFF";
                }

                if (TextUtils.isEmpty(text)) {
                    text = "#000000";;
                }

                int brandTextColor = Color.parseColor(text);

                CardView layoutButs = (CardView)aq2.id(R.id.layout_buttons).getView();
                if (layoutButs != null) {
                    layoutButs.setCardBackgroundColor(Color.parseColor(bg));
                }
                aq2.id(R.id.text_share_reward).textColor(brandTextColor);
                aq2.id(R.id.text_redeem_reward).textColor(brandTextColor);

                // The 1dp line width and 4dp dash length are converted to pixels for the current
                // screen density.
                int lineWidth = AQUtility.dip2pixel(act, 1);
                int lineDash = AQUtility.dip2pixel(act, 4);
                ViewUtil.updateVeritcalDashedLineColor(aq2.id(R.id.image_vDotline).getImageView(), brandTextColor,lineWidth,lineDash);
                ViewUtil.updateDashedLineColor(aq2.id(R.id.image_hDotline).getImageView(),brandTextColor, lineWidth,lineDash);

                CardView shareIconBg = (CardView)aq2.id(R.id.share_icon_bg).getView();
                if (shareIconBg != null){
                    // The share and redeem icon circles are filled with the brand text colour, not
                    // the background colour.
                    shareIconBg.setCardBackgroundColor(Color.parseColor(text));
                }

                CardView redeemiconBg = (CardView)aq2.id(R.id.redeem_icon_bg).getView();
                if (redeemiconBg != null){
                    redeemiconBg.setCardBackgroundColor(Color.parseColor(text));
                }
            }

            RelativeLayout shareBtn = (RelativeLayout)aq2.id(R.id.btn_shareToFriend).getView();
            if (shareBtn != null) {
                // The old listener is cleared from the recycled row, and the new one captures this
                // row's final offer, so a tap shares the offer on screen now.
                shareBtn.setOnClickListener(null);
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareAnOfferToFriend(offer);
                        track("Reward","transfers button clicked",null,null);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Does nothing for a null offer. It shows a message when the offer has no extra data or is not
     * transferable. Otherwise it fetches a share link asynchronously and shares it only on HTTP
     * 200 with a non-empty link. A null status counts as code 0 and goes to the error alert.
     */
    public void shareAnOfferToFriend(Offer offer) {
        if (offer != null) {
            OfferExtra extra = offer.getExtra();
            if (extra != null && extra.isTransaferrable()) {
                ShareRewardHelper sharer = new ShareRewardHelper(act, offer);
                sharer.getLink(act, ah, act.getProgressDialog(), new ShareHelper.OnGetLinkListener() {
                    @Override
                    public void onGetLink(ShareHelper helper, final String linkUrl, AjaxStatus status) {
                        int code = status == null ? 0 : status.getCode();
                        if (code == HttpURLConnection.HTTP_OK) { // success
                            if (!TextUtils.isEmpty(linkUrl)) {
                                helper.share(linkUrl);
                            } else {
                                AlertUtil.showGenericErrorAlert(act);
                            }
                        } else {
                            AlertUtil.showAlertError(act, status);
                        }
                    }
                });

            } else {
                AlertUtil.showAlert(act, null, getString(R.string.msg_reward_not_transferrable));
            }
        }
    }

    /**
     * Visibility depends on the full offers list, not the filtered one, so a filter that matches
     * nothing still shows an empty list rather than the empty view.
     */
    public void updateViewsVisibitliy() {
        if (offers != null && offers.size() > 0) {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
            if (mlistView != null) {
                mlistView.setVisibility(View.VISIBLE);
            }
        } else {
            showEmptyView();
        }
    }

    /**
     * Only the empty view and the list are switched here. The swipe layout keeps whatever
     * visibility it had.
     */
    public void showEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (mlistView != null) {
            mlistView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshUI() {
        super.refreshUI();
        long now = System.currentTimeMillis();
        // The minutes are converted to milliseconds. For example, qrRefresh 5 refreshes once more
        // than 300000 ms have passed since lastUpdate. The refreshing flag in ajaxRewards stops
        // repeated calls from stacking requests.
        if (qrRefresh > 0 && now - lastUpdate > qrRefresh * 60 * 1000) {
            AQUtility.debug("time to refresh");
            this.refreshOffers();
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_mioffer_list;
    }

    @Override
    protected int getMenu() {
        return R.menu.request_list_menu;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 10000;
    }
}
