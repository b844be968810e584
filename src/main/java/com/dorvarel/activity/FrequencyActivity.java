/*
 * Shows a screen that hosts a frequency list fragment under a toolbar and lets the user pick one
 * of three sort options from a drop-down popup. The sort list, its adapter and the popup are built
 * once in init, in that order, because the popup's ListView takes the adapter created with the
 * list. Choosing an item stores it in selectedSort, which both the header label and the row
 * highlighting read. It then dismisses the popup and asks the hosted fragment, found by the tag
 * "frequency", to reload. The fragment can read the current choice through getSelectedSort.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.elvovia.base.data.PageAdapter;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.FrequencyListFragment;

import java.util.ArrayList;
import java.util.List;

public class FrequencyActivity extends BaseActivity {

    private SortAdapter adapter;
    private List<Sort> sorts;
    private PopupWindow sortPop;
    /**
     * Current sort choice; it starts as the first entry of sorts and is set on every popup pick.
     */
    private Sort selectedSort;

    public static void start(Context context) {
        final Intent intent = new Intent(context, FrequencyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_frequency;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.header_frequency));
        aq.id(R.id.rl_sort).clicked(this, "sortClicked");
        // Must run before createSortPopup, which hands adapter to the popup's ListView; in the
        // other order the list would receive a null adapter.
        initSortData();
        createSortPopup();
        initView();
    }

    private void createSortPopup() {
        // create sort popup
        View popLay = aq.inflate(null, R.layout.popup_sort, null);
        ListView popList = (ListView) popLay.findViewById(R.id.list);
        popList.setAdapter(adapter);
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AQUtility.debug("position", position);
                sortPop.dismiss();
                // The clicked position indexes sorts directly because the adapter renders that
                // same list in the same order.
                selectedSort = sorts.get(position);
                updateSortUI();
                // Redraws the rows so the highlight moves to the new choice, since render compares
                // each row against selectedSort.
                adapter.notifyDataSetChanged();

                FrequencyListFragment fragment = findFrequencyFragment();
                if (fragment != null)
                    fragment.ajaxFrequency(true);
            }
        });

        sortPop = new PopupWindow(popLay, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set along with outside-touchable so touches outside the popup
        // dismiss it; the dismiss listener then restores the down arrow and hides the dim overlay
        // that showSortingPopup made visible.
        sortPop.setOutsideTouchable(true);
        sortPop.setBackgroundDrawable(new ColorDrawable(0x55000000));

        sortPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                aq.id(R.id.icon_direction).background(R.drawable.ic_frequency_down);
                aq.id(R.id.frame_dim).gone();
            }
        });
    }

    private void showSortingPopup() {
        // Opens only when the popup is not already showing, so repeated taps on the sort bar do
        // nothing while it is open.
        if (sortPop == null || !sortPop.isShowing()) {
            aq.id(R.id.icon_direction).background(R.drawable.ic_frequency_up);
            sortPop.showAsDropDown(findViewById(R.id.rl_sort), 0, 0);
            aq.id(R.id.frame_dim).visible();
        }
    }

    private void initSortData() {
        sorts = new ArrayList<>();
        sorts.add(new Sort(getString(R.string.frequency_sort_new), 1,
                R.drawable.icon_new_cliked, R.drawable.icon_new_clike));
        sorts.add(new Sort(getString(R.string.frequency_sort_expire), 2,
                R.drawable.icon_expire_cliked, R.drawable.icon_expire_clike));
        sorts.add(new Sort(getString(R.string.frequency_sort_loved), 3,
                R.drawable.icon_love_cliked, R.drawable.icon_love_clike));

        selectedSort = sorts.get(0);
        updateSortUI();

        adapter = new SortAdapter();
        adapter.set(sorts);
    }

    private void updateSortUI() {
        aq.id(R.id.tv_sort_name).text(selectedSort.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // After recreation the fragment manager restores the tagged fragment, so adding another
        // here would stack a second list in the frame.
        if (findFrequencyFragment() != null)
            return;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, FrequencyListFragment.newInstance(), "frequency")
                .commit();
    }

    /**
     * Show/Hide the label 'Coming Soon' on top of the view.
     */
    public void showComingSoon(boolean bShow) {
        if (bShow)
            aq.id(R.id.image_coming_soon).visible();
        else
            aq.id(R.id.image_coming_soon).gone();
    }

    public void sortClicked(View view) {
        showSortingPopup();
    }

    public Sort getSelectedSort() {
        return selectedSort;
    }

    private FrequencyListFragment findFrequencyFragment() {
        FrequencyListFragment fragment = null;
        // Returns null when no fragment has the tag or it is of another type; the popup click then
        // skips the reload.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("frequency");
        if (frag != null && frag instanceof FrequencyListFragment)
            fragment = (FrequencyListFragment) frag;
        return fragment;
    }

    private class SortAdapter extends PageAdapter<Sort> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = aq.inflate(view, R.layout.list_sort, parent);
            // Rebases aq2 on this row so the id lookups below resolve inside the recycled row
            // view.
            aq2.recycle(view);

            Sort sort = getItem(position);
            // Selection is matched by value, not by identity, so each Sort needs a distinct value,
            // as the 1, 2 and 3 used in initSortData are.
            boolean isSelected = selectedSort.getValue() == sort.getValue();

            aq2.id(R.id.tv_sort).text(sort.getName());
            if (isSelected) {
                aq2.id(R.id.tv_sort).textColorId(R.color.alert_red);
                aq2.id(R.id.icon_sort).image(sort.getEnabledDrawable());
                aq2.id(R.id.rl_new).backgroundColorId(R.color.popu_item_gary);
            } else {
                aq2.id(R.id.tv_sort).textColorId(R.color.black_text2);
                aq2.id(R.id.icon_sort).image(sort.getDisabledDrawable());
                aq2.id(R.id.rl_new).backgroundColorId(R.color.white);
            }
            return view;
        }

        @Override
        public int getCount() {
            return sorts.size();
        }
    }

    /**
     * Holds one sort option: its display name, the numeric value that identifies it, and the
     * drawable resources for its selected and unselected states.
     */
    public static class Sort {
        private String name;
        private int value;
        private int enabledDrawable;
        private int disabledDrawable;

        public Sort(String _name, int _value, int selectDrawable, int unselectDrawable) {
            this.name = _name;
            this.value = _value;
            this.enabledDrawable = selectDrawable;
            this.disabledDrawable = unselectDrawable;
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
