/*
 * Shows one frequency program passed in through the launching intent: title, banner, dates, rules,
 * favourite state and progress. Progress is drawn either as a grid of stamps or as a dollar
 * progress bar. updateData paints every view from the frequency field, and StyleStampAdapter reads
 * the same field when binding cells, so replacing that field and then calling both keeps them in
 * step. Toggling the favourite and pull-to-refresh both end in ajaxFrequency, which fetches the
 * whole program list, picks this program out by its GUID and redraws from it. A failed request
 * leaves the shown data as it was and shows an error alert.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Frequency;
import com.dorvarel.ui.FrequencyProgram.FrequencyHelper;
import com.dorvarel.ui.FrequencyProgram.GridDivider;
import com.dorvarel.util.AlertUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrequencyDetailActivity extends BaseActivity {

    private static final String KEY_FREQUENCY = "key.frequency";

    private StyleStampAdapter stampAdapter;
    private Frequency frequency;

    public static void start(Context context, Frequency frequency) {
        final Intent intent = new Intent(context, FrequencyDetailActivity.class);
        // The program travels as an intent extra under KEY_FREQUENCY, which init reads back with
        // the same key.
        intent.putExtra(KEY_FREQUENCY, frequency);
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_frequency_detail;
    }

    @Override
    protected int getMenu() {
        return R.menu.frequency_detail_menu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile_qr:
                NavDrawerActivity.start(this, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.header_frequency));
        // The adapter is created before updateData runs, since the stamp branch there attaches it
        // to the grid.
        stampAdapter = new StyleStampAdapter();
        frequency = get(Frequency.class, KEY_FREQUENCY);
        initView();
        updateData();
        track("Frequency-Details page");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the listeners and the grid divider once; updateData, which runs again on every
     * refresh, only sets content, so adding the divider there would stack decorations.
     */
    private void initView() {
        aq.id(R.id.iv_favorite).clicked(this, "favoriteClicked");
        ((SwipeRefreshLayout) aq.id(R.id.frequency_refresh).getView())
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ajaxFrequency();
                    }
                });
        ((RecyclerView) aq.id(R.id.recycler_stamp).getView()).addItemDecoration(new GridDivider());
    }

    public void favoriteClicked(View view) {
        // The local flag is not flipped here; the request sends the opposite value, and the icon
        // changes only after ajaxFavoriteCb refetches the list from the server.
        boolean isFav = frequency.isFavorite();
        ajaxFavorite(frequency.getFreqProgGUID(), !isFav);
    }

    public void ajaxFavorite(String freqProgGUID, boolean isFav) {
        String url = SECURE + "/api/v1/mx1/frequency/" + freqProgGUID + ".json";
        url = URLRecords.addUrlLocale(url);
        Map<String, Object> params = new HashMap<>();
        params.put("favorite", isFav);
        // Sends a PUT to the per-program endpoint through the auth handler, with a progress dialog
        // shown during the call.
        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this, "ajaxFavoriteCb");
    }

    public void ajaxFavoriteCb(String url, JSONObject jo, AjaxStatus status) {
        // A non-null body counts as success; the reply itself is not read, and the full list is
        // reloaded instead.
        if (jo != null) {
            ajaxFrequency();
        } else
            AlertUtil.showAlertError(this, status);
    }

    public void ajaxFrequency() {
        String url = SECURE + "/api/v1/mx1/frequency.json";
        url = URLRecords.addUrlLocale(url);
        Map<String, Object> params = new HashMap<>();
        // Sort 1 matches the value of the list screen's first option; since only one entry is
        // picked from the result, the order does not change what is shown.
        params.put("sort", 1);
        aq.progress(getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this, "ajaxFrequencyCb");
    }

    public void ajaxFrequencyCb(String url, JSONObject jo, AjaxStatus status) {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.frequency_refresh).getView();
        // The refresh spinner is stopped on every outcome, success or error, so a pull-to-refresh
        // does not stay spinning.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        if (jo != null) {
            JSONArray da = jo.optJSONArray("data");
            if (da != null) {
                List<Frequency> frequencies = Data.transform(Frequency.class, da);
                // If this program's GUID is absent from the new list, the screen keeps showing its
                // earlier data.
                Frequency temp = findFrequency(frequencies, frequency.getFreqProgGUID());
                if (temp != null) {
                    frequency = temp;
                    updateData();
                    // Rebinds the stamp cells so their filled and blank states follow the new
                    // progress.
                    stampAdapter.notifyDataSetChanged();
                }
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private Frequency findFrequency(List<Frequency> frequencies, String guid) {
        Frequency result = null;
        if (frequencies != null) {
            for (Frequency f : frequencies) {
                // The loop has no break, so with duplicate GUIDs the last match wins; the result
                // is null for a null list or when nothing matches.
                if (guid.equals(f.getFreqProgGUID()))
                    result = f;
            }
        }
        return result;
    }

    private void updateData() {
        RelativeLayout stampView = (RelativeLayout) findViewById(R.id.rl_stamp_view);
        // The cast assumes the layout gives this view a shape background.
        GradientDrawable drawable = (GradientDrawable) stampView.getBackground();
        if (drawable != null) {
            // mutate gives this view its own drawable state, so recolouring it does not change
            // other views that share the same background resource.
            drawable = (GradientDrawable) drawable.mutate();
            drawable.setColor(FrequencyHelper.getSemiTransparentColor(frequency.getBottomLineColour()));
        }

        //Tags and T&C
        aq.id(R.id.tv_tags).text(frequency.getRules());
        aq.id(R.id.tv_tnc).text(frequency.getTnC());

        // Content
        aq.id(R.id.text_title).text(frequency.getTitle());
        aq.id(R.id.image_banner).image(frequency.getBannerImg());

        if (!TextUtils.isEmpty(frequency.getSubtitle())) {
            aq.id(R.id.text_subtitle).visible().text(frequency.getSubtitle());
        }

        TextView tvStart = aq.id(R.id.tv_start_date).getTextView();
        TextView tvEnd = aq.id(R.id.tv_end_date).getTextView();
        tvStart.setText(frequency.getStartDate());
        tvEnd.setText(frequency.getEndDate());
        // setFlags replaces all the paint flags, which drops anti-aliasing, so it is switched back
        // on just after.
        tvStart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvStart.getPaint().setAntiAlias(true);
        tvEnd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvEnd.getPaint().setAntiAlias(true);

        // Favorite
        updateFavorite();

        // Main Content
        if (frequency.isStamp()) {
            // There is one stamp cell per unit of the program maximum, and the helper picks how
            // many grid columns that count uses.
            int columnCount = FrequencyHelper.getColumnCount((int) frequency.getProgModeMax());
            aq.id(R.id.recycler_stamp).visible();
            aq.id(R.id.progressBar_view).gone();
            // Runs on each refresh, so the grid gets a new layout manager each time but keeps the
            // same adapter.
            initRecyclerView(R.id.recycler_stamp, new GridLayoutManager(this, columnCount), stampAdapter);
            aq2.id(R.id.text_current_stamps).text(String.valueOf((int) frequency.getProgress()));
            aq2.id(R.id.tv_stamp_count).text(R.string.stamp_count, String.valueOf((int) frequency.getProgModeMax()));
        } else {
            aq.id(R.id.recycler_stamp).gone();
            aq.id(R.id.progressBar_view).visible();
            ProgressBar progressBar = aq.id(R.id.progressBar).getProgressBar();
            int max = (int) frequency.getProgModeMax();
            // Amounts are cast to int, so fractions are dropped: a progress of 12.7 against a
            // maximum of 50 shows "$12" and "/$50".
            int value = (int) frequency.getProgress();
            progressBar.setMax(max);
            progressBar.setProgress(value);
            aq2.id(R.id.text_current_stamps).text("$" + String.valueOf((int) frequency.getProgress()));
            aq2.id(R.id.tv_stamp_count).text("/$" + String.valueOf((int) frequency.getProgModeMax()));
        }

        //icon status
        if ("N".equals(frequency.getFlagStatus())) {
            aq.id(R.id.image_status).image(R.drawable.badge_latest);
        } else if ("X".equals(frequency.getFlagStatus())) {
            aq.id(R.id.image_status).image(R.drawable.badge_expire);
        }

    }

    private void updateFavorite() {
        if (frequency.isFavorite())
            aq.id(R.id.iv_favorite).image(R.drawable.frequency_liked);
        else
            aq.id(R.id.iv_favorite).image(R.drawable.frequency_like);
    }

    private RecyclerView initRecyclerView(int viewId, RecyclerView.LayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = (RecyclerView) aq.id(viewId).getView();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private class StyleStampAdapter extends RecyclerView.Adapter<StampViewHolder> {

        @Override
        public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stamp_detail, null);
            StampViewHolder mGridViewHolder = new StampViewHolder(view);
            return mGridViewHolder;
        }

        @Override
        public void onBindViewHolder(StampViewHolder holder, int position) {
            if (frequency == null)
                return;
            // Cells are numbered from one: with progress 3 and a maximum of 10, positions 0 to 2
            // are filled and positions 3 to 9 show blank stamps numbered 4 to 10.
            int stamps = position + 1;
            boolean isStampsColour = frequency.getProgress() >= stamps;
            boolean isGiftPosition = false;

            for (int i = 0; i < frequency.getProgModeTiers().size(); i++) {
                // Tiers are compared as text, so a tier marks a gift only when its string form
                // equals the plain stamp number; for example, 5 matches the fifth cell.
                String _item = String.valueOf((Object) frequency.getProgModeTiers().get(i));
                if (_item.equals(String.valueOf(stamps)))
                    isGiftPosition = true;
            }
            if (isStampsColour) {
                //Show colour stamps
                if (isGiftPosition) {
                    holder.textViewTag.setBackgroundResource(R.mipmap.circle_gift);
                } else {
                    holder.textViewTag.setBackgroundResource(R.mipmap.circle_active);
                }
                // Filled stamps show no number, and the text is cleared because a recycled holder
                // may still carry a number from a blank stamp.
                holder.textViewTag.setText("");
            } else {
                //Show blank stamps
                if (isGiftPosition) {
                    holder.textViewTag.setBackgroundResource(R.drawable.gift_stamp);
                } else {
                    holder.textViewTag.setBackgroundResource(R.drawable.circle_blank_stamp);
                }
                holder.textViewTag.setVisibility(View.VISIBLE);
                holder.textViewTag.setText(String.valueOf(stamps));
                holder.textViewTag.setTextColor(FrequencyHelper.getSemiTransparentColor(frequency.getBottomLineColour()));
            }
        }

        @Override
        public int getItemCount() {
            // One cell per unit of the maximum, truncated to int, and zero while no program is
            // loaded.
            return frequency == null ? 0 : (int) frequency.getProgModeMax();
        }
    }

    /**
     * Caches the stamp TextView lookup so binding does not search the item view each time.
     */
    private class StampViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTag;

        public StampViewHolder(View itemView) {
            super(itemView);
            textViewTag = (TextView) itemView.findViewById(R.id.tv_stamp);
        }
    }
}
