/*
 * Shows the host OrderMenuActivity's categories in a grid. Pull-to-refresh reloads the menu
 * through the host's ajaxMenu and replaces the grid contents with the list that comes back.
 * Tapping a cell passes its category to the host's selectCategory. Setup and clicks cast act to
 * OrderMenuActivity directly, while the refresh path checks the type first and does nothing for
 * another host.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OrderMenuActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Category;

import java.util.List;

public class CategoryGridFragment extends BaseFragment {

    private CategoryAdapter adapter;

    public static CategoryGridFragment newInstance() {
        CategoryGridFragment fragment = new CategoryGridFragment();
        return fragment;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        adapter = new CategoryAdapter();
        List<Category> categories = getCategories();
        adapter.set(categories);
        initView();
    }

    private void initView() {
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)aq.id(R.id.swipe_refresh).getView();
        swipeRefresh.setColorSchemeResources(R.color.app_primary_color1);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (act instanceof OrderMenuActivity) {
                    // The spinner is switched on here and switched off only in the load callback.
                    swipeRefresh.setRefreshing(true);
                    ((OrderMenuActivity) act).ajaxMenu(false, new OrderMenuActivity.OnLoadMenuListener() {
                        @Override
                        public void onLoadMenu(List<Category> categories, AjaxStatus status) {
                            // Whatever list the callback delivers replaces the adapter contents.
                            swipeRefresh.setRefreshing(false);
                            adapter.set(categories);
                        }
                    });
                }

            }
        });

        aq.id(R.id.grid).adapter(adapter).itemClicked(this, "itemClicked");
    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The category is taken from the adapter by position, so it matches the list that was last
        // set, including one from a refresh.
        Category category = adapter.getItem(position);
        ((OrderMenuActivity)act).selectCategory(category);
    }


    private List<Category> getCategories() {
        return ((OrderMenuActivity)act).getCategories();
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_category_grid;
    }

    /**
     * Renders one grid cell: inflates it when there is none to reuse, then sets the category
     * picture and name.
     */
    private class CategoryAdapter extends PageAdapter<Category>{

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.grid_item_category, parent);
            }

            Category category = getItem(position);
            aq2.recycle(convertView);

            String iconUrl = null;
            Image image = category.getImage();
            if (image != null) {
                // Requests the 400-size icon URL; a category without an image leaves iconUrl null.
                iconUrl = image.getIcon(400);
            }
            // With no URL, the image view is reset with resource 0, so a reused cell does not keep
            // the previous category's picture.
            if (!TextUtils.isEmpty(iconUrl))
                aq2.id(R.id.image_category).image(iconUrl);
            else
                aq2.id(R.id.image_category).image(0);

            aq2.id(R.id.text_name).text(category.getName());

            return convertView;
        }
    }
}
