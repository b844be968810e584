/*
 * Shows the menu categories of the host OrderMenuActivity as tabs over a ViewPager, with one
 * CategoryFragment per page. The fragment can open on a category passed in its arguments. init
 * reads that optional category, takes the list from the host, builds the pager adapter on the
 * child fragment manager, and moves to the matching tab. The host must be an OrderMenuActivity,
 * since getCategories casts act to it.
 */
package com.dorvarel.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OrderMenuActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Category;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class CategoriesFragment extends BaseFragment {

    private static final String KEY_CATEGORY = "key.category";

    private List<Category> categories;
    private CategoryAdapter adapter;

    public static CategoriesFragment newInstance(Category category) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public static CategoriesFragment newInstance() {
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        Category category = null;
        // Any exception from reading the argument is swallowed and category stays null, which
        // leads to the first tab.
        try {
            category = get(Category.class, KEY_CATEGORY);
        } catch (Exception e) {

        }

        categories = getCategories();
        adapter = new CategoryAdapter(getChildFragmentManager());
        if (category != null) {
            // findPosition returns -1 when there is no match, and initView moves the pager only
            // for positions above 0, so -1 and 0 both leave the first page showing.
            initView(findPosition(categories, category));
        } else {
            initView(0);
        }
    }

    /**
     * A linear search that compares ids with equals, so a category restored from the arguments
     * matches by id even when it is a different object.
     */
    private static int findPosition(List<Category> cats, Category c) {
        if (cats == null || cats.size() == 0)
            return -1;

        for (int i = 0; i < cats.size(); i++) {
            Category cc = cats.get(i);
            if (cc.getId().equals(c.getId()))
                return i;
        }
        return -1;
    }

    private void initView(int position) {
        TabLayout categoryTabs = (TabLayout)aq.id(R.id.tab_categories).getView();
        ViewPager pagerCategories = (ViewPager)aq.id(R.id.viewpager).getView();

        pagerCategories.setAdapter(adapter);
        // Runs after setAdapter so that the tabs are built from the adapter's pages and titles.
        categoryTabs.setupWithViewPager(pagerCategories);
        if (position > 0)
            pagerCategories.setCurrentItem(position);
    }

    private List<Category> getCategories() {
        return ((OrderMenuActivity)act).getCategories();
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_categories;
    }

    /**
     * Serves the pages from the categories field; FragmentPagerAdapter calls getItem only for a
     * page the child fragment manager does not already hold.
     */
    private class CategoryAdapter extends FragmentPagerAdapter {

        public CategoryAdapter(FragmentManager fm ){
            super(fm);
        }

        @Override
        public int getCount() {
            return (categories == null) ? 0 : categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            return CategoryFragment.newInstance(categories.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions and a null list fall back to the PagerAdapter default, which
            // is null.
            if (categories != null && (categories.size() - 1) >= position) {
                return categories.get(position).getName();
            }

            return super.getPageTitle(position);
        }
    }
}
