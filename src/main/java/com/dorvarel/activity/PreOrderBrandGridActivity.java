/*
 * Shows a grid of brands that support ordering or preorder, each with a badge counting the user's
 * orders for that brand. On every resume the screen fetches the brands, then refreshes the profile
 * and groups its orders by brand into orderMap before giving the brands to the adapter. The
 * adapter's badge and the click handler both read that map. Tapping a brand opens its ordering
 * link in a browser when it has one; otherwise it opens the brand's first order or its store list.
 */
package com.dorvarel.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Link;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.Constants;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Order;
import com.dorvarel.data.Profile;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreOrderBrandGridActivity extends BaseActivity {

    private GridAdapter adapter;
    /**
     * Filled by matchOrders and read by getOrderCount and itemClicked, keyed by the Brand objects
     * shown in the grid.
     */
    private Map<Brand, List<Order>> orderMap;

    @Override
    protected int getLayout() {
        return R.layout.activity_pre_order_brand_grid;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.pre_order);
        adapter = new GridAdapter();
        orderMap = new HashMap<>();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so order counts are reloaded after returning from an order or
        // store screen.
        ajaxBrands();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        aq.id(R.id.brand_grid).adapter(adapter)
                .itemClicked(this, "itemClicked");
    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The brand comes from the tag that render sets on each cell, not from the position.
        Brand brand = (Brand)view.getTag();

        Map<String, Link> links = brand.getLinks();
        String orderingUrl = null;
        if(links != null) {
            Link linkOrdering = links.get("ordering");
            if(linkOrdering != null) {
                orderingUrl = linkOrdering.getUrl();
            }
        }

        // A brand with no links map, no "ordering" entry or an empty URL follows this branch.
        if(TextUtils.isEmpty(orderingUrl)) {
            // without an ordering link, open the user's existing order for this brand, else the store list
            List<Order> orders = orderMap.get(brand);
            if(orders == null || orders.isEmpty()) {
                StoreListActivity.start(this, brand, Feature.preOrder, true);
            } else {
                // The first order is taken in the order the profile returned them.
                Order order = orders.get(0);
                OrderDetailActivity.start(this, order);
            }
        } else {
            IntentUtility.openBrowser(this, orderingUrl);    // open order link through external browser
        }
    }

    private class GridAdapter extends PageAdapter<Brand> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new cell is inflated only when no recycled view is supplied; recycled cells
                // are reused and rebound below.
                convertView = aq.inflate(convertView, R.layout.item_pre_order_brand, parent);
            }

            Brand brand = getItem(position);
            aq2.recycle(convertView).tag(brand);
            String url = brand.getImage("logo", 300);
            aq2.id(R.id.image_logo).image(url);

            int count = getOrderCount(brand);
            if (count > 0) {
                // A count of 0 hides the badge, so only brands with matched orders show a number.
                aq2.id(R.id.text_badge).visible().text(String.valueOf(count));
            } else {
                aq2.id(R.id.text_badge).gone();
            }

            return convertView;
        }
    }

    private void ajaxBrands() {
        String url = SECURE + "/api/v1/mx1/brand.json";

        Map<String, Object> params = new HashMap<>();
        params.put("groupId", Constants.MX_GROUP_ID);
        // The search query limits results to brands with the ordering or preorder feature within
        // the configured group.
        params.put("q", "feature:ordering OR feature:preorder");

        url = URLRecords.addUrlLocale(url);
        aq.progress(getProgressDialog()).get(url, params, JSONObject.class, this, "ajaxBrandsCb");
    }

    public void ajaxBrandsCb(String url, JSONObject json, AjaxStatus status) {
        if(json != null) {
            JSONArray jsonArray = json.optJSONArray("data");
            if(jsonArray != null) {
                final List<Brand> brands = Data.transform(Brand.class, jsonArray);

                // The dialog is shown again so progress stays visible while the profile refresh, a
                // second request, runs.
                final ProgressDialog progressDialog = this.getProgressDialog();
                progressDialog.show();

                ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
                    @Override
                    public void profileCallback(Profile profile, AjaxStatus status) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (profile != null) {
                            List<Order> orders = profile.getOrders();
                            matchOrders(brands, orders);
                            // The adapter receives the brands only after orders are matched, so
                            // the first render already has badge counts. If the profile fails, the
                            // new brand list is not shown.
                            adapter.set(brands);
                        } else {
                            AlertUtil.showAlertError(PreOrderBrandGridActivity.this, status);
                        }
                    }
                });

            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void matchOrders(List<Brand> brands, List<Order> orders) {
        // With either list null, nothing is added and every badge count stays as it was.
        if(brands == null || orders == null) {
            return;
        }
        // Indexes the brands by id, then files each order under its brand. For brands 1 and 2 and
        // orders with brand ids 1, 1 and 3, brand 1 gets two orders and the order for 3 is
        // dropped.
        Map<Object, Brand> brandMap = new HashMap<>();
        for(Brand brand : brands) {
            brandMap.put(brand.getId(), brand);
        }

        for(Order order : orders) {
            Brand brand = brandMap.get(order.getBrandId());
            if(brand != null) {
                List<Order> subOrders = orderMap.get(brand);
                if(subOrders == null) {
                    subOrders = new ArrayList<>();
                    orderMap.put(brand, subOrders);
                }
                subOrders.add(order);
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PreOrderBrandGridActivity.class);

        context.startActivity(intent);
    }

    /**
     * Returns 0 for a null brand, an empty map or a brand with no matched orders.
     */
    private int getOrderCount(Brand brand) {
        int count = 0;

        if(brand != null && orderMap != null && !orderMap.isEmpty()) {
            List<Order> orders = orderMap.get(brand);
            if(orders != null) {
                count = orders.size();
            }
        }

        return count;
    }
}
