/*
 * Drives the home screen: a lottery top bar, a welcome-image banner, cuisine tabs over a
 * horizontal offer list, and inbox and scan menu badges. onResume applies cached startup and
 * profile data right away and again in the StartupManager and ProfileManager callbacks. Offers
 * load through ajaxRewards, ajaxRewardsCb and setMIRewards, which rebuild the tabs from the
 * CuisineSelectionView header's option list and filter into displayOffers, the list the Jetso
 * adapter shows. Logged-out state is read from the "isLogout" preference on each use. Gated
 * actions store a "JumpFlagBit" preference and open the walkthrough, and onResume consumes that
 * flag once the user is logged in.
 */
package com.dorvarel.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.InboxActivity;
import com.dorvarel.activity.MIRewardDetailActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.PromotionBannersActivity;
import com.dorvarel.activity.SeasonalPrizeAcitivty;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.activity.WebGameActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.adapter.JetsoRecyclerViewAdapter;
import com.dorvarel.adapter.NewHomeDrawNowBtnRecycleViewAdapter;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Crm;
import com.dorvarel.data.CuisineOption;
import com.dorvarel.data.EventBusMessage;
import com.dorvarel.data.Group;
import com.dorvarel.data.Message;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Profile;
import com.dorvarel.data.RewardPool;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.manager.MessageManager;
import com.dorvarel.ui.BadgeActionProvider;
import com.dorvarel.ui.CircularProgressBar;
import com.dorvarel.ui.CountAnimationTextView;
import com.dorvarel.ui.CuisineSelectionView;
import com.dorvarel.ui.HomeBrandCell;
import com.dorvarel.ui.MaxiPullToRefreshHeadView;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.DataHelper;
import com.dorvarel.util.GlideImageLoader;
import com.dorvarel.util.ImageUtil;
import com.dorvarel.util.LinkBridge;
import com.dorvarel.util.NotificationUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.tab.CommonTabLayout;
import com.google.android.material.tabs.TabLayout;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class NewHomeFragment.
 */
public class NewHomeFragment extends BaseFragment implements MaxiPullToRefreshHeadView.MaxiPullToRefreshListener, CuisineSelectionView.CuisineSelectionViewListener {
    /**
     * Tick interval in ms for the CountDownTimer in updateDrawBtnStatus; each tick swaps the two
     * flash layouts in refreshDrawBtnStatusUI.
     */
    private static int drawBtnFlashTime = 1500;
    /**
     * Full-circle animation length, scaled by current/base in getProgressAnimatingTime and never
     * below MIN_progressAnimationTime.
     */
    private static int progressAnimationTime = 2500;//ms
    private static int MIN_progressAnimationTime = 500;//ms
    /**
     * Static one-shot switch read by updateWithCRM: when true it forces the next progress update
     * to animate and is then reset to false, so only that single call is affected.
     */
    public static boolean forceProgessAnimation = false;

    /**
     * Guards ajaxProfile against overlapping profile requests; set before the request and cleared
     * in its callback.
     */
    private boolean refreshing = false;
    /**
     * Guards ajaxRewards the same way; cleared in ajaxRewardsCb, or at once on the logged-out
     * path, which sends no request.
     */
    private boolean refreshingRewards = false;
    private long lastUpdateTime = 0L;
    /**
     * Taken from ProfileManager when the fragment is constructed; replaced in onResume and
     * updateWithCRMOfferCount.
     */
    private Profile profile = ProfileManager.getDefault().getProfile();
    /**
     * Non-popup subset of mAds, rebuilt on each updateWithStartUpData; one random entry supplies
     * the iv_ads image.
     */
    private List<Ad> ads = new ArrayList<>();
    private List<Ad> mAds;
    /**
     * brands is the randomized group list; displayBrands is the subset matching mSelectedStyle,
     * rebuilt by updateFilteredBrands.
     */
    private List<Brand> brands = new ArrayList<>();
    private List<Brand> displayBrands = new ArrayList<>();
    private int mUnReadMsgCount = 0;
    /**
     * Style filter for displayBrands; null, a null cuisine value or the all-cuisine option means
     * no filtering. refreshHomePage sets it to null.
     */
    private CuisineOption mSelectedStyle = CuisineOption.getOptionAll();
    /**
     * Repeating flash timer for the draw button; at most one instance exists, and it is nulled on
     * finish, on cancel in onDestroy and when draws run out.
     */
    private CountDownTimer drawnBtnRefreshCounter;
    protected CustomSwipeRefreshLayout mCustomSwipeRefreshLayout;
    private boolean mShouldPlayCellAnimation = false;
    private MaxiPullToRefreshHeadView mHeaderView;
    private ImageView mHeartBeatIV;
    private AnimationDrawable mHeartBeatAnimation;
    private ImageView mHomeCirlceIV;
    private AnimationDrawable mHomeCircleAnimation;
    private CountAnimationTextView mCountAnimationTextView;
    private CuisineSelectionView mTableHeader;

    private CircularProgressBar circularProgressBar;
    private Group group;
    private ScrollView mBgScrollView;
    private BadgeActionProvider mActionProvider_inboxMsg;
    /**
     * Value stored under "JumpFlagBit" by myRewardsBtnClicked before the walkthrough; onResume
     * compares against it to open the rewards card page once logged in.
     */
    private String MY_REWARDS_CARD_VIEW = "NavDrawerActivity_MY_REWARDS_CARD_VIEW";
    /**
     * Counterpart flag value written by frequencyClicked and frequencyProgrameClicked, routed to
     * the frequency page in onResume.
     */
    private String FREQUENCY = "NavDrawerActivity_FREQUENCY";

    /**
     * Link data of the last tapped banner; jumpToInviteFriends replays it through handleUrl.
     */
    private String url = null;
    private String name = null;
    private Link linkButton = null;
    private String buttonName = null;
    private String buttonUrl = null;
    /**
     * Labels for magicSwitch in index order: 0 is sort by expiry, 1 is sort by newest, matching
     * the position test in onItemClick. init appends both labels each time it runs.
     */
    List<String> CHANNELS = new ArrayList<>();
    /**
     * Set when an offer detail is opened from the list. The next setMIRewards then skips the tab
     * rebuild, and magicSwitchInit restores the saved switch index.
     */
    public boolean clickJumpMIRewardDetailActivity = false;
    public boolean clickJumpMIRewardDetailActivity2 = false;
    /**
     * Current magicSwitch position, copied to MainApplication in onStop so it can be restored
     * after the detail screen.
     */
    public int magicSwitchIndex = 0;

    protected List<Offer> offers = new ArrayList<>();
    /**
     * Offers shown by the Jetso adapter. setMIRewards reassigns it from the header's filtered
     * list, and getFilteredList refills it in place.
     */
    protected List<Offer> displayOffers = new ArrayList<>();
    JetsoRecyclerViewAdapter mJetsoAdapter;
    RecyclerView mRecyclerView;
    public CommonTabLayout magicSwitch;
    public boolean magicIndicatorIsSelect = false;
    public TabLayout tabLayout;
    /**
     * Cuisine value of the last selected tab, used by getFilteredList; null means no style filter.
     * It is cleared on pull-to-refresh and on full tab resets.
     */
    public String filterOption = null;
    /**
     * Per-instance count of init calls; the app-wide counter kept in MainApplication is the one
     * ajaxRewards reads.
     */
    public int numberOfEntries = 0;
    NewHomeDrawNowBtnRecycleViewAdapter mAdapter;
    private AlertDialog popupDialog;
    /**
     * Tab labels. After setMIRewards rebuilds it from mTableHeader.cuisinesOptionList, each index
     * matches the option at that index, which onTabSelected relies on.
     */
    List<String> globalInitTabItem = new ArrayList<>();
    /**
     * Text of the last selected tab; moveTabLayoutIndicator reselects it after a rebuild.
     */
    public String clickTabLayout;
    public String lottery_banner_text = null;
    /**
     * Guest lottery base, parsed in top_bar from the lottery "guesttotalamount" translate entry
     * and shown when logged out.
     */
    public double noLoginLotteryBase; //抽奖基數
    /**
     * Popup text for a draw-button tap with no chances, read in top_bar from the lottery "popup"
     * translate entry.
     */
    public  String luckyDrawBtnMessage; //抽奖按钮弹框提示信息
    /**
     * Set in onStop; the next setMIRewards then resets the tab selection and filter, unless an
     * offer detail was just opened.
     */
    public boolean newHomeFragmentIsStop = false;
    /**
     * Marks a pull-to-refresh so ajaxRewards skips the progress dialog; cleared when the refresh
     * completes.
     */
    public boolean isSwipeRefresh = false;
    /**
     * True only while moveTabLayoutIndicator selects a tab in code, so onTabSelected skips the
     * offer refetch; the listener resets it.
     */
    public boolean moveTabLayoutSelect = false;
    /**
     * Set from the selected tab's option; makes getFilteredList keep only offers with no cuisine
     * styles when no filter value is set.
     */
    public boolean isOthersCuisine = false;

