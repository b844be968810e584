/*
 * Lists the published items of a category's first item group, and opens OptionItemActivity for a
 * tapped item unless that item is sold out. The category arrives under KEY_CATEGORY; rows carry
 * their Item as a view tag, which the click handler reads back.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.PageAdapter;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OptionItemActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Category;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;

import java.util.List;

public class CategoryFragment extends BaseFragment {

    private static final String KEY_CATEGORY = "key.category";

    private Category category;
    private MainItemAdapter adapter;

    public static CategoryFragment newInstance(Category category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Reads the bundle handed to init under the same key that newInstance writes into the
        // arguments.
        category = (Category)savedInstanceState.getSerializable(KEY_CATEGORY);
        adapter = new MainItemAdapter();
        initView();
    }

    private void initView() {

        // Only the first group is shown; with a null category or no groups, the list stays empty.
        if (category != null) {
            List<ItemGroup> groups = category.getGroups();
            if (groups != null && groups.size() > 0) {
                ItemGroup group = category.getGroups().get(0);
                adapter.set(group.getPublishedItem());
            }
        }

        // itemClicked is bound by name through reflection, so it must stay public with this exact
        // signature.
        aq.id(R.id.list_main_items).adapter(adapter).itemClicked(this, "itemClicked");
    }


    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the row's tag, set in render, not looked up by position.
        Item item = (Item)view.getTag();
        // A sold-out item shows a toast naming it and opens nothing.
        if (item.isSoldOut()) {
            act.showToast(getString(R.string.item_is_sold_out, item.getName()));
            return;
        }
        OptionItemActivity.start(act, category, item);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_category;
    }

    /**
     * Inflates a row only when there is none to reuse, then points aq2 at the row before setting
     * each view.
     */
    private class MainItemAdapter extends PageAdapter<Item>{

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_main_item, parent);
            }

            Item item = getItem(position);
            aq2.recycle(convertView);

            // Stores the Item on the row so itemClicked can read it back.
            aq2.tag(item);

            if (item.isSoldOut()) {
                // Visibility is set in both branches because a reused row may still show the
                // sold-out banner from an earlier item.
                aq2.id(R.id.ll_soldout).visible();
            } else {
                aq2.id(R.id.ll_soldout).gone();
            }

            aq2.id(R.id.tv_item_name).text(item.getName());
            aq2.id(R.id.tv_order_price).text("$" + item.getPrice());

            return convertView;
        }
    }
}
