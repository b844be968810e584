/*
 * Shows one store: an auto-advancing carousel of ad images, a title that appears only when the app
 * bar is fully collapsed, a tag list, a notice bar, favourite and other-stores buttons, feature
 * buttons and sharing. The store arrives in the launching intent, and init then requests the
 * owning brand by brandId. ajaxBrandCb swaps in the brand's copy of the store, fills the ad URL
 * list behind the pager and passes brand and store to the embedded StoreDetailFragment. Actions
 * that need an account read the isLogout preference; while it holds, they record a JumpFlagBit
 * marker and open the walkthrough instead.
 */
package com.dorvarel.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Order;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.StoreDetailFragment;
import com.dorvarel.manager.FavoriteManager;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareStoreHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDetailActivity extends BaseActivity {

    private static final String INTENT_BRAND_ID = "intent.brand.id";
    private static final String INTENT_STORE = "intent.store";
    private static final String INTENT_SHARE = "intent.share";

    private Store store;

    private StoreDetailAdapter adapter;
    private ViewPager viewPager;
    /**
     * Ad image URLs backing StoreDetailAdapter. The pager shows one page per entry, so the adapter
     * must be notified after each change.
     */
    private List<String> ads;
    /**
     * Time in milliseconds of the last page change or pager scroll-state change. refreshUI only
     * auto-advances once more than 5000 ms have passed since it.
     */
    private long lastPageChange;
    private StoreDetailFragment.StyleTagsAdapter styleTagsAdapter;
    /**
     * Brand id from the intent, or -1 when the launcher passed none; it becomes part of the brand
     * request path.
     */
    private long brandId;
    private Brand brand;

    @Override
    protected int getLayout() {
        return R.layout.activity_store_detail;
    }

    @Override
    protected int getMenu() {
        return R.menu.share_menu;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Without a store nothing can be shown, so the screen reports an internal error and
        // finishes. The return keeps initView from running on a null store.
        store = get(Store.class, INTENT_STORE);
        brandId = getLong(INTENT_BRAND_ID, -1);
        if (store == null) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }
        String shareType = getIntent().getStringExtra(INTENT_SHARE);

        // Only the exact string "share", sent through the four-argument start(), opens sharing at
        // once. share() needs only store and brandId, so it can run before the views are set up.
        if ("share".equals(shareType)) {
            share();
        }

        // The list and adapter must exist before initView, because initImages attaches this
        // adapter to the pager.
        ads = new ArrayList<String>();
        adapter = new StoreDetailAdapter(getSupportFragmentManager());
        initView();
        ajaxBrand();
    }


    private void ajaxBrand() {
        String url = SECURE + "/api/v1/store/brand/" + brandId + ".json";
        url = URLRecords.addUrlLocale(url);
        aq.progress(getProgressDialog()).
                get(url, null, JSONObject.class, this, "ajaxBrandCb");
    }


    public void ajaxBrandCb(String url, JSONObject json, AjaxStatus status) {
        // A null body shows the error alert. A body without a data object is ignored, leaving the
        // store from the intent in place.
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                brand = Data.transform(Brand.class, data);
                // The store is replaced by the brand's entry with the same id, so later reads see
                // the server's copy rather than the one passed in.
                store = brand.getStore(store.getId());
                updateBrandInfo();
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void updateBrandInfo() {
        aq.id(R.id.text_other_stores).text(getString(R.string.other_stores, String.valueOf(brand.getStoreCount())));

        List<Ad> brandAd = brand.getAds();
        Store store = brand.getStore(this.store.getId());

        List<Ad> storeAd = store.getAds();
        List<Ad> ads = new ArrayList<>();

        // Store ads come first, then brand ads. For example, two store ads and one brand ad give
        // three pages, with the store's two in front. Ads without an image add no page.
        if (storeAd != null && storeAd.size() > 0) {
            ads.addAll(storeAd);
        }
        if (brandAd != null && brandAd.size() > 0) {
            ads.addAll(brandAd);
        }
        if (ads.size() > 0) {
            for (Ad ad : ads) {
                Image image = ad.getImage();
                if (image != null) {
                    String url = image.getUrl();
                    this.ads.add(url);
                }
            }
            adapter.notifyDataSetChanged();
        }
        // The circle indicator is hidden only for exactly one page; with zero or several pages it
        // stays visible.
        if (this.ads.size() == 1) {
            aq.id(R.id.cpi).getView().setVisibility(View.GONE);
        } else {
            aq.id(R.id.cpi).getView().setVisibility(View.VISIBLE);
        }

        // The fragment is declared in the layout and found by id. When it is absent, the brand
        // data is simply not forwarded.
        StoreDetailFragment fragment = (StoreDetailFragment) getSupportFragmentManager().findFragmentById(R.id.store_detail_fragment);
        if (fragment != null) {
            fragment.updateBrandInfo(brand, store);
        }
    }

    public Store getStore() {
        return store;
    }

    public Brand getBrand() {
        return brand;
    }

    /**
     * Whether the collapsed-bar title is showing. The offset listener writes it, and refreshUI
     * reads it to pause auto-paging while the bar is collapsed.
     */
    boolean isShow = false;

    private void initView() {
        initAppBar(R.id.toolbar);
        aq.id(R.id.text_title).text(store.getName()).gone();
            AppBarLayout appbarlayout = (AppBarLayout) aq.id(R.id.appbar).getView();
            // Show the title only while the app bar is fully collapsed
            appbarlayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                // Cached on the first callback. verticalOffset runs from 0 when expanded to minus
                // the scroll range when collapsed. With a range of 300, an offset of -300 sums to
                // 0 and shows the title. Any other offset hides it, but only if it is currently
                // shown, which avoids repeated hide calls.
                int scrollRange = -1;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }
                    if (scrollRange + verticalOffset == 0) {
                        aq.id(R.id.text_title).visible();
                        isShow = true;
                    } else if (isShow) {
                        aq.id(R.id.text_title).gone();
                        isShow = false;
                    }
                }
            });
        // Tags wrap into rows that fill the view width. The decoration adds a 10 dp gap to the
        // right of and below each chip, converted to pixels for the screen density.
        RecyclerView.LayoutManager layoutManager = ChipsLayoutManager.newBuilder(this).
                setOrientation(ChipsLayoutManager.HORIZONTAL).
                setRowStrategy(ChipsLayoutManager.STRATEGY_FILL_VIEW).
                withLastRow(true).build();
        styleTagsAdapter = new StoreDetailFragment.StyleTagsAdapter();
        RecyclerView recyclerTags = initRecyclerView(R.id.recycler_tags, layoutManager, styleTagsAdapter);
        recyclerTags.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = AQUtility.dip2pixel(view.getContext(), 10);
                outRect.bottom = AQUtility.dip2pixel(view.getContext(), 10);
            }
        });
        initImages();
        initHeaderButtons();
        initFooterButtons();
        initNotificationBar();
    }

    private void initNotificationBar() {
        String storeNotification = store.getRemark();
        // The notice bar appears only when the store has a non-empty remark.
        if (TextUtils.isEmpty(storeNotification)) {
            aq.id(R.id.notification_bar).gone();
        } else {
            aq.id(R.id.notification_bar).visible();
            aq.id(R.id.notification_bar_text).text(storeNotification);
        }
    }

    private RecyclerView initRecyclerView(int id, RecyclerView.LayoutManager lm, RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = (RecyclerView) aq.id(id).getView();
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        return rv;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 1000;
    }

    @Override
    protected void refreshUI() {
        // Advances only when the title is hidden, the pager has been idle for over five seconds
        // and there are at least two pages. The index wraps: with three pages, page 2 moves to (2
        // + 1) % 3 = 0.
        long now = System.currentTimeMillis();
        if ((!isShow) && ((now - lastPageChange) > 5000)
                && viewPager != null) {
            PagerAdapter pa = viewPager.getAdapter();
            int count = pa == null ? 0 : pa.getCount();
            if (count > 1) {
                int index = (viewPager.getCurrentItem() + 1) % count;
                viewPager.setCurrentItem(index, true);
                lastPageChange = now;
            }
        }
    }

    private void initImages() {
        viewPager = (ViewPager) aq.id(R.id.viewpager).getView();
        viewPager.setAdapter(adapter);
        // Bind the circle indicator to the view pager
        CirclePageIndicator circlePageIndicator =
                (CirclePageIndicator) findViewById(R.id.cpi);
        if (circlePageIndicator != null) {
            circlePageIndicator.setViewPager(viewPager);
        }
        // Starting the timer here makes the first automatic advance wait the full five seconds.
        lastPageChange = System.currentTimeMillis();
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Fires for user swipes as well as the automatic smooth scroll, so touching
                    // the carousel restarts the five-second wait.
                    lastPageChange = System.currentTimeMillis();
                }
            });
        }
    }

    private void initHeaderButtons() {
        aq.id(R.id.btn_favourite).clicked(this, "favouriteClicked");
        aq.id(R.id.btn_other_stores).clicked(this, "otherStoresClicked");
        updateFavourite();
    }

    private void initFooterButtons() {

        boolean preOder = store.hasFeature("preorder");
        boolean queuing = store.hasFeature("queuing");
        boolean booking = store.hasFeature("booking");

        // With none of the three features, the whole button container is hidden. Otherwise the
        // visible buttons are collected in the fixed order pre-order, queuing, booking.
        if (!preOder && !queuing && !booking) {
            aq.id(R.id.container).gone();
        } else {
            aq.id(R.id.container).visible();
            List<Integer> visibleIds = new ArrayList<Integer>();
            if (preOder) {
                aq.id(R.id.btn_pre_order).clicked(this, "preOrderClicked").visible();
                visibleIds.add(R.id.btn_pre_order);
            } else {
                aq.id(R.id.btn_pre_order).gone();
            }
            if (queuing) {
                aq.id(R.id.btn_queuing).clicked(this, "queuingClicked").visible();
                visibleIds.add(R.id.btn_queuing);
            } else {
                aq.id(R.id.btn_queuing).gone();
            }
            if (booking) {
                aq.id(R.id.btn_reservation).clicked(this, "reservationClicked").visible();
                visibleIds.add(R.id.btn_reservation);
            } else {
                aq.id(R.id.btn_reservation).gone();
            }
            updateFooterButtonUI(visibleIds);
        }
    }

    private void updateFooterButtonUI(List<Integer> visibleIds) {
        if (visibleIds == null || visibleIds.isEmpty()) {
            return;
        }
        int count = visibleIds.size();
        for (int i = 0; i < count; i++) {
            int id = visibleIds.get(i);
            int bg = R.drawable.selector_blue_bg_feature_button;
            // Colours alternate backwards from the last button, and the last is always blue. With
            // three buttons, i + 1 gives blue, gray, blue; with two, i + 0 gives gray, blue; a
            // single button is blue.
            if ((i + count % 2) % 2 == 0) {
                bg = R.drawable.selector_gray_bg_feature_button;
            }
            aq.id(id).background(bg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_share:
                share();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void share() {
        // A missing preference defaults to "true", so an unknown state counts as logged out. Any
        // stored value other than "true", ignoring case, counts as logged in.
        boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));

        if (isLogout) {
            // The marker names the action to resume, and the walkthrough receives the brand id and
            // store for it.
            PrefUtility.put("JumpFlagBit", "ShareStoreHelper");
            WalkthroughActivity.start(this, brandId, store);
        } else {
            ShareHelper shareHelper = new ShareStoreHelper(this, store);
            ProgressDialog pd = getProgressDialog();
            shareHelper.getLink(this, ah, pd, new ShareHelper.OnGetLinkListener() {
                @Override
                public void onGetLink(ShareHelper helper, String url, AjaxStatus status) {
                    // A null status is treated as code 0 and goes to the error alert. A 200 with
                    // an empty link shows an internal error instead of sharing.
                    int code = status == null ? 0 : status.getCode();
                    if (code == 200) {
                        if (TextUtils.isEmpty(url)) {
                            showToast(R.string.msg_internal_error);
                        } else {
                            helper.share(url);
                        }
                    } else {
                        AlertUtil.showAlertError(StoreDetailActivity.this, status);
                    }
                }
            });
        }
    }

    private void updateFavourite() {
        FavoriteManager fm = FavoriteManager.getInstance();
        if (fm.containsStore(store.getId())) {
            aq.id(R.id.text_favourite).text(R.string.remove_favourite);
            aq.id(R.id.image_like).image(R.drawable.btn_store_liked);
        } else {
            aq.id(R.id.text_favourite).text(R.string.add_favourite);
            aq.id(R.id.image_like).image(R.drawable.btn_add_favourite);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the favourite label after returning from another screen, where the favourite
        // set may have changed.
        updateFavourite();
    }


    public void favouriteClicked(View v) {

        final Long storeId = store.getId();
        boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
        if (isLogout) {
            PrefUtility.put("JumpFlagBit", "FavoriteManager");
            WalkthroughActivity.start(this, brandId, store);
            return;
        }
        // The dialog is shown before the add or remove call, and every callback path dismisses it,
        // including onBusy.
        final ProgressDialog pd = getProgressDialog();
        FavoriteManager fm = FavoriteManager.getInstance();
        FavoriteManager.ToggleBookmarkCallback cb =
                new FavoriteManager.ToggleBookmarkCallback() {
                    @Override
                    public void onFinish(boolean added, AjaxStatus status) {
                        // When added is true, the label is refreshed; when it is false, an error
                        // alert built from the status is shown.
                        if (added) {
                            pd.dismiss();
                            updateFavourite();
                        } else {
                            pd.dismiss();
                            AlertUtil.showAlertError(StoreDetailActivity.this, status);
                        }
                    }

                    @Override
                    public void onBusy() {
                        pd.dismiss();
                    }
                };

        if (fm.containsStore(storeId)) {
            pd.show();
            fm.removeStore(this, ah, storeId, cb);
        } else {
            pd.show();
            fm.addStore(this, ah, storeId, cb);
        }
    }


    public void otherStoresClicked(View v) {
        Location location = store.getLocation();
        // Without a location, the store list opens with the flag set; otherwise it is centred on
        // this store's coordinates.
        if (location == null) {
            StoreListActivity.start(this, brand, true);
        } else {
            StoreListActivity.start(this, brand,
                    location.getLatitude(),
                    location.getLongitude());
        }
    }

    public void preOrderClicked(View v) {
        ajaxExistOrder();
    }


    private void ajaxExistOrder() {
        String elvoviaHost = StartupManager.getDefault().getElvoviaHost();
        // An empty host ends the request silently, with no dialog or message.
        if (TextUtils.isEmpty(elvoviaHost)) {
            return;
        }
        String pleaseAjaxUrl = elvoviaHost + "/api/v1/menu/order.json";
        pleaseAjaxUrl = URLRecords.addUrlLocale(pleaseAjaxUrl);
        Map<String, Object> param = new HashMap<>();
        param.put("groupId", 10000);
        // The request carries authentication through ah. Its result reaches ajaxExistOrderCb by
        // method name, so that method must stay public and keep its name.
        AGQuery agq = aq.progress(getProgressDialog()).auth(ah);
        agq.get(pleaseAjaxUrl, param, JSONObject.class, this, "ajaxExistOrderCb");
    }

    public void ajaxExistOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray ja = json.optJSONArray("data");
            List<Order> orders = Data.transform(Order.class, ja);
            // An existing order opens the detail of the first one returned. With none, the menu
            // for this brand and store opens so a new order can start.
            if (orders != null && !orders.isEmpty()){
                OrderDetailActivity.start(this, orders.get(0));
            } else {
                OrderMenuActivity.start(this, brand, store);
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    public void queuingClicked(View v) {

        boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
        // Queuing and booking pass the brand object rather than brandId to the walkthrough, and
        // their markers name the target screen.
        if (isLogout) {
            PrefUtility.put("JumpFlagBit", "QueueActivity");
            WalkthroughActivity.start(this, brand, store);
        } else {
            QueueActivity.start(this, brand, store);
        }
    }

    public void reservationClicked(View v) {

        boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
        if (isLogout) {
            PrefUtility.put("JumpFlagBit", "BookingActivity");
            WalkthroughActivity.start(this, brand, store);
        } else {
            BookingActivity.start(this, brand, store);
        }
    }

    /**
     * Creates one PromotionFragment per ad URL. The page count follows the ads list, which is why
     * updateBrandInfo notifies after appending.
     */
    private class StoreDetailAdapter extends FragmentPagerAdapter {
        public StoreDetailAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            return PromotionFragment.newInstance(ads.get(index));
        }

        @Override
        public int getCount() {
            return ads.size();
        }
    }

    public static class PromotionFragment extends BaseFragment {
        public static PromotionFragment newInstance(String url) {

            PromotionFragment f = new PromotionFragment();
            Bundle args = new Bundle();
            // The URL travels in the arguments bundle, so a fragment recreated by the system still
            // finds it in init.
            args.putString("url", url);
            f.setArguments(args);

            return f;
        }

        @Override
        protected void init(Bundle args) {
            super.init(args);
            String url = args.getString("url", null);
            // A missing URL leaves the image view empty; otherwise the image is loaded from the
            // URL into it.
            if (url != null) {
                aq.id(R.id.image).image(url, true, true, 360, 0);
            }
        }

        @Override
        protected int getContainerView() {
            return R.layout.fragment_store_promotion;
        }
    }

    public static void start(Context context, long brandId, Store store) {
        Intent i = new Intent(context, StoreDetailActivity.class);
        i.putExtra(INTENT_BRAND_ID, brandId);
        i.putExtra(INTENT_STORE, store);
        context.startActivity(i);
    }

    public static void start(Context context, long brandId, Store store, String shareType) {
        Intent i = new Intent(context, StoreDetailActivity.class);
        // CLEAR_TOP clears activities stacked above an existing instance of this screen in the
        // task. The share type then makes init open sharing at once when it is "share".
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(INTENT_BRAND_ID, brandId);
        i.putExtra(INTENT_STORE, store);
        i.putExtra(INTENT_SHARE, shareType);
        context.startActivity(i);
    }
}