    public static NewHomeFragment newInstance() {
        return new NewHomeFragment();
    }

    public StartupManager sm;

    /**
     * Stores the action so peformPendingAction can apply it after startup data arrives.
     */
    public static NewHomeFragment newInstance(NavDrawerActivity.IntentAction action) {
        NewHomeFragment f = new NewHomeFragment();
        f.mPendingAction = action;
        return f;
    }

    /**
     * Only HOME_CLICKLUCKYDRAW does anything: it scrolls to the top and presets newest-first
     * sorting. Any other value is just cleared, so each pending action runs at most once.
     */
    @Override
    public void peformPendingAction() {
        if (mPendingAction != null) {
            switch (mPendingAction) {
                case HOME_CLICKLUCKYDRAW:
                    if (mBgScrollView != null) {
                        mBgScrollView.scrollTo(0, 0);
                    }
                    if (mTableHeader != null) {
                        mTableHeader.presetSortyByLatest();
                    }
                    break;
            }
            mPendingAction = null;
        }
    }

    /**
     * Shorter side of the display in pixels, so sizes match in portrait and landscape; the banner
     * and magicSwitch dimensions derive from it.
     */
    public int screenWidth=0;

    @Override
    public void onResume() {
        super.onResume();
        // Takes the smaller of width and height; e.g. 1080x1920 or 1920x1080 both give 1080.
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels > getContext().getResources().getDisplayMetrics().heightPixels ? getContext().getResources().getDisplayMetrics().heightPixels : getContext().getResources().getDisplayMetrics().widthPixels;
        // The callback repeats the whole refresh sequence once fresh startup JSON arrives; the
        // same sequence also runs below on cached data, so the screen fills at once and again
        // after the network reply. A null json leaves the cached rendering in place.
        StartupManager.getDefault().refresh(act, new StartupManager.StartupListener() {
            @Override
            public void startupCallback(JSONObject json, AjaxStatus status) {
                if (json != null) {
                    updateWithStartUpData();
                    updateWithCRMOfferCount(profile);
                    updateUnReadMessageCount();
                    peformPendingAction();
                    refreshOffers();
                    profile = ProfileManager.getDefault().getProfile();
                    // A pending push bundle is handled once and cleared, so the second pass of
                    // this sequence doesn't handle it again.
                    if (MainApplication.getBundle() != null) {
                        //handle push Message
                        Context appCxt = getActivity().getApplicationContext();
                        Context c = appCxt.getApplicationContext();
                        if (c instanceof com.elvovia.base.MainApplication) {
                            ((com.elvovia.base.MainApplication) c).handlePushMessage(getActivity().getApplicationContext(), MainApplication.getBundle());
                            MainApplication.setBundle(null);
                        }
                    }
                    // Routes a saved post-login destination. It runs only when a flag exists and
                    // the user is logged in; a missing "isLogout" value counts as logged out. The
                    // flag is blanked afterwards, so each destination opens once and unmatched
                    // values are simply dropped.
                    if (!TextUtils.isEmpty(PrefUtility.get("JumpFlagBit", null)) && !Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
                        if (MY_REWARDS_CARD_VIEW.equals(PrefUtility.get("JumpFlagBit", null)) && act instanceof NavDrawerActivity) {
                            ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                            track("Reward", "Home page reward button clicked", null, null);
                        }
                        if (FREQUENCY.equals(PrefUtility.get("JumpFlagBit", null))) {
                            if (act instanceof NavDrawerActivity) {
                                ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.FREQUENCY);
                            }
                            track("Frequency", "Home page frequency button clicked", null, null);
                        }
                        // Replays a custom-scheme link saved by handleUrl before the walkthrough;
                        // the link itself is kept under the "popupLinkUrl" preference.
                        if ("popupLinkUrl".equals(PrefUtility.get("JumpFlagBit", null)) && act instanceof NavDrawerActivity && !TextUtils.isEmpty(PrefUtility.get("popupLinkUrl", null))) {
                            new LinkBridge(PrefUtility.get("popupLinkUrl", null),"",false).action((NavDrawerActivity) act);
                        }
                        PrefUtility.put("JumpFlagBit", "");
                    }
                    // These setups read startup data, so they rerun here with the refreshed
                    // values; top_bar is refreshed by the profile callback instead.
                    initBanner();
                    magicSwitchInit();
                    lastUpdateTime();
                    lotteryLicence();
                }
            }
        });
        // Redraws the top bar once lottery counters in the refreshed profile are available,
        // whatever the request outcome.
        ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
            @Override
            public void profileCallback(Profile profile, AjaxStatus s) {
                top_bar();
            }
        });
        // Same sequence as the callback above, run on cached data so the screen is filled before
        // the network replies.
        updateWithStartUpData();
        updateWithCRMOfferCount(profile);
        updateUnReadMessageCount();
        peformPendingAction();
        refreshOffers();
        profile = ProfileManager.getDefault().getProfile();
        if (MainApplication.getBundle() != null) {
            //handle push Message
            Context appCxt = getActivity().getApplicationContext();
            Context c = appCxt.getApplicationContext();
            if (c instanceof com.elvovia.base.MainApplication) {
                ((com.elvovia.base.MainApplication) c).handlePushMessage(getActivity().getApplicationContext(), MainApplication.getBundle());
                MainApplication.setBundle(null);
            }
        }
        if (!TextUtils.isEmpty(PrefUtility.get("JumpFlagBit", null)) && !Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
            if (MY_REWARDS_CARD_VIEW.equals(PrefUtility.get("JumpFlagBit", null)) && act instanceof NavDrawerActivity) {
                ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                track("Reward", "Home page reward button clicked", null, null);
            }
            if (FREQUENCY.equals(PrefUtility.get("JumpFlagBit", null))) {
                if (act instanceof NavDrawerActivity) {
                    ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.FREQUENCY);
                }
                track("Frequency", "Home page frequency button clicked", null, null);
            }
            if ("popupLinkUrl".equals(PrefUtility.get("JumpFlagBit", null)) && act instanceof NavDrawerActivity && !TextUtils.isEmpty(PrefUtility.get("popupLinkUrl", null))) {
                new LinkBridge(PrefUtility.get("popupLinkUrl", null),"",false).action((NavDrawerActivity) act);
            }
            PrefUtility.put("JumpFlagBit", "");
        }
        initBanner();
        top_bar();
        magicSwitchInit();
        lastUpdateTime();
        lotteryLicence();
    }

    /**
     * Unregistering balances the register call in init. The flash timer runs for Long.MAX_VALUE ms
     * and keeps ticking until cancelled, so it is cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (drawnBtnRefreshCounter != null) {
            drawnBtnRefreshCounter.cancel();
            drawnBtnRefreshCounter = null;
        }

    }

    // Called on the main thread when an EventBusMessage is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage event) {
        // Only REFRESH_HOME_NOTICE triggers a reload, and that reload shows no success alert;
        // other event ids are ignored.
        if (event!=null && event.eventBusId == NotificationUtil.REFRESH_HOME_NOTICE) {
            refreshHomePage(false);
        }
    }

    /**
     * Order matters: the header and EventBus registration come first, then the group is loaded
     * before initView, which reads it through initBrands.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        numberOfEntries++;
        // App-wide entry counter; ajaxRewards treats a value of exactly 1 as the first load and
        // skips its progress dialog.
        MainApplication.setNumberOfEntries(MainApplication.getNumberOfEntries() + 1);
        CHANNELS.add(act.getString(R.string.frequency_sort_expire));
        CHANNELS.add(act.getString(R.string.frequency_sort_new));
        // The header is created once and given this fragment as listener, so sort and cuisine
        // changes come back through cuisineSelectedInHeader.
        if (mTableHeader == null) {
            mTableHeader = new CuisineSelectionView(act);
            mTableHeader.mListener = this;
        }
        EventBus.getDefault().register(this);
        // Options menu is enabled when getMenu returns a non-zero id; here it returns
        // newhome_menu.
        setHasOptionsMenu(getMenu() != 0);
        group = StartupManager.getDefault().getGroup();
        lastUpdateTime = System.currentTimeMillis();
        initView();
        track("Home page");
        if (profile != null) {
            setGAUserId(profile.getId() + "");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        newHomeFragmentIsStop = true;
        MainApplication.setMagicSwitchIndex(magicSwitchIndex);
    }

    /**
     * Inits the view.
     */
    private void initView() {
        // Wires views in dependency order: swipe header, progress views, shortcut buttons, brands,
        // lottery data, then the tabs and offer list.
        mBgScrollView = (ScrollView) aq.id(R.id.scrollView).getView();
        sm = StartupManager.getDefault();
        initSwipeRefresh();
        initProgessView();
        initFrequencyPrograme();
        initBrands();
        notifyUpdate(ProfileManager.getDefaultProfile());
        magicSwitch = act.findViewById(R.id.new_home_magic_switch_tablayout);
        // The fixed first label stands for all cuisines, followed by each "display" name from
        // startup filters.styles. A parse failure keeps the labels added so far, at least this
        // first one.
        globalInitTabItem.add("全部");
        try {
            JSONArray styles = sm.getData().getJSONObject("filters").getJSONArray("styles");
            for (int i = 0; i < styles.length(); i++) {
                JSONObject group = styles.getJSONObject(i);
                globalInitTabItem.add(group.getString("display"));
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        tabLayout = act.findViewById(R.id.new_home_tabLayout);
        // Passing false skips the per-tab dimming for options without rewards, since the header's
        // option list isn't filled yet.
        changeTabLayoutItem(globalInitTabItem, false);
        mRecyclerView = act.findViewById(R.id.new_home_Jetso_recycler_view);
        // Both controls start dimmed to 0.3 alpha. The touch listeners below return true to
        // swallow taps until ajaxRewardsCb restores full alpha and pass-through listeners for a
        // logged-in user.
        magicSwitch.setAlpha((float) 0.3);
        tabLayout.setAlpha((float) 0.3);
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        // Shows the empty placeholder and hides the list until offers arrive.
        aq.id(R.id.new_home_Jetso_no_data).getView().setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Writes today's device date as dd/MM/yyyy, e.g. 05/03/2024; it does not read the
     * lastUpdateTime field.
     */
    public void lastUpdateTime() {
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        aq.id(R.id.tv_last_update).text(dateFormat.format(calendar.getTime()));
    }

    /**
     * With a licence string, the label shows it through the formatted resource and opens the terms
     * on tap; without one the label is hidden.
     */
    public void lotteryLicence(){
        String link = StartupManager.getDefault().getLotteryLicence();
        if (!TextUtils.isEmpty(link)){
            aq.id(R.id.game_info_license).text(getString(R.string.trade_promotion_competition_licence, link));
            // AQuery binds the handler by method name, so renaming tcClicked breaks this tap
            // without a compile error.
            aq.id(R.id.game_info_license).clicked(this, "tcClicked");
        }else {
            aq.id(R.id.game_info_license).getTextView().setVisibility(View.GONE);
        }
    }

    /**
     * Opens the lottery terms in a web view only when StartupManager has that URL.
     */
    public void tcClicked(View v) {
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if(!TextUtils.isEmpty(url)) WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
    }

    private void initProgessView() {
        circularProgressBar = (CircularProgressBar) aq.id(R.id.circularProgressbar).getView();
        mCountAnimationTextView = (CountAnimationTextView) aq.id(R.id.text_spentAmount).getView();
        mHeartBeatIV = (ImageView) aq.id(R.id.image_heart).getView();
        mHomeCirlceIV = (ImageView) aq.id(R.id.progessBG).getView();

        // On KitKat and older, the spent-amount text is fixed at 45dip.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (mCountAnimationTextView != null) {
                mCountAnimationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
            }
        }
        startHeartBeatAnimations();
    }

    /**
     * Builds the lottery top bar from startup data and LotteryManager. A missing or non-boolean
     * "lotteryOn" throws JSONException and skips the whole update, leaving the bar as it was.
     */
    public void top_bar() {
        try {
            Boolean lotteryOn=sm.getData().getBoolean("lotteryOn");
            if (lotteryOn) {
                aq.id(R.id.top_bar).getView().setVisibility(View.VISIBLE);
                aq.id(R.id.new_home_lucky_draw).clicked(this, "clickedLuckyDraw");
                JSONArray translates;
                try {
                    // Scans translate entries with path "lottery" for the banner text, popup
                    // message and guest base. A failure part way keeps the values already read.
                    translates = sm.getData().getJSONArray("translates");
                    for(int index=0; index < translates.length(); index++) {
                        JSONObject translate = translates.getJSONObject(index);
                        if("lottery".equals(translate.getString("path"))){
                            if("banner".equals(translate.getString("name"))){
                                lottery_banner_text = translate.getString("value");
                            }
                            if("popup".equals(translate.getString("name"))){
                                luckyDrawBtnMessage = translate.getString("value");
                            }
                            if ("guesttotalamount".equals(translate.getString("name"))){
                                noLoginLotteryBase =  Float.parseFloat(translate.getString("value"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int rewardCount;
                double lotteryBase;
                double current1;
                // Logged-out users see the guest base with zero spending and zero chances, so the
                // button always shows its dimmed no-chance state.
                if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
                    lotteryBase = noLoginLotteryBase;
                    rewardCount = 0;
                    current1 = 0;
                }
                else {
                    lotteryBase = LotteryManager.getBase();
                    current1 = (float) LotteryManager.getCurrent();
                    rewardCount = LotteryManager.getDrawChances();
                }

                // Banner text, when present, replaces the consumption view; otherwise the base and
                // current spending are shown.
                if (!TextUtils.isEmpty(lottery_banner_text)){
                    aq.id(R.id.new_home_without_Lottery).getView().setVisibility(View.VISIBLE);
                    aq.id(R.id.new_home_without_Lottery).text(lottery_banner_text);
                    aq.id(R.id.new_home_cumulative_consumption).getView().setVisibility(View.GONE);
                }else {
                    aq.id(R.id.new_home_cumulative_consumption).getView().setVisibility(View.VISIBLE);
                    aq.id(R.id.new_home_have_Lottery).getView().setVisibility(View.VISIBLE);
                    aq.id(R.id.new_home_Lottery_base).text(String.format("%.0f",lotteryBase));
                    // Locale.US guarantees a '.' separator for indexOf. E.g. 123.45 formats as
                    // "123.5", then splits into "123." and "5".
                    String spending = String.format(Locale.US, "%.1f", current1);
                    aq.id(R.id.new_home_currentSpending).text(spending.substring(0, spending.indexOf(".") + 1));
                    aq.id(R.id.new_home_currentSpending_point).text(spending.substring(spending.indexOf(".") + 1));
                }
                Button luckyDrawBtnOpportunity = aq.id(R.id.new_home_lucky_draw_opportunity).getButton();
                luckyDrawBtnOpportunity.setBackground(ContextCompat.getDrawable(act, R.drawable.new_home_lucky_draw_button_circle_have));
                // Three button states by chance count: 0 or less dims to 0.4 alpha, exactly 1
                // shows a single-draw label, and more than 1 shows the count over two lines in
                // smaller text.
                if (rewardCount <= 0){
                    luckyDrawBtnOpportunity.setText("未有得抽");
                    luckyDrawBtnOpportunity.setTextSize(15);
                    luckyDrawBtnOpportunity.setTextColor(Color.parseColor("#FEEE87"));
                    luckyDrawBtnOpportunity.setAlpha((float) 0.4);
                }

                if (rewardCount == 1){
                    luckyDrawBtnOpportunity.setText("立即抽獎");
                    luckyDrawBtnOpportunity.setTextSize(15);
                    luckyDrawBtnOpportunity.setAlpha(1);
                    luckyDrawBtnOpportunity.setTextColor(Color.parseColor("#FEEE87"));
                }

                if (rewardCount > 1){
                    luckyDrawBtnOpportunity.setAlpha(1);
                    luckyDrawBtnOpportunity.setText(rewardCount+"次\n抽獎機會");
                    luckyDrawBtnOpportunity.setTextSize(11);
                    luckyDrawBtnOpportunity.setTextColor(Color.parseColor("#FEEE87"));
                }

                // Effectively final copy of the count for the click listener.
                int finalRewardCount = rewardCount;
                luckyDrawBtnOpportunity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no chances, the popup message appears only when no banner text is
                        // set; with banner text the tap does nothing. With chances, the draw flow
                        // runs.
                        if (finalRewardCount <= 0 ){
                            if (TextUtils.isEmpty(lottery_banner_text)){
                                BaseDialog.Builder builder = new BaseDialog.Builder(act);
                                builder.setMessage(luckyDrawBtnMessage)
                                        .setPositiveButton(getString(R.string.ok), new ButtonProperties.OnClickListener() {
                                            @Override
                                            public boolean onClick(DialogInterface dialog, int which) {
                                                return true;
                                            }
                                        });
                                Dialog dialog = builder.create();
                                aq.show(dialog);
                            }
                        }else {
                            drawNowBtnClicked();
                        }
                    }
                });
            }else {
                aq.id(R.id.top_bar).getView().setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the group's ads whose stages include "welcome" and whose type is "image", in group
     * order. The URL list is built in the same order, so a click position indexes the same ad in
     * bannerAD.
     */
    private void initBanner() {
        List<Ad> bannerAD = new ArrayList<>();
        List<String> list_bannerData = new ArrayList<>();
        List<Ad> ads;

        ads = sm.getGroup().getAds();
        for (int i = 0; i < ads.size(); i ++) {
            if (ads.get(i).getStages() != null) {
                if (ads.get(i).getStages().contains("welcome") && "image".equals(ads.get(i).getType())) {
                    bannerAD.add(ads.get(i));
                }
            }
        }
        for (int j=0;j<bannerAD.size();j++){
            // Uses each ad's "default" image URL.
            list_bannerData.add(bannerAD.get(j).getImage("default").getUrl());
        }

        Banner banner = act.findViewById(R.id.banner);
        // Width equals screenWidth and height is width/1.7; e.g. 1080 gives 635 px after int
        // truncation of 635.29.
        banner.getLayoutParams().width=screenWidth; //Banner的宽度
        banner.getLayoutParams().height=(int)(screenWidth/1.7f); //Banner的高度
        //设置图片集合
        banner.setImages(list_bannerData).setImageLoader(new GlideImageLoader()).setDelayTime(3000).start(); //3000毫秒轮换一次图片
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Stores the ad's default link, optional "app" link and name in fields for
                // jumpToInviteFriends. The app link's title and URL become the web view's extra
                // button.
                if (bannerAD.get(position) != null){
                    url = bannerAD.get(position).getLinks().get("default").getUrl();
                    linkButton = bannerAD.get(position).getLinks().get("app");
                    name = bannerAD.get(position).getName();
                    if (linkButton != null){
                        buttonName = linkButton.getTitle();
                        buttonUrl = linkButton.getUrl();
                    }
                    if(TextUtils.isEmpty(url) || url == null) return ;
                    if (!TextUtils.isEmpty(url) && linkButton != null){
                        handleUrl(url,name,buttonName,buttonUrl);
                    }
                    else {
                        handleUrl(url, name);
                    }
                }
            }
        });
    }
    /**
     * Item height and text size scale with screenWidth; e.g. 1080 gives 22 and 3 after integer
     * division. Index 1 (newest) is the default selection.
     */
    public void magicSwitchInit(){
        magicSwitch.setData(CHANNELS)//设置数据源
                .setTextColor(R.color.new_home_manager_radio_textcolor_selector)//文字颜色
                .setLeftDrawableSelector(R.drawable.new_home_manager_radio_left_selector)
                .setRightDrawableSelector(R.drawable.new_home_manager_radio_right_selector)
                .setDefaultSelectIndex(1)//设置默认选中的Item索引
                .setItemHeight(screenWidth/48) //设置item的高度
                .setTextSize(screenWidth/360) //设置文本大小
                .setOnItemClickListener(new CommonTabLayout.OnItemClickListener() {//添加Item点击监听
                    @Override
                    public void onItemClick(int position) {
                        if(position == 0) mTableHeader.sortByExpireClicked(null); else mTableHeader.sortByLatestClicked(null); // 根据magicSwitch切换Tab排序方式
                        magicSwitchIndex = position;
                    }
                })
                .buildViewByLeftRight(); //根据指定的方式构建CommonTabLayout
        // Per the inline note, true makes the switch clickable, so it is usable only when logged
        // in.
        if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            magicSwitch.disableRadioGroup(false); // true = clickable, false = not clickable.
        }else {
            magicSwitch.disableRadioGroup(true);
        }
        // Restores the saved index after returning from an offer detail. The rewards-jump
        // preference then forces index 1, and because it runs second it wins.
        if (clickJumpMIRewardDetailActivity) magicSwitch.setChecked(MainApplication.getMagicSwitchIndex());
        if (Boolean.parseBoolean(PrefUtility.get("myRewardsJumpNewHomeFragment", "false"))) magicSwitch.setChecked(1);
    }

    /**
     * Rebuilds all tabs from the labels. Old tabs and listeners are removed first so handlers
     * don't pile up across rebuilds. Tab 0 is styled as selected and shows the header's
     * totalRewardCount badge.
     */
    public final void changeTabLayoutItem(List<String> list,boolean select){
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();
        for (int i=0;i<list.size();i++){
            tabLayout.addTab(tabLayout.newTab());
        }
        for (int i=0;i<list.size();i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.new_home_tab_layout_item);
            TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.text_tab_item);
            if (i==0){
                tabTitle.setSelected(true);
                tabTitle.setBackgroundResource(R.drawable.tab_layout_item_radius2);
                tabTitle.setTextColor(Color.parseColor("#ffffffff"));

                TextView badgeCount = (TextView) tab.getCustomView().findViewById(R.id.text_badgeCount);
                badgeCount.setVisibility(View.VISIBLE);
                badgeCount.setText(String.valueOf(mTableHeader.totalRewardCount));
            }else {
                tabTitle.setTextColor(Color.parseColor("#000000"));
            }
            tabTitle.setText(list.get(i));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView selectView = (TextView)tab.getCustomView().findViewById(R.id.text_tab_item);
                selectView.setBackgroundResource(R.drawable.tab_layout_item_radius2);
                selectView.setTextColor(Color.parseColor("#ffffffff"));
                int index = tab.getPosition();
                // Tab positions are mapped into mTableHeader.cuisinesOptionList, so the labels
                // must match that list index for index. An empty list makes the handler return
                // before any filtering.
                if (mTableHeader.cuisinesOptionList.size() <= 0) return;
                CuisineOption aOption = mTableHeader.cuisinesOptionList.get(index);
                isOthersCuisine = aOption.isOthersCuisine;
                // Options with no rewards, other than the all option, stop here, keeping the
                // previous filterOption.
                if (!aOption.containReward && !aOption.isAllCuisine)  return;
                // A selection made by moveTabLayoutIndicator restores state without a second
                // fetch. For a user tap the refetch starts first, and because it is asynchronous
                // its callback sees the filterOption assigned below.
                if (!moveTabLayoutSelect){
                    cuisineSelectedInHeader(aOption, mTableHeader.sorting);
                }
                moveTabLayoutSelect = false;
                filterOption = aOption.getCusineValue();
                clickTabLayout = selectView.getText().toString();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.text_tab_item);
                tabTitle.setBackgroundResource(R.drawable.tab_layout_item_radius1);
                tabTitle.setTextColor(Color.parseColor("#000000"));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Only for a logged-in rebuild: a tab other than the first whose option has no rewards is
        // dimmed and made touch-swallowing. The name check uses == (object identity), and the loop
        // expects the option list to be at least as long as the labels.
        if (!Boolean.parseBoolean(PrefUtility.get("isLogout", "true")) && select){
            for (int i=0;i<list.size();i++) {
                CuisineOption aOption = mTableHeader.cuisinesOptionList.get(i);
                if (aOption.getName() == list.get(i) && i!= 0){
                    if (!aOption.containReward){
                        tabLayout.getTabAt(i).getCustomView().setAlpha((float) 0.3);
                        tabLayout.getTabAt(i).getCustomView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Opens the group's "lotterySteps" link in a web view when it is non-empty.
     */
    public void clickedLuckyDraw(){
        String link = sm.getGroup().getLinks().get("lotterySteps").getUrl();
        if(!TextUtils.isEmpty(link)) WebviewActivity.start(act, link, "關於WOW大抽獎");
    }

    /**
     * Reselects the previously clicked tab by label after a rebuild, except the all label, which
     * tab 0 already shows. Each match selects, so with duplicate labels the last one ends up
     * selected.
     */
    public void moveTabLayoutIndicator(List<String> list){
        if (clickTabLayout != null){
            for (int i=0;i<list.size();i++){
                if (list.get(i).equals(clickTabLayout) && !"全部".equals(clickTabLayout)){
                    moveTabLayoutSelect = true;
                    tabLayout.getTabAt(i).select();
                }
            }
        }
    }

    /**
     * Creates a fresh horizontal adapter over the current displayOffers reference; it is called
     * after each tab rebuild because setMIRewards may have replaced that list.
     */
    public void jetsoRecyclerView(){
        mJetsoAdapter = new JetsoRecyclerViewAdapter(act,displayOffers);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(act);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setAdapter(mJetsoAdapter);
        mJetsoAdapter.setOnItemClickListener(new JetsoRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position,List<Offer> mOffers) {
                Offer offer = mOffers.get(position);
                if(offer!=null) {
                    MIRewardDetailActivity.start(act, offer);
                    clickJumpMIRewardDetailActivity = true;
                }
            }
        });
    }

    /**
     * Replays the last banner link, with its extra button when an "app" link existed.
     */
    public void jumpToInviteFriends() {
        if(TextUtils.isEmpty(url) || url == null) return;
        if (!TextUtils.isEmpty(url) && linkButton != null){
            handleUrl(url,name,buttonName,buttonUrl);
        }else {
            handleUrl(url, name);
        }
    }

    private void handleUrl(String url, String name) {
        handleUrl(url, name, null, null);
    }

    /**
     * http and https links open a web view, plain when both button values are null, with the extra
     * button otherwise. Custom-scheme links go to LinkBridge, except when logged out: apart from
     * the home, new-prize and banners links, the link is saved and the walkthrough opens so
     * onResume can replay it after login. Other schemes are ignored.
     */
    private void handleUrl(String url, String name, String buttonName, String buttonUrl) {
        if (url == null || url == "") return;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (buttonUrl == null && buttonName == null){
                WebviewActivity.start(act, url, name,true);
            }else {
                WebviewActivity.start(act, url, name, buttonName, buttonUrl,true);
            }
        } else if (url.startsWith("mxone://")) {
           if ("mxone://home".equals(url)){
                handleLinksUrl(url);
            }
            else if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true")) && !"mxone://newprize".equals(url) && !"mxone://banners".equals(url)){
                PrefUtility.put("JumpFlagBit", "popupLinkUrl");
                WalkthroughActivity.start(act);
                PrefUtility.put("popupLinkUrl", url);
            }else {
                handleLinksUrl(url);
            }
        }
    }

    /**
     * LinkBridge needs a BaseActivity, so the host activity must be one.
     */
    private void handleLinksUrl(String url){
        LinkBridge bridge = new LinkBridge(url, "");
        bridge.action((BaseActivity)act);
    }

    public void homeImageClicked(){
        NavDrawerActivity.start(getActivity(), NavDrawerActivity.Page.MY_PRE_ORDERS);
    }

    /**
     * The header view is made once and gets this fragment as its MaxiPullToRefreshListener. The
     * layout's own onRefresh only plays the ready animation; ajaxProfile's callback or the rewards
     * flow ends the refresh.
     */
    private void initSwipeRefresh() {
        if (mHeaderView == null) {
            mHeaderView = new MaxiPullToRefreshHeadView(getContext());
            mHeaderView.mListener = this;
        }
        mCustomSwipeRefreshLayout = (CustomSwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
        mCustomSwipeRefreshLayout.setCustomHeadview(mHeaderView);
        mCustomSwipeRefreshLayout.setTriggerDistance(100);
        mHeaderView.mSwipeView = mCustomSwipeRefreshLayout;
        mCustomSwipeRefreshLayout.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mHeaderView != null) {
                    mHeaderView.playReadyToRefreshAnimation();
                }

            }
        });
    }

    /**
     * Pull-to-refresh clears the tab selection and filter, then calls onResume directly to rerun
     * the full refresh. isSwipeRefresh keeps ajaxRewards from showing the progress dialog.
     * Logged-out users get no profile refresh, and the logged-out ajaxRewards path ends the
     * refresh at once.
     */
    @Override
    public void maxiPullIsReadyToRefresh() { //下拉刷新数据
        isSwipeRefresh = true;
        clickTabLayout = null;
        filterOption = null;
        onResume();
        if (!Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            refreshHomePage(true);
        }
    }

    /**
     * Resets the brand style filter, refreshes startup data, then the profile.
     */
    public void refreshHomePage(boolean alertSuccess) {
        mSelectedStyle = null;
        StartupManager.getDefault().refresh(act, new StartupManager.StartupListener() {
            @Override
            public void startupCallback(JSONObject json, AjaxStatus status) {
                if (json != null) {
                    updateWithStartUpData();
                }
            }
        });
        ajaxProfile(alertSuccess);
    }

    /**
     * The callback stops the pull animation and completes the refresh whatever the outcome. Only a
     * non-null profile with HTTP 200 updates lastUpdateTime and the offer badge; failures show an
     * error alert unless logged out.
     */
    private void ajaxProfile(final boolean alertSuccess) {
        if (refreshing) return;
        refreshing = true;
        ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
            @Override
            public void profileCallback(Profile profile, AjaxStatus status) {
                if (mHeaderView != null) mHeaderView.playMAXJumpDownAnimation();
                if (mCustomSwipeRefreshLayout != null) mCustomSwipeRefreshLayout.refreshComplete();
                refreshing = false;
                if (profile != null && status.getCode() == 200) {
                    lastUpdateTime = System.currentTimeMillis();
                    updateWithCRMOfferCount(profile);
                }
                else {
                    // no error alert when logged out
                    if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
                        return;
                    }
                    AlertUtil.showAlertError(act, status);
                }
            }
        });
    }

    private void initAds() {
    }

    private void updateLastUpdateTime() {
    }

    /**
     * No group leaves both brand lists unchanged.
     */
    private void initBrands() {
        if (group == null) return;
        brands = group.getRandomizedBrands();
        displayBrands.clear();
        displayBrands.addAll(brands);
    }

    /**
     * A null message list counts as 0 unread. Without a profile the badge is not touched.
     */
    public void updateUnReadMessageCount() {
        if (profile != null) {
            List<Message> messages = profile.getMessages();
            int count = messages == null ? 0 : MessageManager.getManager(profile).getUnreadCount(messages);
            updateInboxBadge(count);
        }
    }

    /**
     * invalidateOptionsMenu makes the menu rerun onPrepareOptionsMenu, which reads
     * mUnReadMsgCount.
     */
    private void updateInboxBadge(int n) {
        mUnReadMsgCount = n;
        act.invalidateOptionsMenu();
    }

    /**
     * Pushes the profile's CRM data into LotteryManager so top_bar and the draw logic read current
     * counters.
     */
    public void notifyUpdate(final Profile profile) {
        if(profile != null){
            Crm crm = profile.getCrm();
            LotteryManager.update(crm); //將資料更新至LotteryManager
            LotteryManager.getRewardCount();
        }
    }

    /**
     * Shows one random non-popup ad in iv_ads and clears the image when that ad has no URL. It
     * then reapplies the brand filter. getGroup must return non-null here, since getAds is called
     * without a check.
     */
    private void updateWithStartUpData() {
        ads.clear();
        group = StartupManager.getDefault().getGroup();
        mAds = group.getAds();
        if (mAds != null) {
            if (mAds.size() >=1) {
                String url = null;
                for (int i = 0; i < mAds.size(); i++){
                    if (!("popup".equals(mAds.get(i).getType()))) {
                        ads.add(mAds.get(i)); //有些推广是popup类型不用显示
                    }
                }
                if (!ads.isEmpty()) {
                    Random random = new Random();
                    // nextInt(size) returns 0 to size-1, so any non-popup ad can be picked.
                    int n = random.nextInt(ads.size());

                    if (n > ads.size()-1) {
                        n = 0;
                    }

                    Ad mAd = ads.get(n);
                    Image mimg  = mAd.getImage();
                    if (null != mimg) {
                        url = mimg.getUrl();
                    }
                    if(TextUtils.isEmpty(url))
                        aq.id(R.id.iv_ads).image(0);
                    else
                        aq.id(R.id.iv_ads).image(url);
                }
            }
        }

        updateFilteredBrands(false);
    }

    /**
     * Update with crm offer count.
     *
     * @param profile the profile
     */
    private void updateWithCRMOfferCount(Profile profile) {
        if (profile != null) {
            this.profile = profile;
            LotteryManager.update(profile.getCrm()); //将资料更新至LotteryManager

            Crm crm = profile.getCrm();

            if(LotteryManager.getRewardCount() == 0) {
                aq.id(R.id.text_offer_count).gone();
            } else {
                aq.id(R.id.text_offer_count).text(String.valueOf(crm.getRewardCount())).visible();
            }
        }
    }

    /**
     * Update with crm.
     *
     * @param profile the profile
     */
    private void updateWithCRM(Profile profile, boolean autoAnimation) {
        if (mHomeCircleAnimation != null){
            mHomeCircleAnimation.stop();
        }
        if (profile != null) {
            this.profile = profile;
            LotteryManager.update(profile.getCrm()); //将资料更新至LotteryManager

            Crm crm = profile.getCrm();
            double base = LotteryManager.getBase();
            aq.id(R.id.text_lotteryBase).text(String.format("%.0f", base));
            if(LotteryManager.getRewardCount() == 0) {
                aq.id(R.id.text_offer_count).gone();
            } else {
                aq.id(R.id.text_offer_count).text(String.valueOf(crm.getRewardCount())).visible();
            }
            double current = (float) LotteryManager.getCurrent();
            float progress = 0;
            if (current > 0 && base > 0) {
                progress = (float) (current / base * 100);
            }
            int current_amount_number=(int) Math.floor(current);
            aq.id(R.id.text_amountplaceHolder).text(String.valueOf(current_amount_number));
            aq.id(R.id.text_centMoney).text(String.format("%.0f", (current-current_amount_number)*10));
            // The static force flag animates once and is cleared; a zero or negative amount never
            // animates.
            if(forceProgessAnimation) {autoAnimation = true;
                forceProgessAnimation = false;}
            if (current<=0) autoAnimation = false;
            if (autoAnimation) {
                // Ring and counter animate from zero over the same scaled duration.
                int progressAnimating_duration = getProgressAnimatingTime((float)current, (float)base);
                circularProgressBar.setProgress(0);
                circularProgressBar.setProgressWithAnimation(progress, progressAnimating_duration);
                if(mCountAnimationTextView != null) mCountAnimationTextView.setAnimationDuration(progressAnimating_duration).countAnimation(0,current_amount_number);
                startProgressDrawableAnimations();
            } else {
                circularProgressBar.setProgress(progress);
                if(mCountAnimationTextView != null) mCountAnimationTextView.setAnimationDuration(0).setText(String.valueOf(current_amount_number));
            }
            aq.id(R.id.tv_drawNow1).visible();
            aq.id(R.id.tv_drawNow2).gone();
            updateDrawBtnStatus();
            updateUnReadMessageCount();
        } else {
            aq.id(R.id.tv_drawNow1).gone();
            aq.id(R.id.tv_drawNow2).visible();
            aq.id(R.id.text_lotteryBase).text("300");
            aq.id(R.id.text_spentAmount).text("0");
        }
    }

    /**
     * The drawable is built once and reused on later calls; nothing happens without the heart
     * image view.
     */
    public void startHeartBeatAnimations(){
        if (mHeartBeatIV != null) {
            if (mHeartBeatAnimation == null) {
                mHeartBeatAnimation = ImageUtil.getHeartBeatAnimation(act.getResources());
            }
            mHeartBeatIV.setImageDrawable(mHeartBeatAnimation);
            mHeartBeatAnimation.start();
        }
    }

    public void startProgressDrawableAnimations(){
        if (mHomeCirlceIV != null) {
            if (mHomeCircleAnimation == null) {
                mHomeCircleAnimation = ImageUtil.getHomeCircleAnimation(act.getResources());
            }
            mHomeCirlceIV.setImageDrawable(mHomeCircleAnimation);
            mHomeCircleAnimation.start();
        }
    }

    /**
     * With no chances, the timer is cancelled and onFinish is called by hand, because cancel alone
     * skips onFinish and the field would stay set. With chances, a single effectively endless
     * timer starts only if none is running.
     */
    public void updateDrawBtnStatus() {
        int drawCount = LotteryManager.getDrawChances();
        if (drawCount <= 0 ) {
            aq.id(R.id.layout_drawNow).gone();
            aq.id(R.id.layout_noDrawAvailable).visible();
            if (drawnBtnRefreshCounter != null) {
                drawnBtnRefreshCounter.cancel();
                drawnBtnRefreshCounter.onFinish();
            }
        } else {
            aq.id(R.id.layout_drawNow).visible();
            aq.id(R.id.layout_noDrawAvailable).gone();
            aq.id(R.id.tv_drawCount).text(getString(R.string.home_drawCount, drawCount));
            if (drawnBtnRefreshCounter == null) {
                drawnBtnRefreshCounter = new CountDownTimer(Long.MAX_VALUE, drawBtnFlashTime) {
                    public void onTick(long millisUntilFinished) {
                        // Exceptions during a tick are swallowed, e.g. when the views are no
                        // longer available.
                        try{refreshDrawBtnStatusUI();}catch(Exception e) {}
                    }

                    public void onFinish() {
                        drawnBtnRefreshCounter = null;
                    }
                };
                drawnBtnRefreshCounter.start();
            }
        }
    }

    /**
     * Refresh draw btn status ui.
     */
    public void refreshDrawBtnStatusUI() {
        if (profile == null) return ;
        Crm crm = profile.getCrm();
        int lotteryBalance = 0;
        lotteryBalance = crm == null ? 0 : crm.getLotteryBalance();
        if (lotteryBalance <= 0) return ;
        RelativeLayout layoutFlahsView1 = (RelativeLayout) aq.id(R.id.layout_flahsView1).getView();
        RelativeLayout layoutFlahsView2 = (RelativeLayout) aq.id(R.id.layout_flahsView2).getView();
        if (layoutFlahsView1.getVisibility() == View.VISIBLE){
            layoutFlahsView1.setVisibility(View.GONE);
            layoutFlahsView2.setVisibility(View.VISIBLE);
        } else {
            layoutFlahsView1.setVisibility(View.VISIBLE);
            layoutFlahsView2.setVisibility(View.GONE);
        }
    }

    /**
     * AQuery binds these taps by handler method name, so the three public methods below must keep
     * these names.
     */
    private void initFrequencyPrograme(){ //推广和点餐
        aq.id(R.id.new_iv_ads).clicked(this,"promotionBannersBtnClicked");
        aq.id(R.id.new_home_frequency).clicked(this,"frequencyProgrameClicked");
        aq.id(R.id.new_prd_order).clicked(this,"prdOrderClicked");
    }

    public void promotionBannersBtnClicked(View v){
        PromotionBannersActivity.start(act);
        track("Banner", "Home Banner Clicked", null,null);
    }

    /**
     * Logged out stores the frequency flag for onResume and opens the walkthrough. Logged in
     * delegates to the activity only if it implements the bottom toolbar listener.
     */
    public void frequencyProgrameClicked(View v){
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            PrefUtility.put("JumpFlagBit", "NavDrawerActivity_FREQUENCY");
            WalkthroughActivity.start(act);
        }else if(act instanceof BottomToolbarFragment.ButtonClickListener) {
            ((BottomToolbarFragment.ButtonClickListener) act).onFrequencyClick();
        }
    }

    /**
     * Opens a fixed web address through LinkBridge with the host cast to BaseActivity.
     */
    public void prdOrderClicked(View v){
        LinkBridge bridge = new LinkBridge("https://www.restaurant.example/", "",false);
        bridge.action((BaseActivity) act);
    }

    /**
     * QR btn clicked.
     *
     * @param view the view
     */
    public void qrCodeBtnClicked(View view) {
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            PrefUtility.put("JumpFlagBit", "RewardQRActivity");
            WalkthroughActivity.start(act);
        }else {
            NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
            track("QRCode", "Home member QR button clicked", null,null);
        }
    }

    /**
     * How to play btn clicked.
     *
     * @param view the view
     */
    public void howToPlayBtnClicked(View view) {
        GameInfoActivity.start(act, LotteryManager.getBase());
        track("Info", "Home HowToPlay button clicked", null,null);
    }

    /**
     * Grand prize btn clicked.
     *
     * @param view the view
     */
    public void seasonalPrizeBtnClicked(View view) {
        SeasonalPrizeAcitivty.start(act);
        track("Reward", "Grand Prize button clicked", null,null);
    }

    /**
     * My rewards btn clicked.
     *
     * @param view the view
     */
    public void myRewardsBtnClicked(View view) {
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            PrefUtility.put("JumpFlagBit", "NavDrawerActivity_MY_REWARDS_CARD_VIEW");
            WalkthroughActivity.start(act);
        }else {
            if (act instanceof NavDrawerActivity) ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
            track("Reward", "Home page reward button clicked", null,null);
        }
    }

    public void frequencyClicked(View view) {
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            PrefUtility.put("JumpFlagBit", "NavDrawerActivity_FREQUENCY");
            WalkthroughActivity.start(act);
        }else {
            if (act instanceof NavDrawerActivity) ((NavDrawerActivity) act).showFragment(NavDrawerActivity.Page.FREQUENCY);
            track("Frequency", "Home page frequency button clicked", null,null);
        }
    }

    public void tncClicked(View view) {
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if(!TextUtils.isEmpty(url)) WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
    }

    /**
     * Filter cuisine button clicked.
     *
     * @param btn the btn
     */
    public void filterCuisineBtnClicked(View btn) {
        final List<CuisineOption> _cuisines = new ArrayList<>();
        _cuisines.add(CuisineOption.getOptionAll()); //頭階的全部類型
        _cuisines.addAll(DataHelper.getCusinesOptionsFullList()); //後面的分類列表

        String[] _cta = new String[_cuisines.size()];
        for (int i = 0; i < _cuisines.size(); i++) {
            _cta[i] = _cuisines.get(i).getName();
        }

        final BaseDialog.Builder builder = new BaseDialog.Builder(act);
        builder.setShowLogo(true)
                .setItems(_cta, new ListContent.OnItemClickListener<String>(){
                    public boolean onItemClick(DialogInterface dialog, AdapterView<?> p, String item, int index, View v){
                        CuisineOption option = _cuisines.get(index);
                        AQUtility.debug(option.getName());
                        mSelectedStyle = option;
                        mShouldPlayCellAnimation = true;
                        updateFilteredBrands(true);
                        return true;
                    }
                });
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    /**
     * Update filtered brands.
     */
    private void updateFilteredBrands(boolean autoAnimation) {
        displayBrands.clear();

        if (mSelectedStyle == null || mSelectedStyle.getCusineValue() == null || mSelectedStyle.isAllCuisine){
            displayBrands.addAll(brands);
        } else {
            for (Brand brand : brands) {
                List<String> styles = brand.getStyles();
                if (styles != null) {
                    if(styles.contains(mSelectedStyle.getCusineValue())){
                        displayBrands.add(brand);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Draw now btn clicked.
     */
    public void drawNowBtnClicked() {
        if (profile == null) return;
        Crm crm = profile.getCrm();
        int lotteryBalance = 0;
        lotteryBalance = crm == null ? 0 : crm.getLotteryBalance();
        if (lotteryBalance > 0) {
            if(profile.getMeta().getRewardPools() == null || profile.getMeta().getRewardPools().size() == 0) {
                if (lotteryBalance < 5) {
                    WebGameActivity.start(act, lotteryBalance, 1);
                }else {
                    String draw_one=getString(R.string.draw_1_time);
                    String draw_five=getString(R.string.draw_5_time);

                    String[] selectDraw = lotteryBalance >= 5 ? new String[]{draw_one, draw_five} : new String[]{draw_one};

                    int finalLotteryBalance = lotteryBalance;
                    // dialog() must run before the listener is set, because it creates the
                    // mAdapter instance used next.
                    dialog(selectDraw);
                    mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, String[] selectDraw) {
                            // Row 0 means one draw and any other row means five.
                            int draw_count = position == 0 ? 1 : 5;
                            WebGameActivity.start(act, finalLotteryBalance, draw_count);
                            popupDialog.dismiss();
                        }
                    });
                }
                // The no-pool path tracks here and returns, so the shared track call at the end
                // never runs twice.
                track("Home", "Lucky Draw button clicked", null,null);
                return;
            }
            final List<RewardPool> pools = profile.getMeta().getRewardPools();
            String[] items = new String[pools.size()];
            for(int i = 0; i < pools.size(); i ++) {
                items[i] = pools.get(i).getPoolName();
            }
            final BaseDialog.Builder builder = new BaseDialog.Builder(act);
            //判断显示抽奖池列表
            if (items.length > 1){
                int finalLotteryBalance1 = lotteryBalance;
                builder.setShowLogo(true).setTitle(getResources().getString(R.string.select_draw_pool))
                        .setItems(items, new ListContent.OnItemClickListener<String>(){
                            public boolean onItemClick(DialogInterface dialog, AdapterView<?> p, String item, int index, View v) {
                                //选择一个抽奖池然后判断
                                final String selectedPoolID = pools.get(index).getPoolID();
                                boolean isShowDialog= "Y".equals(pools.get(index).getDraw5().toUpperCase()); //是否是显示单抽或者五抽的dialog
                                if (finalLotteryBalance1 >= 5 && isShowDialog) {
                                    String draw_one = getString(R.string.draw_1_time);
                                    String draw_five = getString(R.string.draw_5_time);

                                    String[] selectDraw = finalLotteryBalance1 >= 5 ? new String[]{draw_one, draw_five} : new String[]{draw_one};

                                    dialog(selectDraw);
                                    int finalLotteryBalance = finalLotteryBalance1;
                                    mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position, String[] selectDraw) {
                                            int draw_count = position == 0 ? 1 : 5;
                                            WebGameActivity.start(act, finalLotteryBalance, draw_count, selectedPoolID);
                                            popupDialog.dismiss();
                                        }
                                    });
                                }else {
                                    WebGameActivity.start(act, finalLotteryBalance1, 1, selectedPoolID);
                                }
                                return true;
                            }
                        });
                builder.create().show();
            }else if (items.length == 1){ //判断显示单抽dialog或者单抽的游戏界面
                boolean isShowDraw5= "Y".equals(pools.get(0).getDraw5().toUpperCase());
                if (lotteryBalance >= 5 && isShowDraw5) {
                    String draw_one = getString(R.string.draw_1_time);
                    String draw_five = getString(R.string.draw_5_time);
                    String[] selectDraw = lotteryBalance >= 5 ? new String[]{draw_one, draw_five} : new String[]{draw_one};

                    int finalLotteryBalance = lotteryBalance;
                    dialog(selectDraw);
                    mAdapter.setOnItemClickListener(new NewHomeDrawNowBtnRecycleViewAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, String[] selectDraw) {
                            int draw_count = position == 0 ? 1 : 5;
                            WebGameActivity.start(act, finalLotteryBalance, draw_count, pools.get(0).getPoolID());
                            popupDialog.dismiss();
                        }
                    });
                }else {
                    WebGameActivity.start(act, lotteryBalance, 1, pools.get(0).getPoolID());
                }
            }

        } else {
            AlertUtil.showAlert(act, "", getString(R.string.not_enough_credits));
        }
        track("Home", "Lucky Draw button clicked", null,null);
    }

    /**
     * builder.show returns the shown dialog, kept in popupDialog so the item listeners can dismiss
     * it. The window width is 5/6 of the display, e.g. 1080 gives 900, with no background and dim
     * 0.9.
     */
    public void dialog(String[] list_data){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        View mView = LayoutInflater.from(act).inflate(R.layout.new_home_drawnowbtn_dialog,null);
        builder.setView(mView);
        popupDialog = builder.show();
        RecyclerView rv_list = (RecyclerView)mView.findViewById(R.id.rv_list);
        mAdapter = new NewHomeDrawNowBtnRecycleViewAdapter(list_data);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(act);
        rv_list.setLayoutManager(mLinearLayoutManager);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list.setAdapter(mAdapter);
        Window window = popupDialog.getWindow();
        window.setLayout(act.getWindowManager().getDefaultDisplay().getWidth()*5/6,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(null);
        window.setDimAmount(0.9f);
    }

    /**
     * Scrolls to the given offset, or back to the top when the offset is more than twice the
     * scroll view's bottom edge.
     */
    public void playBrandCellAnimation(int bottom) {
        mShouldPlayCellAnimation = false;
        if (mBgScrollView != null){
            if(bottom > mBgScrollView.getBottom() * 2) {
                mBgScrollView.scrollTo(0, 0);
            }else {
                mBgScrollView.scrollTo(0, bottom);
            }
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_newhome;
    }

    /**
     * The inbox action opens the inbox when logged in; otherwise it saves an "InboxActivity" flag
     * and opens the walkthrough. The scan action matches qrCodeBtnClicked but is not tracked.
     */
    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(getMenu(), m);

        MenuItem i0 = m.findItem(R.id.menu_inboxMsg);
        mActionProvider_inboxMsg = (BadgeActionProvider) MenuItemCompat.getActionProvider(i0);
        mActionProvider_inboxMsg.setOnClickListener(0, new BadgeActionProvider.OnClickListener(){
            public void onClick(int actionViewId){
                if (!Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
                    InboxActivity.start(act);
                }else {
                    PrefUtility.put("JumpFlagBit", "InboxActivity");
                    WalkthroughActivity.start(act);
                }
            }
        });
        MenuItem i1 = m.findItem(R.id.menu_scan);
        BadgeActionProvider mActionProvider_scan = (BadgeActionProvider)MenuItemCompat.getActionProvider(i1);

        mActionProvider_scan.setOnClickListener(0, new BadgeActionProvider.OnClickListener(){
            public void onClick(int actionViewId){
                if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
                    PrefUtility.put("JumpFlagBit", "RewardQRActivity");
                    WalkthroughActivity.start(act);
                }else {
                    NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                }
            }
        });
        super.onCreateOptionsMenu(m, inflater);
    }

    /**
     * The inbox badge shows the unread count only when above 0 and is hidden otherwise. The scan
     * badge is always hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu m) {
        MenuItem i0 = m.findItem(R.id.menu_inboxMsg);
        MenuItem i1 = m.findItem(R.id.menu_scan);
        if (null != i0) {
            View badgeView0 = i0.getActionView();
            TextView txtView0 = (TextView) badgeView0.findViewById(R.id.tv_badge1);
            ImageView image = (ImageView) badgeView0.findViewById(R.id.iv_icon);
            if (image != null) {
                image.setImageResource(R.drawable.topbar_icon_inbox);
                image.setBackgroundResource(R.color.clear_color);
            }
            if (mUnReadMsgCount > 0) {
                txtView0.setText(String.valueOf(mUnReadMsgCount));
            } else {
                txtView0.setVisibility(View.GONE);
            }
        }
        if(null != i1) {
            View badgeView1 = i1.getActionView();
            TextView txtView1 = (TextView) badgeView1.findViewById(R.id.tv_badge1);
            ImageView image1 = (ImageView) badgeView1.findViewById(R.id.iv_icon);
            if (image1 != null) {
                image1.setImageResource(R.drawable.ic_appbar_scan);
                image1.setBackgroundResource(R.color.clear_color);
            }

            txtView1.setVisibility(View.GONE);
        }
        super.onPrepareOptionsMenu(m);
    }

    @Override
    protected int getMenu() {
        return R.menu.newhome_menu;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 10 * 1000; // 10s
    }

    @Override
    protected void refreshUI() {
        // do nothing
    }

    /**
     * The Class HomeBrandAdapter.
     */
    private class HomeBrandAdapter extends PageAdapter<Brand> {
        @Override
        protected View render(int pos, View v, ViewGroup parent) {
            if(v == null) v = new HomeBrandCell(act);
            aq2.recycle(v);
            if (v instanceof HomeBrandCell) {
                Brand brand = getItem(pos);
                ((HomeBrandCell) v).configureCell(brand);
            }
            return v;
        }
    }

    /* ********************************* below goes with MI ********************************* */

    /**
     * {@inheritDoc}
     */
    @Override
    public void cuisineSelectedInHeader(CuisineOption option, int sorting) {
        refreshOffers();
    }

    /**
     * Refresh offers.
     */
    public void refreshOffers() {
        ajaxRewards();
    }

    /**
     * Ajax rewards.
     */
    private void ajaxRewards() {
        if (refreshingRewards) return;
        refreshingRewards = true;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/offer.json");
        Map<String, Object> m = new HashMap<>();
        int sorting=2;
        if(mTableHeader!=null){
            sorting=mTableHeader.sorting;
        }
        m.put("sort", Boolean.parseBoolean(PrefUtility.get("myRewardsJumpNewHomeFragment", "false")) ? 2 : sorting);

        if(!Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
            if (MainApplication.getNumberOfEntries() == 1){
                MainApplication.setNumberOfEntries(MainApplication.getNumberOfEntries() + 1);
                aq.auth(ProfileManager.getDefault().getAuth()).get(url, m, JSONObject.class, this, "ajaxRewardsCb");
            }else {

                if (isSwipeRefresh){
                    aq.auth(ProfileManager.getDefault().getAuth()).get(url, m, JSONObject.class, this, "ajaxRewardsCb");
                }else {
                    aq.progress(act.getProgressDialog()).auth(ProfileManager.getDefault().getAuth()).get(url, m, JSONObject.class, this, "ajaxRewardsCb");
                }
            }
        }else {
            refreshingRewards = false;
            isSwipeRefresh = false;
            if (mCustomSwipeRefreshLayout != null) mCustomSwipeRefreshLayout.refreshComplete();
        }
    }

    /**
     * Ajax rewards cb.
     *
     * @param url the url
     * @param json the json
     * @param status the status
     */
    public void ajaxRewardsCb(String url, JSONObject json, AjaxStatus status) {
        refreshingRewards = false;
        if (json != null) {
            JSONArray data = json.optJSONArray("data");
            if (data != null) setMIRewards(Data.transform(Offer.class, data));

          if (!Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))){
              // For a logged-in user, each successful reply bumps the app counter, enables the
              // switch and tabs with pass-through touch listeners, and swaps the placeholder for
              // the list.
              MainApplication.setNumberOfEntries(MainApplication.getNumberOfEntries() + 1);
              magicSwitch.setAlpha(1);
              magicSwitch.disableRadioGroup(true);
              tabLayout.setAlpha(1);
              LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
              for (int i = 0; i < tabStrip.getChildCount(); i++) {
                  tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                      @Override
                      public boolean onTouch(View v, MotionEvent event) {
                          return false;
                      }
                  });
              }
              aq.id(R.id.new_home_Jetso_no_data).getView().setVisibility(View.GONE);
              mRecyclerView.setVisibility(View.VISIBLE);
          }
        } else {
            AlertUtil.showAlertError(act, status);
        }
    }

    /**
     * An empty result returns early and keeps the previous list. Otherwise the header reorders its
     * cuisines and supplies the filtered offers, and one of four branches follows. After a stop,
     * or after a rewards jump (whose preference is then cleared), the tabs are reset with no
     * selection. Right after an offer detail, tabs and list stay as they are. In any other case
     * the tabs are rebuilt and the last selection restored.
     */
    private void setMIRewards(List<Offer> offers) {
        this.offers = offers;
        if (this.offers.size() <= 0 ) return;
        if (mTableHeader != null){
            mTableHeader.updateCuisinesOrder(this.offers);
            displayOffers = mTableHeader.getFilteredList(this.offers);
        }else {
            displayOffers.addAll(this.offers);
        }
        // Opening a detail counts as a planned return, so the stop-triggered reset is skipped for
        // it.
        if (clickJumpMIRewardDetailActivity) newHomeFragmentIsStop = false;
        if (newHomeFragmentIsStop && !Boolean.parseBoolean(PrefUtility.get("myRewardsJumpNewHomeFragment", "false"))){
            clickTabLayout = null;
            filterOption = null;
            globalInitTabItem.clear();
            for (int i=0;i<mTableHeader.cuisinesOptionList.size();i++){
                globalInitTabItem.add(mTableHeader.cuisinesOptionList.get(i).getName());
            }
            changeTabLayoutItem(globalInitTabItem, true);
            moveTabLayoutIndicator(globalInitTabItem);
            jetsoRecyclerView();
            getFilteredList(displayOffers,filterOption);
            newHomeFragmentIsStop = false;
        }else if (Boolean.parseBoolean(PrefUtility.get("myRewardsJumpNewHomeFragment", "false"))){
            clickTabLayout = null;
            filterOption = null;
            globalInitTabItem.clear();
            for (int i=0;i<mTableHeader.cuisinesOptionList.size();i++){
                globalInitTabItem.add(mTableHeader.cuisinesOptionList.get(i).getName());
            }
            changeTabLayoutItem(globalInitTabItem, true);
            moveTabLayoutIndicator(globalInitTabItem);
            jetsoRecyclerView();
            getFilteredList(displayOffers,filterOption);
            PrefUtility.put("myRewardsJumpNewHomeFragment", "false");
        }
        else  if (clickJumpMIRewardDetailActivity){
            clickJumpMIRewardDetailActivity = false;
        }else {
            globalInitTabItem.clear();
            for (int i=0;i<mTableHeader.cuisinesOptionList.size();i++){
                globalInitTabItem.add(mTableHeader.cuisinesOptionList.get(i).getName());
            }
            changeTabLayoutItem(globalInitTabItem, true);
            moveTabLayoutIndicator(globalInitTabItem);
            jetsoRecyclerView();
            getFilteredList(displayOffers,filterOption);
        }
        // Ends any pull-to-refresh once offers are applied.
        if (mCustomSwipeRefreshLayout != null) {
            mCustomSwipeRefreshLayout.refreshComplete();
            isSwipeRefresh = false;
        }
    }

    /**
     * A filter value keeps offers whose brand styles contain it and skips brandless offers. With
     * no value, the others option keeps only offers with no cuisine styles; otherwise all are
     * kept. Results go into a new list first because setMIRewards passes displayOffers itself,
     * which is cleared before refilling.
     */
    public void getFilteredList(List<Offer> filtered, String targetFilter) {
        List<Offer> offers = new ArrayList<>();
        if (targetFilter != null) {
            for (Offer offer : filtered) {
                if (offer.getBrand() == null){
                    continue;
                };
                List<String> styles = offer.getBrand().getStyles();

                if (styles != null) {
                    if(styles.contains(targetFilter)){
                        offers.add(offer);
                        continue;
                    }
                }
            }
        }else if (isOthersCuisine){
            for (Offer offer : filtered) {
                if (offer.hasNoCuisineStyles()){
                    offers.add(offer);
                }
            }
        }else {
            offers.addAll(filtered);
        }
        displayOffers.clear();
        displayOffers.addAll(offers);
        mJetsoAdapter.notifyDataSetChanged();
    }

    /**
     * Scales the full duration by current/base and floors at the minimum. E.g. 150 of 300 gives
     * 1250 ms, while 30 of 300 gives 250 and returns 500.
     */
    public int getProgressAnimatingTime(float currentProgresss,float totalMaxProgress){
        int progress_enough = (int)((currentProgresss/totalMaxProgress) *progressAnimationTime);
        if (progress_enough < MIN_progressAnimationTime) return MIN_progressAnimationTime;
        return progress_enough;
    }
}
