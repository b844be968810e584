/*
 * Shows the signed-in user's frequency programs in a pull-to-refresh list and lets the user mark
 * programs as favorites or open a program's details. Each resume, pull to refresh and successful
 * favorite change runs ajaxFrequency, whose callback replaces the frequencies list, refreshes the
 * adapter and shows the coming-soon image when the list is empty. FrequencyAdapter binds each row
 * either as a stamp grid, through a nested StampAdapter, or as a dollar progress bar. Row views
 * carry their Frequency as a view tag, so click handlers set up once per holder always act on the
 * row's current data.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.FrequencyActivity;
import com.dorvarel.activity.FrequencyDetailActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Frequency;
import com.dorvarel.ui.FrequencyProgram.FrequencyHelper;
import com.dorvarel.ui.FrequencyProgram.GridDivider;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.FrequencyDialog;
import com.dorvarel.util.AlertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type My Frequency List Fragment.
 *
 * @see BaseFragment
 */
public class FrequencyListFragment extends BaseFragment {
    /**
     * The constant to indicate frequency has been launched
     */
    public static final String FREQUENCY_LAUNCHED = "frequency.launched";

    /**
     * The Frequencies
     */
    protected List<Frequency> frequencies = new ArrayList<>();

    /**
     * The Adapter
     */
    protected FrequencyAdapter adapter;

    /**
     * Sort sent with each list request; when null, the request falls back to the host activity's
     * sort choice.
     */
    protected Sort selectedSort;

    /**
     * The assign scroll to top flag
     */
    protected boolean scrollToTop = false;

    /**
     * Static cache for isAllScreenDevice, shared by every instance of the fragment for the life of
     * the process.
     */
    private static volatile boolean mHasCheckAllScreen;
    private static volatile boolean mIsAllScreenDevice;


    /**
     * Instantiates a new Frequency List fragment.
     */
    public static FrequencyListFragment newInstance() {
        return new FrequencyListFragment();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu resource comes from getMenu(), the same value init checks to decide whether the
        // fragment has a menu at all.
        menuInflater.inflate(getMenu(), menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.menu_info:
                showInfoDialog();
                break;
            case R.id.menu_profile_qr:
                NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                break;
            default:
                break;
        }

        // Both handled items still fall through to super, so its return value, not true, reports
        // whether the item was consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // A zero menu id from an overriding getMenu() turns the options menu off.
        setHasOptionsMenu(getMenu() != 0);

        // The adapter must exist before initView, which attaches it to the RecyclerView.
        adapter = new FrequencyAdapter();

        initView();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also picks up favorite or progress changes made in
        // FrequencyDetailActivity once the user comes back.
        ajaxFrequency();


    }

    /**
     * Call Frequency web service to retrieve frequency.
     */
    public void ajaxFrequency() {
        ajaxFrequency(false);
    }

    /**
     * Call Frequency web service to retrieve frequency and set scrollToTop flag
     *
     * @param scrollToTop assign whether to scroll to top
     */
    public void ajaxFrequency(boolean scrollToTop) {
        // Takes a local copy so the null check and the read below see the same value.
        Sort sort = selectedSort;
        this.scrollToTop = scrollToTop;

        String ajaxUrl = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/frequency.json");
        Map<String, Object> map = new HashMap<>();
        // With no selectedSort and a host other than FrequencyActivity, no sort parameter is sent
        // at all.
        if (sort != null) {
            map.put("sort", sort.getValue());
        } else if (act instanceof FrequencyActivity) {
            // FrequencyActivity keeps the choice of its own sort popup.
            map.put("sort", ((FrequencyActivity) act).getSelectedSort().getValue());
        }


        AGQuery agQuery = aq.progress(act.getProgressDialog()).auth(ah);


        // The response handler is named as a string, so ajaxFrequencyCb must keep this exact name
        // and its public signature.
        agQuery.get(ajaxUrl, map, JSONObject.class, FrequencyListFragment.this, "ajaxFrequencyCb");
    }

