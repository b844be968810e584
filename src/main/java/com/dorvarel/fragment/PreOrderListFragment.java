/*
 * Lists the current profile's orders on a screen whose toolbar has an up button. Each row shows
 * its item names joined by commas and its grand total, and tapping a row opens that order's
 * detail. Orders are read once from the cached profile in init and are not fetched. Each adapter
 * notification toggles between the header and a search prompt depending on whether any orders
 * exist. The search button opens store discovery for pre-order and closes this screen.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OrderDetailActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.data.Item;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StringUtil;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class PreOrderListFragment extends BaseFragment {

    private OrderAdapter adapter;

    public static PreOrderListFragment newInstance() {
        return new PreOrderListFragment();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // The adapter is created before loadOrders fills it and before initView binds it to the
        // list.
        adapter = new OrderAdapter();
        loadOrders();
        setHasOptionsMenu(true);

        // Unqualified R here is the imported io.branch.referral.R; every other resource is named
        // through R.
        final Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        toolbar.setTitle(getString(R.string.pre_order));
        act.setSupportActionBar(toolbar);
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is the toolbar's up button, enabled in init, and it acts as back.
            case android.R.id.home:
                act.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initView() {

        aq.id(R.id.list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Order order = adapter.getItem(i);
                OrderDetailActivity.start(act, order);
            }
        }).getListView();
        aq.id(R.id.ll_search).getView();
        aq.id(R.id.btn_search).clicked(this,"searchClicked");
    }

    public void searchClicked(View searchBtn){
        StoreDiscoverActivity.start(act, Feature.preOrder);
        // Finishing here means that leaving discovery does not return to this list.
        act.finish();
    }

    private void loadOrders() {
        // Requires a loaded default profile, since a null profile throws here, and uses its order
        // list without refreshing it.
        List<Order> list = ProfileManager.getDefault().getProfile().getOrders();
        adapter.set(list);
    }

    /**
     * With at least one order the header shows and the search prompt hides; an empty list does the
     * reverse.
     */
    public void emptyView(){
        if (adapter.getCount()>0){
            aq.id(R.id.ll_header).visible();
            aq.id(R.id.ll_search).gone();
        }else  {
            aq.id(R.id.ll_header).gone();
            aq.id(R.id.ll_search).visible();
        }
    }


    @Override
    protected int getContainerView() {
        return R.layout.fragment_pre_order_list;
    }

    private class OrderAdapter extends PageAdapter<Order> {
        @Override
        protected View render(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = aq.inflate(view, R.layout.list_item_my_pre_order, parent);
            }
            Order order = getItem(position);
            AGQuery aq2 = PreOrderListFragment.this.aq2.recycle(view);
            // Row text flattens every OrderItem's items and joins their names with commas; for
            // example, items named A and B give "A,B". Both getOrderItems and getItems must return
            // non-null lists.
            List<OrderItem> orderItems = order.getOrderItems();
            List<String> cakeIDs = new ArrayList<>();
            for (OrderItem orderItem : orderItems) {
                List<Item> items = orderItem.getItems();
                for (Item item : items) {
                    String id = item.getName();
                    cakeIDs.add(id);
                }
            }
            String ids = StringUtil.join(cakeIDs, ",");
            aq2.id(R.id.tv_order_restaurant).text(ids);
            // The grand total is shown prefixed with a dollar sign.
            aq2.id(R.id.tv_order_amount).text("$" + order.getGrandTotal());

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // toggle header and search views for the current item count
            emptyView();
        }
    }

}
