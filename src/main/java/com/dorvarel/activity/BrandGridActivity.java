/*
 * Shows a grid of brand logos taken from the group preloaded at startup, in that group's
 * randomized order. Tapping a logo opens the store list for that brand. The filter menu item opens
 * a dialog listing the style filters known at startup. Picking one starts store discovery with a
 * new Query limited to that single cuisine code and not restricted to nearby stores.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Filter;
import com.dorvarel.data.Group;
import com.dorvarel.filter.Query;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.StartupManager;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrandGridActivity extends BaseActivity {

    private BrandAdapter adapter;
    /**
     * Stays null when no group was preloaded. The same list feeds the adapter and the click
     * lookup, so a grid position maps straight to a brand.
     */
    private List<Brand> brands;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.brand_restaurants);

        Group preloadedGroup = StartupManager.getDefault().getGroup();
        if (preloadedGroup != null) {
            // The click handler reads from this very list, so the brand it opens matches the logo
            // shown at that position.
            brands = preloadedGroup.getRandomizedBrands();
        }
        adapter = new BrandAdapter();
        adapter.set(brands);

        aq.id(R.id.grid).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Brand brand = brands.get(position);
                StoreListActivity.start(BrandGridActivity.this, brand, true);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.menu_filter:
            showFilterDialog();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void showFilterDialog() {
        final Map<String, Filter> filterMap = StartupManager.getDefault().getStyles();
        // With no style filters loaded, the menu item does nothing and no dialog appears.
        if (filterMap == null || filterMap.size() <= 0) {
            return;
        }

        // The labels array is built in the same order as this list, so the dialog position chosen
        // by the user indexes back into filters.
        List<Filter> filters = new ArrayList<Filter>(filterMap.values());
        String[] indexes = new String[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            indexes[i] = filters.get(i).getDisplay();
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setShowLogo(true).setItems(indexes, new ListContent.OnItemClickListener<String>() {

            @Override
            public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, String item, int position, View view) {
                Filter selectedFilter = filters.get(position);
                AQUtility.debug(selectedFilter.getValue());
                // Builds a new Query: turning off "all cuisines" and adding one code limits
                // discovery to that style, and nearby is turned off so location does not narrow
                // the results.
                Query query = new Query();
                query.setAllCuisine(false);
                query.getSelectedCuisineCodes().add(selectedFilter.getValue());
                query.setNearby(false);
                StoreDiscoverActivity.start(BrandGridActivity.this, query);
                return true;
            }

        });
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    public static void start(Context context) {
        Intent it = new Intent(context, BrandGridActivity.class);
        context.startActivity(it);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_brand_grid;
    }

    @Override
    protected int getMenu() {
        return R.menu.filter_menu;
    }

    private class BrandAdapter extends PageAdapter<Brand> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // Inflates only when no view is offered for reuse; recycle then points aq2 at this
            // row's views.
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_home_brand, parent);
            }

            aq2.recycle(convertView);

            Brand item = getItem(position);
            String imageUrl = null;
            Image image = item.getImage("logo");
            if (image != null) {
                imageUrl = image.getIcon(200);
            }

            // A logo without a URL clears the image with resource 0, so a reused cell never keeps
            // the previous brand's logo.
            if (TextUtils.isEmpty(imageUrl)) {
                aq2.id(R.id.image_logo).image(0);
            } else {
                aq2.id(R.id.image_logo).image(imageUrl);
            }

            return convertView;
        }
    }

}
