/*
 * Shows one cake pre-order, fetched by the order id passed in the intent. It has two modes: order
 * detail, which shows the status and a store header, and a just-placed confirmation, which shows
 * the pickup hint and a continue button. init reads the extras and sets up the toolbar, then
 * initView starts the order request and wires the list. ajaxCakeOrderCb fills the summary through
 * updateTableUI and gives the order items to the adapter. In detail mode a second request loads
 * the pickup store into a header fragment. Back navigation works only when the caller allowed it.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.ui.DataRecyclerViewAdapter;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.StringUtil;

import com.dorvarel.android.R;

import org.json.JSONObject;

public class CakeConfirmationActivity extends BaseActivity {

    /**
     * Intent extra keys read in init; start always writes all three.
     */
    public static final String INTENT_ALLOW_BACK = "intent.allow.back";
    public static final String INTENT_ORDER_DETAIL = "intent.order.detail";
    public static final String INTENT_ORDER_ID = "intent.order.id";

    /**
     * Defaults to confirmation mode with back navigation blocked.
     */
    public static void start(Context context, String orderId) {
        start(context, orderId, false, false);
    }

    public static void start(Context context, String orderId, boolean isOrderDetail, boolean isShowBackButton) {
        Intent i = new Intent(context, CakeConfirmationActivity.class);
        i.putExtra(CakeConfirmationActivity.INTENT_ORDER_ID, orderId);
        i.putExtra(CakeConfirmationActivity.INTENT_ORDER_DETAIL, isOrderDetail);
        i.putExtra(CakeConfirmationActivity.INTENT_ALLOW_BACK, isShowBackButton);
        context.startActivity(i);
    }

    /**
     * These initial values are overwritten in init from the intent extras.
     */
    private boolean orderDetail = true;
    private boolean allowBack = false;

    private CakeConfirmationAdapter adapter;

    @Override
    protected void init(Bundle savedInstanceState) {
        allowBack = getBoolean(INTENT_ALLOW_BACK, false);
        orderDetail = getBoolean(INTENT_ORDER_DETAIL, true);
        initAppBar(R.id.toolbar, orderDetail ? getString(R.string.cakepreoder_confirmationTitle) : getString(R.string.cakepreoder_orderData), allowBack);

        // Created before initView, because initView attaches it to the RecyclerView.
        adapter = new CakeConfirmationAdapter();
        initView();
    }

    private void ajaxCakeOrder(String orderId) {
        // The order id becomes part of the path, and the request is authenticated. The callback is
        // found by its name, so ajaxCakeOrderCb must keep that signature.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/cake/order/" + orderId + ".json");
        aq.progress(getProgressDialog()).auth(ah).get(url, null, JSONObject.class, this, "ajaxCakeOrderCb");
    }

    /**
     * A null JSON reply shows an error alert. A missing data object, or a failed transform, leaves
     * the screen empty and shows no alert.
     */
    public void ajaxCakeOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONObject dataObject = json.optJSONObject("data");
            if (dataObject != null) {
                Order order = Data.transform(Order.class, dataObject);
                if (order != null) {
                    updateTableUI(order);
                    adapter.setData(order.getOrderItems());
                }
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * Both the system back button and the toolbar home button go through here, so neither leaves
     * the screen unless allowBack is set.
     */
    @Override
    public void onBackPressed() {
        if (allowBack) {
            super.onBackPressed();
        }
    }

    private void initView() {
        // The request runs asynchronously, so wiring the views after it is fine; the callback
        // lands after init returns.
        ajaxCakeOrder(getString(INTENT_ORDER_ID, null));

        aq.id(R.id.btn_continue_ordering).clicked(this, "continueOrderingClicked");

        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.recycler_view).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        int dp10 = AQUtility.dip2pixel(this, 10);
        recyclerView.addItemDecoration(new DataRecyclerViewAdapter.VerticalSpaceItemDecoration(dp10));
        recyclerView.setAdapter(adapter);
    }

    public void continueOrderingClicked(View view) {
        // The two screens are started in this order, so the cake selection opens on top of the
        // pre-orders page.
        NavDrawerActivity.start(this, NavDrawerActivity.Page.MY_PRE_ORDERS);
        CakeSelectionActivity.start(this);
    }

    /**
     * Fills the order summary. Detail mode shows the mapped status and the shop info and loads the
     * pickup store. Confirmation mode shows a fixed finished text and the location line and offers
     * the continue button.
     */
    private void updateTableUI(Order order) {
        String status = "";

        if (orderDetail) {
            // Only these four status strings map to a label; any other status leaves the status
            // text empty.
            if ("paid".equals(order.getStatus())) {
                status = getString(R.string.cake_order_status_paid);
            } else if ("pending".equals(order.getStatus())) {
                status = getString(R.string.cake_order_status_pending);
            } else if ("cancelled".equals(order.getStatus())) {
                status = getString(R.string.cake_order_status_cancelled);
            } else if ("failed".equals(order.getStatus())) {
                status = getString(R.string.cake_order_status_failed);
            }

            aq.id(R.id.tv_cakeorder_status).text(status);
            aq.id(R.id.frame_shop_info).visible();
            aq.id(R.id.container_store_info).visible();
            aq.id(R.id.tv_cake_pickup_store).text(order.getLocation().getHint());
            aq.id(R.id.tv_cake_pickup_hint).gone();
            aq.id(R.id.btn_continue_ordering).gone();

            // Only detail mode fetches the pickup store for the header.
            ajaxStore(order.getPickupId());
        } else {
            aq.id(R.id.tv_cakeorder_status).text(getResources().getString(R.string.cakepreoder_orderFinished));
            aq.id(R.id.frame_shop_info).gone();
            aq.id(R.id.container_store_info).gone();
            aq.id(R.id.tv_cake_pickup_store).text(order.getLocation().getHint());
            aq.id(R.id.tv_cake_pickup_hint).text(order.getLocation().getLine());
            aq.id(R.id.btn_continue_ordering).visible();

        }
        aq.id(R.id.tv_t_and_c).clicked(this, "tncClicked");

        aq.id(R.id.text_cakeorder_number).text(order.getQrcode());
        long pickupTime = order.getPickup();
        String pickupTimeFrom = StringUtil.getHourFormat(pickupTime);
        pickupTimeFrom = pickupTimeFrom.toLowerCase();
        // pickup window is one hour long
        String pickupTimeTo = StringUtil.getHourFormat(pickupTime + 60L * 60L * 1000L);
        pickupTimeTo = pickupTimeTo.toLowerCase();
        aq.id(R.id.tv_cake_pickup_period).text(pickupTimeFrom + " - " + pickupTimeTo);
        aq.id(R.id.tv_cake_pickup_date).text(StringUtil.getDayTimeFormat(order.getPickup()));

        int qrcodeWidth = AQUtility.dip2pixel(this, 126);
        // The QR code is 126 dp wide but capped at 500 px. At density 3 that is 378 px, while at
        // density 4.5 it would be 567 px and is cut to 500.
        qrcodeWidth = Math.min(qrcodeWidth, 500);
        String qrUrl = order.getQrcodeUrl();
        AQUtility.debug("qrUrl", qrUrl);
        aq.id(R.id.image_cake_qrcode).image(qrUrl, true, true, qrcodeWidth, 0);

        aq.id(R.id.text_totalprice).text(StringUtil.getPriceSpannableString(order.getTotal(), false));
    }

    public void tncClicked(View view) {
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.CAKE_TC);
        WebviewActivity.start(CakeConfirmationActivity.this, url, getString(R.string.terms_and_condition));
    }


    /**
     * Without a configured host nothing is requested and the header stays empty. Unlike the order
     * request, this one is sent without auth.
     */
    private void ajaxStore(long pickupId) {
        String elvoviaHost = StartupManager.getDefault().getElvoviaHost();
        if (TextUtils.isEmpty(elvoviaHost)) {
            return;
        }

        String url = URLRecords.addUrlLocale(elvoviaHost + "/api/v1/menu/store/" + pickupId + ".json");
        aq.progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxStoreCb");
    }

    public void ajaxStoreCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONObject dataJson = json.optJSONObject("data");
            if (dataJson != null) {
                Store store = Data.transform(Store.class, dataJson);
                Brand brand = store.getBrand();
                FragmentManager fm = getSupportFragmentManager();
                // The "header" tag lets a second reply refresh the existing fragment instead of
                // adding another one.
                Fragment fragment = fm.findFragmentByTag("header");
                if (fragment == null) {
                    fragment = StoreHeaderFragment.newInstance(brand, store, true, true);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_shop_info, fragment, "header").commit();
                } else if (fragment instanceof StoreHeaderFragment) {
                    ((StoreHeaderFragment) fragment).requestUpdate();
                }

            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_confirmation;
    }

    /**
     * Lists the order items as cake rows; every row is bound in drawView.
     */
    private class CakeConfirmationAdapter extends DataRecyclerViewAdapter<OrderItem> {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_cakeorder;
        }

        @Override
        protected void initView(View view, int position) {

        }

        @Override
        protected void drawView(View view, int position) {
            OrderItem orderItem = get(position);
            aq2.recycle(view);

            // Every item in every group writes to the same view ids, so the row ends up showing
            // the fields of the last item visited.
            for (ItemGroup itemGroup : orderItem.getItemGroups()) {
                for (Item item : itemGroup.getItems()) {
                    Image img = item.getImage("default");
                    String phUrl = img.getIcon(200);
                    aq2.id(R.id.image_cake).image(phUrl);
                    aq2.id(R.id.text_cell_cakename).text(item.getName());
                    aq2.id(R.id.text_cell_cakemodel).text(item.getBackendId());
                    // The price is floored to whole dollars: 268.9 is shown as "$268".
                    aq2.id(R.id.text_cakePrice).text("$" + String.valueOf((int) Math.floor(item.getPrice())));
                    aq2.id(R.id.text_quantityTitle).text(getString(R.string.cakepreoder_cakequantity) + "1");
                    aq2.id(R.id.text_cakeweight).text(getString(R.string.cake_radius_length) + item.getWeight() + getString(R.string.inch));
                    // The remark box is hidden when the remark is empty, so a reused row does not
                    // keep an earlier remark.
                    if (TextUtils.isEmpty(item.getRemark())) {
                        aq2.id(R.id.container_cake_remark).gone();
                    } else {
                        aq2.id(R.id.container_cake_remark).visible();
                        aq2.id(R.id.text_cake_remark).text(item.getRemark());
                    }
                }
            }
        }

    }
}
