/*
 * Shows a saved order: its items are grouped into main entries with sub-items in an
 * always-expanded list, along with a QR code, the expiry time and the grand total. After the
 * screen is built, the order's detail is fetched from the server, and the brand and store returned
 * fill a header fragment and are kept for editing. Edit copies the order into OrderManager and
 * opens checkout. Delete asks for confirmation, sends a DELETE request for the same order URL, and
 * closes the screen on success or when the order is not found.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.manager.OrderManager;
import com.dorvarel.order.OrderItemHelper;
import com.dorvarel.order.SubItem;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Show order detail.
 */
public class OrderDetailActivity extends BaseActivity {
    /**
     * Expandable adapter over helpers: each group is a helper's main SubItem and its children are
     * that helper's other SubItems.
     */
    private class OrderItemAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Only the group count allows for null helpers; the other methods assume the list is
            // set, which init does before the adapter is attached.
            return null == helpers ? 0 : helpers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return helpers.get(groupPosition).getOthers().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return helpers.get(groupPosition).getMain();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return helpers.get(groupPosition).getOthers().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = aq.inflate(convertView, R.layout.item_order_item, parent);
            }
            aq2.recycle(convertView);
            SubItem item = helpers.get(groupPosition).getMain();
            aq2.id(R.id.text_name).text(item.getDisplay());
            aq2.id(R.id.text_price).text("$" + item.getPrice());

            // Each group is expanded as it is drawn, so the list always shows every group open.
            if (parent instanceof ExpandableListView) {
                ((ExpandableListView) parent).expandGroup(groupPosition);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            if (null == convertView) {
                convertView = aq.inflate(convertView, R.layout.item_sub_item, parent);
            }
            aq2.recycle(convertView);
            SubItem item = helpers.get(groupPosition).getOthers().get(childPosition);

            aq2.id(R.id.text_name).text(item.getDisplay());
            aq2.id(R.id.text_price).text("$" + item.getPrice());
            List<String> tags = item.getTags();
            // Dine-in / take-away icon
            if (null != tags && tags.size() > 0) {
                // "dinein" takes precedence over "takeout" when both tags are present; any other
                // tags hide the icon.
                if (tags.contains("dinein")) {
                    aq2.id(R.id.image_item).visible().image(R.drawable.ic_dine_in);
                }
                else if (tags.contains("takeout")) {
                    aq2.id(R.id.image_item).visible().image(R.drawable.ic_take_away);
                }
                else {
                    aq2.id(R.id.image_item).gone();
                }
            }
            else {
                aq2.id(R.id.image_item).gone();
            }
            // The divider shows only under the last sub-item of each group, separating one order
            // item from the next.
            aq2.id(R.id.divider).visibility(isLastChild ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    private static final String INTENT_ORDER = "intent.order";
    private Order order;
    private OrderItemAdapter adapter;
    private List<OrderItemHelper> helpers;
    private Brand brand;
    private Store store;

    @Override
    protected int getLayout() {
        return R.layout.activity_order_detail;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        order = get(Order.class, INTENT_ORDER);
        if (null == order) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }
        initAppBar(R.id.toolbar, R.string.header_order_detail);

        adapter = new OrderItemAdapter();
        helpers = new ArrayList<>();
        // One helper is created per order item; an order with no item list shows an empty list.
        List<OrderItem> items = order.getOrderItems();
        if (null != items) {
            for (OrderItem item : items) {
                helpers.add(new OrderItemHelper(item));
            }
        }
        adapter.notifyDataSetChanged();
        setBrightness(0.5F);

        // The detail request is started before initView attaches the adapter; its callback only
        // adds the header.
        ajaxDetail(order.getId());
        initView();
    }

    private void ajaxDetail(String orderId) {

        // Without a configured host, no request is sent, so the header never appears, and brand
        // and store stay null.
        String host = StartupManager.getDefault().getElvoviaHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String url = URLRecords.addUrlLocale(host + "/api/v1/menu/order/" + orderId + ".json");
        // AQuery calls ajaxDetailCb by name when the request finishes, which is why it is marked
        // unused.
        aq.auth(ah).progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxDetailCb");
    }

    @SuppressWarnings("unused")
    public void ajaxDetailCb(String url, JSONObject json, AjaxStatus status) {
        if (null != json) {
            JSONObject data = json.optJSONObject("data");
            if (null != data) {
                JSONObject jb = data.optJSONObject("brand");
                JSONObject js = data.optJSONObject("store");
                brand = Data.transform(Brand.class, jb);
                store = Data.transform(Store.class, js);
                // The header is built only when both brand and store parse; a response with no
                // data leaves the screen unchanged without an error.
                if (brand != null && store != null) {
                    initStoreHeader();
                }
            }
        }
        else {
            // A null JSON result means the request failed, and the status is shown as an error.
            AlertUtil.showAlertError(this, status);
        }
    }

    private void initStoreHeader() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, StoreHeaderFragment.newInstance(brand, store, true, false)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // The QR target width is 170dp in pixels, capped at 500. For example, at a density of 3.0,
        // 170dp becomes 510 px, so 500 is used.
        int size = Math.min(AQUtility.dip2pixel(this, 170), 500);
        String url = order.getQrcodeUrl();
        aq.id(R.id.image_qr_code).image(url, true, true, size, 0);
        aq.id(R.id.btn_edit).clicked(this, "editClicked").getView().setActivated(true);
        aq.id(R.id.btn_delete).clicked(this, "deleteClicked");
        aq.id(R.id.list_order_items).adapter(adapter);

        // The same expiry is shown twice, once as a full date and time, and once as a time of day
        // inside the QR description text.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.US);
        aq.id(R.id.text_order_expire).text(sdf.format(order.getExpire()));

        sdf = new SimpleDateFormat("h:mm a", Locale.US);
        aq.id(R.id.text_expire_with_desc).text(getString(R.string.qr_desc, sdf.format(order.getExpire())));
        aq.id(R.id.text_total).text(getString(R.string.total) + " $" + order.getGrandTotal());
    }

    public void editClicked(View v) {
        // Loads a new Order, filled from the shown one, as OrderManager's current order with the
        // brand and store, then recalculates it before opening checkout. The brand and store are
        // null if the detail request has not succeeded.
        OrderManager om = OrderManager.getInstance();
        Order newOrder = new Order();
        newOrder.copy(order);
        om.setCurrentBrand(brand);
        om.setCurrentStore(store);
        om.setOrder(newOrder);
        newOrder.calculate();
        CheckoutActivity.start(this, true);
    }

    public void deleteClicked(View v) {
        ButtonProperties.OnClickListener l = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons, and only the positive button sends the delete
                // request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ajaxDelete();
                }
                return true;
            }
        };
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(R.string.q_remove_order).setPositiveButton(R.string.ok, l)
                .setNegativeButton(R.string.cancel, l);
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    private void ajaxDelete() {
        String host = StartupManager.getDefault().getElvoviaHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // Uses the same order URL as the detail request, but with the HTTP DELETE method.
        String url = URLRecords.addUrlLocale(host + "/api/v1/menu/order/" + order.getId() + ".json");
        aq.progress(getProgressDialog()).auth(ah).delete(url, JSONObject.class, this, "ajaxDeleteCb");
    }

    @SuppressWarnings("unused")
    public void ajaxDeleteCb(String url, JSONObject json, AjaxStatus status) {
        // Any JSON response counts as success. A 404 also closes the screen, since the order is
        // already gone. Other failures leave the screen open with a connection message.
        if (null != json) {
            finish();
        }
        else {
            if (status.getCode() == 404) {
                showToast(R.string.order_not_found);
                finish();
            }
            else {
                showToast(R.string.prompt_no_internet_connection);
            }
        }
    }

    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(INTENT_ORDER, order);
        context.startActivity(intent);
    }

}