    /**
     * Call back method for ajax frequency
     *
     * @param url    the url
     * @param result the result
     * @param status the status
     */
    public void ajaxFrequencyCb(String url, JSONObject result, AjaxStatus status) {
        // The refresh spinner is stopped first, whether the request succeeded or failed.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.frequency_refresh).getView();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (result != null) {

            JSONArray data = result.optJSONArray("data");

            // A response without a data array leaves the previous list in place, yet the empty
            // check and info dialog below still run.
            if (data != null) {
                // The list is replaced as a whole instead of edited in place; the adapter reads
                // this field directly, so notifyDataSetChanged is all it needs.
                frequencies = Data.transform(Frequency.class, data);
                adapter.notifyDataSetChanged();

                if (scrollToTop) {
                    // The flag is cleared before scrolling so only the first successful load after
                    // ajaxFrequency(true) moves to the top.
                    scrollToTop = false;

                    scrollToTop();
                }

            }

            // If frequencies is null or empty, display the coming soon graphics
            boolean isEmpty = frequencies == null || frequencies.isEmpty();
            // Runs after the list is updated, so the image reflects the data just received.
            showComingSoon(isEmpty);

            // When entering the Frequency screen, pop up an educational pop up
            if (!PrefUtility.getBoolean(FREQUENCY_LAUNCHED, false))
                showInfoDialog();

        } else {
            // On failure the old list and coming-soon state stay as they were.
            AlertUtil.showAlertError(act, status);
        }
    }


    public void scrollToTop() {
        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.recycler_frequency).getView();

        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Show information dialog about frequency program
     */
    protected void showInfoDialog() {
        // The launched preference is written only from this button listener; until it runs, every
        // successful list load shows the dialog again.
        Dialog alertDialog = FrequencyDialog.createDialog(act, new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                // Set a boolean flag with key "frequency.launched" to indicate frequency has been launched, no need to popup again
                PrefUtility.put(FREQUENCY_LAUNCHED, true);
                return true;
            }
        });
        aq.show(alertDialog);
    }

    /**
     * Call Favorite Frequency web service.
     *
     * @param frequencyGuid the frequency guid
     * @param isFavorite    whether to mark the frequency as favorite
     */
    public void ajaxFavorite(String frequencyGuid, boolean isFavorite) {

        // The program GUID is put straight into the path, and the new state goes in the body of a
        // PUT.
        String ajaxUrl = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/frequency/" + frequencyGuid + ".json");

        Map<String, Object> map = new HashMap<>();
        map.put("favorite", isFavorite);


        AGQuery agQuery = aq.progress(act.getProgressDialog()).auth(ah);

        agQuery.put(ajaxUrl, map, JSONObject.class, FrequencyListFragment.this, "ajaxFavoriteCb");
    }

    /**
     * Call back method for ajax favorite
     *
     * @param url    the url
     * @param result the result
     * @param status the status
     */
    public void ajaxFavoriteCb(String url, JSONObject result, AjaxStatus status) {
        if (result != null) {
            // Call frequency ajax after favorite
            ajaxFrequency();

        } else {

            AlertUtil.showAlertError(act, status);
        }
    }


    protected void initView() {


        // Both views must exist in fragment_frequency_list; unlike the callback, this method does
        // not check for null.
        final RecyclerView recyclerView = (RecyclerView) aq.id(R.id.recycler_frequency).getView();

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.frequency_refresh).getView();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                AQUtility.debug("onRefreshonRefresh");
                ajaxFrequency();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(act));
        recyclerView.setAdapter(adapter);
    }

    /**
     * To show the coming soon graphics or not
     *
     * @param show is true, show the coming soon graphics, and vice versa
     */
    public void showComingSoon(boolean show) {

        if (show) {
            // Crop the image to fill the screen on tall full screen devices
            if (isAllScreenDevice(getContext())) {
                // CENTER_CROP fills tall screens by cutting the edges; on other screens MATRIX
                // draws the image unscaled from the top left.
                aq.id(R.id.image_coming_soon).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else
                aq.id(R.id.image_coming_soon).getImageView().setScaleType(ImageView.ScaleType.MATRIX);

            aq.id(R.id.image_coming_soon).visible();
        } else
            aq.id(R.id.image_coming_soon).gone();
    }

    /**
     * Check whether the device is a full screen device, judged by its display aspect ratio.
     * The result is computed once and cached.
     *
     * @param context the context
     * @return true if it is a full screen device, otherwise false
     */
    public static boolean isAllScreenDevice(Context context) {
        // Later calls return the cached answer without asking the display again.
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        // Both flags are set before any early return, so a pre-Lollipop device or a missing
        // WindowManager is cached as false.
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        // check the device ratio
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return mIsAllScreenDevice;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return mIsAllScreenDevice;
        }

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);

        float width, height;
        // Taking the shorter side as width makes the result the same in portrait and landscape.
        if (point.x < point.y) {
            width = point.x;
            height = point.y;
        } else {
            width = point.y;
            height = point.x;
        }
        // For example, 1080x2340 gives 2340/1080 ≈ 2.17, which counts as full screen, while
        // 1080x1920 gives about 1.78, which does not.
        if (height / width >= 1.97f) {
            mIsAllScreenDevice = true;
        }

        return mIsAllScreenDevice;
    }

    /**
     * Get the layout of the fragment.
     *
     * @return the layout id
     */
    @Override
    protected int getContainerView() {
        return R.layout.fragment_frequency_list;
    }

    @Override
    protected int getMenu() {
        return R.menu.frequency_menu;
    }

    private class FrequencyAdapter extends RecyclerView.Adapter<FrequencyViewHolder> {

        public FrequencyAdapter() {
        }

        @Override
        public FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frequency, parent, false);

            return new FrequencyViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(FrequencyViewHolder viewHolder, int position) {
            // Only the empty list case needs handling here, since getItemCount reports zero rows
            // when the list is null.
            if (frequencies == null) {
                return;
            }

            Frequency frequency = frequencies.get(position);
            // Both tags are read by the click listeners in FrequencyViewHolder to find the program
            // of a recycled row.
            viewHolder.itemView.setTag(frequency);
            viewHolder.favorite.setTag(frequency);

            String flag = frequency.getFlagStatus();
            // The flag picks a badge: "N" shows the latest badge, "T" the expiring badge, "X" the
            // expired badge plus the expired overlay, and any other value hides both.
            if ("N".equals(flag)) {
                aq2.id(viewHolder.imageStatus).visible().image(R.drawable.badge_latest);
                aq2.id(viewHolder.expireFrame).gone();
            } else if ("T".equals(flag)) {
                aq2.id(viewHolder.imageStatus).visible().image(R.drawable.badge_expire);
                aq2.id(viewHolder.expireFrame).gone();
            } else if ("X".equals(flag)) {
                aq2.id(viewHolder.imageStatus).visible().image(R.drawable.badge_expired);
                aq2.id(viewHolder.expireFrame).visible();
            } else {
                aq2.id(viewHolder.imageStatus).gone();
                aq2.id(viewHolder.expireFrame).gone();
            }

            // The five-character "00000" is mapped to black; any other value is prefixed with "#"
            // and must be a colour Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            if ("00000".equals(frequency.getBottomLineColour())) {
                viewHolder.bottomLine.setBackgroundColor(Color.parseColor("#" + "000000"));
            } else {
                viewHolder.bottomLine.setBackgroundColor(Color.parseColor("#" + frequency.getBottomLineColour()));
            }

            if (!TextUtils.isEmpty(frequency.getSubtitle())) {
                aq2.id(viewHolder.subtitle).visible().text(frequency.getSubtitle());
            } else {
                // The text is cleared as well as hidden so a recycled row shows no stale subtitle.
                aq2.id(viewHolder.subtitle).text("").gone();
            }

            aq2.id(viewHolder.banner).image(frequency.getBannerImg());
            aq2.id(viewHolder.title).text(frequency.getTitle());
            aq2.id(viewHolder.startDate).text(frequency.getStartDate());
            aq2.id(viewHolder.endDate).text(frequency.getEndDate());


            if (frequency.isFavorite()) {
                aq2.id(viewHolder.favorite).getImageView().setImageDrawable(getResources().getDrawable(R.drawable.frequency_liked));
            } else {
                aq2.id(viewHolder.favorite).getImageView().setImageDrawable(getResources().getDrawable(R.drawable.frequency_like));
            }


            GradientDrawable drawable = (GradientDrawable) viewHolder.rlStamp.getBackground();

            if (drawable != null) {
                // Rows inflated from the same layout share one background drawable state; mutate
                // gives this row its own copy so recolouring it leaves other rows alone.
                drawable = (GradientDrawable) drawable.mutate();
                drawable.setColor(FrequencyHelper.getSemiTransparentColor(frequency.getBottomLineColour()));
            }

            if (frequency.isStamp()) {
                AQUtility.debug("is stamp", position);

                aq2.id(viewHolder.progressView).gone();
                aq2.id(viewHolder.stampRecyclerView).visible();

                // Each holder creates its StampAdapter in its constructor, so this lookup finds
                // the adapter made for this row.
                StampAdapter stampAdapter = (StampAdapter) viewHolder.stampRecyclerView.getAdapter();

                if (stampAdapter != null) {
                    stampAdapter.setFrequency(frequency);
                    stampAdapter.notifyDataSetChanged();

                    int columnCount = FrequencyHelper.getColumnCount((int) frequency.getProgModeMax());
                    // A new grid manager is set on every bind because the column count depends on
                    // each program's stamp total.
                    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(viewHolder.itemView.getContext(), columnCount);
                    layoutManager.setAutoMeasureEnabled(true);
                    viewHolder.stampRecyclerView.setLayoutManager(layoutManager);
                }

                // Stamp mode shows plain counts, for example "3" beside the stamp_count text built
                // from the program's maximum.
                aq2.id(viewHolder.currentStamps).text(String.valueOf((int) frequency.getProgress()));
                aq2.id(viewHolder.stampCount).text(R.string.stamp_count, (String.valueOf((int) frequency.getProgModeMax())));

            } else {
                AQUtility.debug("is not stamp", position);
                aq2.id(viewHolder.progressView).visible();

                // Progress and maximum are cast to int for the bar; with progress 45 and maximum
                // 100 the labels read "$45" and "/$100".
                int progress = (int) frequency.getProgress();
                int maxProgress = (int) frequency.getProgModeMax();

                viewHolder.progressBar.setMax(maxProgress);
                viewHolder.progressBar.setProgress(progress);

                aq2.id(viewHolder.stampRecyclerView).gone();
                aq2.id(viewHolder.currentStamps).text("$"+String.valueOf((int) frequency.getProgress()));
                aq2.id(viewHolder.stampCount).text("/$"+String.valueOf((int) frequency.getProgModeMax()));

            }


        }

        @Override
        public int getItemCount() {
            // Zero rows when the list is null keeps onBindViewHolder from being called with no
            // data.
            return frequencies == null ? 0 : frequencies.size();
        }
    }

    protected class FrequencyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView dateRange;
        public ImageView favorite;
        public ImageView banner;
        public ProgressBar progressBar;
        public RelativeLayout progressView;
        public TextView stampCount;
        public TextView currentStamps;
        public RecyclerView stampRecyclerView;
        public RelativeLayout rlStamp;
        public ImageView imageStatus;
        View bottomLine;
        View expireFrame;
        public TextView startDate;
        public TextView endDate;

        public FrequencyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text_title);
            subtitle = (TextView) itemView.findViewById(R.id.text_subtitle);
            dateRange = (TextView) itemView.findViewById(R.id.text_date_range);
            favorite = (ImageView) itemView.findViewById(R.id.iv_favorite);
            banner = (ImageView) itemView.findViewById(R.id.image_banner);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressView = (RelativeLayout) itemView.findViewById(R.id.progressBar_view);
            stampCount = (TextView) itemView.findViewById(R.id.tv_stamp_count);
            currentStamps = (TextView) itemView.findViewById(R.id.text_current_stamps);
            stampRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_stamp);
            rlStamp = (RelativeLayout) itemView.findViewById(R.id.rl_stamp);
            imageStatus = (ImageView) itemView.findViewById(R.id.image_status);
            bottomLine = itemView.findViewById(R.id.bottom_line);
            expireFrame = itemView.findViewById(R.id.frame_expire);
            startDate = (TextView) itemView.findViewById(R.id.tv_start_date);
            endDate = (TextView) itemView.findViewById(R.id.tv_end_date);
            // setFlags replaces every paint flag, anti-aliasing included, so anti-aliasing has to
            // be turned back on after setting the underline.
            startDate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            startDate.getPaint().setAntiAlias(true);
            endDate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            endDate.getPaint().setAntiAlias(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Frequency frequency = (Frequency) v.getTag();
                    // Taps on expired programs do nothing.
                    if (!frequency.isExpired()) {
                        FrequencyDetailActivity.start(act, frequency);
                    }
                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Frequency frequency = (Frequency) v.getTag();
                    if (!frequency.isExpired()) {
                        boolean isFavorite = frequency.isFavorite();
                        // Toggle the favorite state when the user clicks it
                        ajaxFavorite(frequency.getFreqProgGUID(), !isFavorite);
                    }
                }
            });

            // The divider and adapter are added once per holder, not on each bind, so decorations
            // do not pile up when rows are recycled.
            stampRecyclerView.addItemDecoration(new GridDivider());
            stampRecyclerView.setAdapter(new StampAdapter());
        }
    }

    private class StampAdapter extends RecyclerView.Adapter<StampViewHolder> {

        /**
         * Set from the outer adapter's bind before notifyDataSetChanged; until then the grid has
         * no items.
         */
        private Frequency frequency;


        public StampAdapter() {
        }

        public void setFrequency(Frequency frequency) {
            this.frequency = frequency;
        }

        @Override
        public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_stamp, null);

            return new StampViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StampViewHolder holder, int position) {
            if (frequency == null) {
                return;
            }

            holder.itemView.setTag(frequency);

            // Adapter positions start at 0 while stamps are numbered from 1.
            int stampPosition = position + 1;

            // For example, with progress 3, stamps 1 to 3 are filled and stamp 4 onward are blank.
            boolean isSuccess = frequency.getProgress() >= stampPosition;
            boolean isGift = false;

            // Tiers are compared with the stamp number by their string forms; the loop keeps going
            // after a match, which leaves the result unchanged.
            for (int i = 0; i < frequency.getProgModeTiers().size(); i++) {
                if (String.valueOf(frequency.getProgModeTiers().get(i)).equals(String.valueOf(stampPosition))) {
                    isGift = true;
                }
            }

            // A filled stamp shows only its icon, gift or plain; an unfilled one shows its number
            // in the program's semi-transparent colour on a gift or blank background. With tiers
            // [5, 10] and progress 3, stamp 5 is a blank gift labelled "5".
            if (isSuccess) {
                if (isGift) {
                    holder.textViewTag.setBackgroundResource(R.mipmap.circle_gift);
                } else {
                    holder.textViewTag.setBackgroundResource(R.mipmap.circle_active);
                }
                holder.textViewTag.setText("");
            } else {
                if (isGift)
                    holder.textViewTag.setBackgroundResource(R.drawable.gift_stamp);
                else
                    holder.textViewTag.setBackgroundResource(R.drawable.circle_blank_stamp);
                holder.textViewTag.setVisibility(View.VISIBLE);
                holder.textViewTag.setText(String.valueOf(stampPosition));
                holder.textViewTag.setTextColor(FrequencyHelper.getSemiTransparentColor(frequency.getBottomLineColour()));
            }
        }

        @Override
        public int getItemCount() {
            // One cell per possible stamp, with the program's maximum cast to int.
            return frequency == null ? 0 : (int) frequency.getProgModeMax();
        }

    }


    protected class StampViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTag;

        public StampViewHolder(View itemView) {
            super(itemView);

            textViewTag = (TextView) itemView.findViewById(R.id.tv_stamp);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the whole program set in onBindViewHolder, so tapping any stamp
                    // opens that program's details unless it has expired.
                    Frequency stamp = (Frequency) v.getTag();

                    if (!stamp.isExpired())
                        FrequencyDetailActivity.start(act, stamp);

                }
            });
        }
    }

    /**
     * A sort option: value goes out as the "sort" request parameter, name is its label, and the
     * two drawable ids are its icons for the chosen and unchosen states.
     */
    public static class Sort {
        private String name;
        private int value;
        private int enabledDrawable;
        private int disabledDrawable;

        public Sort(String name, int value, int iconEnabled, int iconDisabled) {
            this.name = name;
            this.value = value;
            this.enabledDrawable = iconEnabled;
            this.disabledDrawable = iconDisabled;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public int getEnabledDrawable() {
            return enabledDrawable;
        }

        public int getDisabledDrawable() {
            return disabledDrawable;
        }
    }
}
