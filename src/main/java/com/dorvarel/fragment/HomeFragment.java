/*
 * Shows the home screen: an auto-advancing ad slider, a horizontal row of brand logos, and a
 * reward summary drawn from the user's profile. init reads the startup group, then initView,
 * initAds and initBrands wire the views and copy the group's ads and brands into fields that the
 * two inner adapters read. refreshUI, run on the UI refresh interval, moves the slider forward
 * unless the user is dragging or a page changed in the last 2000 ms. Pull-to-refresh reloads the
 * startup data and either builds the lists for the first time or swaps in the new lists and
 * notifies both adapters.
 */
package com.dorvarel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvovia.base.data.Image;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.BrandGridActivity;
import com.dorvarel.activity.MyOfferActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.StoreListActivity;
import com.dorvarel.activity.WowRewardActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Group;
import com.dorvarel.data.Profile;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.ui.RewardDashBoard;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment{
    /**
     * Created only once initBrands runs with a group; refreshViews uses a null value to tell that
     * the lists were never set up.
     */
    private BrandAdapter brandAdapter;
    private SliderItemAdapter sliderAdapter;
    private List<Ad> ads;
    private List<Brand> brands;
    private Group group;

    /**
     * Time of the last page change, manual or automatic; refreshUI waits 2000 ms after it before
     * advancing again.
     */
    private long lastPageChange = 0;
    /**
     * Set while the user drags the slider, so the automatic advance never fights a finger.
     */
    private boolean dragging = false;

    @Override
    protected int getContainerView() {
        return R.layout.fragment_home;
    }

    @Override
    protected int getMenu() {
        return R.menu.home_menu;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 1000;
    }

    @Override
    protected void refreshUI() {
        long now = System.currentTimeMillis();
        if (now - lastPageChange > 2000 && !dragging) {
            ViewPager viewPager = (ViewPager) aq.id(R.id.viewpager).getView();
            PagerAdapter adapter = viewPager.getAdapter();
            int size;
            if (adapter == null) {
                size = 0;
            } else {
                size = adapter.getCount();
            }
            if (size > 1) {
                int currentItem = viewPager.getCurrentItem();
                viewPager.setCurrentItem((currentItem + 1) % size, true);
                lastPageChange = now;
            }
        }
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected void init(Bundle bundle) {
        super.init(bundle);

        // The options menu is turned on only when a menu resource is given.
        setHasOptionsMenu(getMenu()!= 0);

        sliderAdapter = new SliderItemAdapter(getChildFragmentManager());

        group = StartupManager.getDefault().getGroup();

        initView();
        initAds();
        initBrands();

        track("Home page");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenu(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search) {
            StoreDiscoverActivity.start(act);
        } else if (itemId == R.id.menu_profile_qr) {
            NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
        }

        // The result of the superclass is returned even after a handled item, so the item is also
        // passed on to it.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing for a null profile. Otherwise it pushes the profile's CRM data into
     * LotteryManager and draws the badge, the reward text and the dashboard from it.
     */
    public void notifyUpdate(Profile profile) {
        if (profile != null) {
            Crm crm = profile.getCrm();
            LotteryManager.update(crm);
            // With no rewards the count badge is hidden instead of showing "0".
            if (LotteryManager.getRewardCount() == 0) {
                aq.id(R.id.home_offer_count).gone();
            } else {
                aq.id(R.id.home_offer_count).text(String.valueOf(crm.getRewardCount())).visible();
            }
            aq.id(R.id.line_divide).visible();
            aq.id(R.id.home_reward).visible();

            double current = LotteryManager.getCurrent();
            String value;
            if (current > 0) {
                // The distance left to the base is rounded up to one decimal: base 10 and current
                // 3.42 give 6.58, then 65.8 rounded up to 66, then 6.6. Locale.US keeps a dot as
                // the separator. Only the text prefix differs between the two branches.
                value = getString(R.string.reward_home1) + String.format(Locale.US, "%.1f", Math.ceil((LotteryManager.getBase() - current) * 10) / 10);
            } else {
                value = getString(R.string.reward_home_zero) + String.format(Locale.US, "%.1f", Math.ceil((LotteryManager.getBase() - current) * 10) / 10);
            }
            aq.id(R.id.home_reward).text(value);

            RewardDashBoard dashBoard = (RewardDashBoard) aq.id(R.id.reward_dashboard_home).getView();
            dashBoard.setColor(Color.WHITE);


            // The dimensions come back as floats in pixels and the cast drops any fraction.
            dashBoard.setSmallSize((int) getResources().getDimension(R.dimen.home_fragment_circle_width), (int) getResources().getDimension(R.dimen.home_fragment_circle_radius));

            dashBoard.setTotal(crm.getLotteryBase());
            dashBoard.setCurrent(current);
        }
    }

    private void initView() {
        aq.id(R.id.menu_search).clicked(this, "searchClicked");
        aq.id(R.id.text_more).clicked(this, "moreBrandClicked");
        aq.id(R.id.btn_game).clicked(this, "gameClicked");
        aq.id(R.id.ll_mx_points).clicked(this, "pointsClicked");
        aq.id(R.id.frequency).clicked(this, "frequencyClicked");
        initSwipeRefresh();

        // Draws the reward section right away from the stored profile; a null profile leaves it as
        // the layout defines it.
        notifyUpdate(ProfileManager.getDefaultProfile());
    }

    private void initSwipeRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped whatever the outcome. The views are rebuilt only when the
                // refresh returned JSON, so on failure the current content stays on screen.
                StartupManager.getDefault().refresh(act, new StartupManager.StartupListener() {
                    @Override
                    public void startupCallback(JSONObject json, AjaxStatus status) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (json != null) {
                            refreshViews();
                        }
                    }
                });
            }
        });
    }

    private void refreshViews() {
        group = StartupManager.getDefault().getGroup();
        // initAds and initBrands share the same null-group check, so a null brandAdapter means
        // neither has set up its view yet and both must run in full.
        if (brandAdapter == null) {
            initAds();
            initBrands();
            return;
        }

        ads = group.getAds();
        // The slider adapter returns POSITION_NONE for every page, so this call rebuilds all
        // slider pages from the new ads instead of keeping old fragments.
        sliderAdapter.notifyDataSetChanged();

        brands = group.getRandomizedBrands();
        brandAdapter.notifyDataSetChanged();
    }

    private void initAds() {
        if (group == null) {
            return;
        }
        // Starting the clock here stops the first automatic advance from firing less than 2000 ms
        // after the slider appears.
        lastPageChange = System.currentTimeMillis();
        ads = group.getAds();
        ViewPager viewPager = (ViewPager) aq.id(R.id.viewpager).getView();
        viewPager.setAdapter(sliderAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Pull-to-refresh is turned off while the slider is dragged, so a sideways
                        // swipe is not taken as a pull down.
                        aq.id(R.id.swipe_refresh).enabled(false);
                        dragging = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        lastPageChange = System.currentTimeMillis();
                        dragging = false;
                        // falls through: re-enable swipe refresh when idle as well
                    case ViewPager.SCROLL_STATE_SETTLING:
                        aq.id(R.id.swipe_refresh).enabled(true);
                        break;
                }
            }
        });

        CirclePageIndicator indicator = (CirclePageIndicator) aq.id(R.id.cpi_home).getView();
        indicator.setViewPager(viewPager);
    }

    private void initBrands() {
        if (group == null) {
            return;
        }
        brands = group.getRandomizedBrands();
        brandAdapter = new BrandAdapter();
        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.recycler_brands).getView();
        // The list lays out brand items 360 dp beyond the visible area, converted to pixels, so
        // logos are bound before they scroll in.
        RecyclerView.LayoutManager layoutManager = new PreCachingLayoutManager(act, LinearLayoutManager.HORIZONTAL, false);
        ((PreCachingLayoutManager)layoutManager).setExtraLayoutSpace(AQUtility.dip2pixel(act, 360));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(brandAdapter);
    }

    public void gameClicked(View view) {
        track("Lucky Draw", "Home page lucky draw button clicked", null, null);
        WowRewardActivity.start(act);
    }

    /**
     * Only records the event; it opens no screen.
     */
    public void frequencyClicked(View view) {
        track("Frequency", "Home page frequency button clicked", null, null);
    }

    public void pointsClicked(View view) {
        track("Reward", "Home page's reward button clicked", null, null);
        // Started with the application context instead of the activity.
        MyOfferActivity.start(act.getApplicationContext());
    }

    public void searchClicked(View view) {
        StoreDiscoverActivity.start(act);
    }

    public void moreBrandClicked(View view) {
        track("Branch", "Many more button clicked", null, null);
        BrandGridActivity.start(act);
    }

    /**
     * Builds one HomeSliderFragment per ad in the ads field, which refreshViews swaps before it
     * notifies.
     */
    private class SliderItemAdapter extends FragmentStatePagerAdapter {

        SliderItemAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return ads == null ? 0 : ads.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            if (ads == null || ads.isEmpty()) {
                return null;
            } else {
                return HomeSliderFragment.newInstance(ads.get(position));
            }
        }
    }

    private class BrandAdapter extends RecyclerView.Adapter<BrandViewHolder> {

        @NonNull
        @Override
        public BrandViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_home_horizontal_brand, viewGroup, false);
            return new BrandViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BrandViewHolder brandViewHolder, int i) {
            if (brands == null) {
                return;
            }
            Brand brand = brands.get(i);
            String url = "";
            Image image = brand.getImage("logo");
            if (image != null) {
               // Asks the logo image for a 200-sized icon; if the brand has no logo or gets an
               // empty URL, image(0) is used instead of a network load.
               url = image.getIcon(200);
            }

            if (TextUtils.isEmpty(url)) {
                aq2.id(brandViewHolder.logo).image(0);
            } else {
                aq2.id(brandViewHolder.logo).image(url);
            }
        }

        @Override
        public int getItemCount() {
            return brands == null ? 0 : brands.size();
        }
    }

    private class BrandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView logo;

        public BrandViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            logo = itemView.findViewById(R.id.image_horizon_logo);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The holder can report NO_POSITION while the adapter is being updated; the tap is
            // dropped then, so brands.get is never called with -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Brand brand = brands.get(position);
            StoreListActivity.start(act, brand, true);
        }
    }

    /**
     * Lets the list keep a custom amount of extra layout space beyond the screen.
     */
    public class PreCachingLayoutManager extends LinearLayoutManager {

        private static final int DEFAULT_EXTRA_LAYOUT_SPACE = 600;
        /**
         * -1 means unset; any value of zero or less falls back to 600.
         */
        private int extraLayoutSpace = -1;

        public PreCachingLayoutManager(Context context) {
            super(context);
        }

        public PreCachingLayoutManager(Context context, int extraLayoutSpace) {
            super(context);
            this.extraLayoutSpace = extraLayoutSpace;
        }

        public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public void setExtraLayoutSpace(int extraLayoutSpace) {
            this.extraLayoutSpace = extraLayoutSpace;
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraLayoutSpace > 0) {
                return extraLayoutSpace;
            }
            return DEFAULT_EXTRA_LAYOUT_SPACE;
        }
    }
}
