/*
 * Shows the cuisine styles from StartupManager as a checklist and returns the user's picks to the
 * caller. The selected values and the all-cuisine flag arrive as intent extras, item clicks edit
 * that list in place, and the row renderer reads it to tick each checkbox. doneClicked puts both
 * back into a result intent under the same keys startForResult uses.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.elvovia.base.data.PageAdapter;
import com.dorvarel.BaseActivity;
import com.dorvarel.data.Filter;
import com.dorvarel.util.StartupManager;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CuisineSelectActivity extends BaseActivity {

    /**
     * The same two keys carry both the launch extras and the result extras.
     */
    public final static String INTENT_ALL_CUISINE = "intent.all.cuisine";
    public final static String INTENT_SELECTED_CUISINE = "intent.selected.cuisine";

    private CuisineAdapter adapter;
    private boolean allCuisine;
    private ArrayList<CharSequence> selectedCuisine;

    @Override
    protected void init(Bundle savedInstanceState) {

        allCuisine = getBoolean(INTENT_ALL_CUISINE, false);
        // This list is the one the item clicks change and doneClicked sends back.
        selectedCuisine = get(ArrayList.class, INTENT_SELECTED_CUISINE);

        Map<String, Filter> filterMap = StartupManager.getDefault().getStyles();
        List<Filter> cuisineList0 = new ArrayList<Filter>();
        cuisineList0.addAll(filterMap.values());

        List<Filter> excludeList = new ArrayList<Filter>();

        // Keeps every style except those whose value is "mooncake" or "cashcoupon"; excludeList
        // holds the rows that are shown, in the order the map's values() yields them.
        for (int i = 0; i < cuisineList0.size(); i++) {
            if (!"mooncake".equals(cuisineList0.get(i).getValue())
                    && !"cashcoupon".equals(cuisineList0.get(i).getValue())) {
                excludeList.add(cuisineList0.get(i));
            }
        }

        adapter = new CuisineAdapter();
        adapter.set(excludeList);

        initView();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cuisine_select;
    }

    private void initView() {
        initAppBar(R.id.toolbar, R.string.cuisine);

        aq.id(R.id.btn_done).clicked(this, "doneClicked");
        aq.id(R.id.list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Filter cuisine = adapter.getItem(position);

                // Toggles by value: a selected value is removed, any other value is added.
                if (selectedCuisine.contains(cuisine.getValue())) {
                    selectedCuisine.remove(cuisine.getValue());
                } else {
                    selectedCuisine.add(cuisine.getValue());

                    // Right after an add the list is not empty, so this always sets allCuisine to
                    // false; a removal leaves the flag as it was, and doneClicked sets it back to
                    // true when nothing remains selected.
                    allCuisine = selectedCuisine == null || selectedCuisine.isEmpty();
                }

                // Redraws the rows so each checkbox re-reads selectedCuisine.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void doneClicked() {
        // An empty selection is returned as all cuisines.
        if (selectedCuisine.isEmpty()) {
            allCuisine = true;
        }

        Intent intent = new Intent();
        intent.putExtra(INTENT_ALL_CUISINE, allCuisine);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_CUISINE, selectedCuisine);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public static void startForResult(Activity activity, int requestCode, boolean isAllCuisine, ArrayList<CharSequence> selectedCuisine) {
        Intent intent = new Intent(activity, CuisineSelectActivity.class);
        intent.putExtra(INTENT_ALL_CUISINE, isAllCuisine);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_CUISINE, selectedCuisine);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * This overload delivers the result to the fragment's onActivityResult rather than the
     * activity's.
     */
    public static void startForResult(Fragment fragment, int requestCode, boolean isAllCuisine, ArrayList<CharSequence> selectedCuisine) {
        Intent intent = new Intent(fragment.getActivity(), CuisineSelectActivity.class);
        intent.putExtra(INTENT_ALL_CUISINE, isAllCuisine);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_CUISINE, selectedCuisine);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Rows are reused: aq2.recycle points the shared helper at the row being drawn, and the
     * checkbox is set from selectedCuisine on every draw, so a recycled row never keeps its old
     * tick.
     */
    private class CuisineAdapter extends PageAdapter<Filter> {
        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = CuisineSelectActivity.this.aq.inflate(convertView, R.layout.item_spinner, parent);
            }

            Filter item = getItem(position);
            CuisineSelectActivity.this.aq2.recycle(convertView);

            CuisineSelectActivity.this.aq2.id(R.id.text_item).text(item.getDisplay());
            CuisineSelectActivity.this.aq2.id(R.id.checkbox).checked(selectedCuisine.contains(item.getValue()));

            return convertView;
        }
    }
}
