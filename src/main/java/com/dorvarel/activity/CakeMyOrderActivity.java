/*
 * Shows the user's cake orders as a list of cards, and each card holds its own nested list of
 * cakes. initView builds the outer adapter, requests the order list and then attaches the adapter.
 * The response callback replaces the shared orders list and refreshes the cards. OrderAdapter
 * binds one order per card and passes that order to a CakeAdapter kept on the card's inner
 * RecyclerView, which shows one row per order item. Tapping a card or a cake row opens
 * CakeConfirmationActivity for that order's id.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.Location;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CakeMyOrderActivity extends BaseActivity {

    /**
     * Null until the first successful response, and both adapters report zero rows until then. The
     * callback replaces the whole list and never edits it in place.
     */
    private List<Order> orders;

    private OrderAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CakeMyOrderActivity.class));
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.cakepreoder_confirmationTitle));

        initView();
    }

    private void ajaxMyOrder() {
        String link = URLRecords.addUrlLocale(SECURE + "/api/v1/cake/order.json");
        // The response goes to ajaxMyOrderCb, which is named here as a string, so that method must
        // stay public and keep its name and parameter list.
        aq.progress(getProgressDialog()).auth(ah).get(link, null, JSONObject.class, this, "ajaxMyOrderCb");
    }

    /**
     * A null json counts as a failure and shows an error alert. A response without a data array is
     * ignored and leaves the current list on screen.
     */
    public void ajaxMyOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray jsonArray = json.optJSONArray("data");
            if (jsonArray != null) {
                // Each element of the data array becomes one Order, and the notify call redraws
                // every card from the new list.
                orders = Data.transform(Order.class, jsonArray);
                adapter.notifyDataSetChanged();
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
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
        // The adapter is created before the request is sent, so it already exists whenever the
        // callback calls notifyDataSetChanged.
        adapter = new OrderAdapter();
        NestedScrollView scrollView = (NestedScrollView) aq.id(R.id.scrollView).getView();
        // Nested scrolling on the scroll view is switched off only on Lollipop or later; older
        // versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            scrollView.setNestedScrollingEnabled(false);
        }
        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.recycler_order).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ajaxMyOrder();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_my_order;
    }

    /**
     * Holds one cake row. A tap reads the Order that CakeAdapter.onBindViewHolder stored as the
     * row's tag, so every row of one card opens the same order.
     */
    private class CakeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView cakeImage;
        public TextView cakeModel, cakeName;
        public View horizontalLine;

        public CakeViewHolder(View view) {
            super(view);
            cakeImage = view.findViewById(R.id.image_cake);
            cakeName = view.findViewById(R.id.text_cell_cakename);
            cakeModel = view.findViewById(R.id.text_cell_cakemodel);
            horizontalLine = view.findViewById(R.id.cake_horizontal_line);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Order order = (Order) view.getTag();
            CakeConfirmationActivity.start(itemView.getContext(), order.getId(), true, true);
        }
    }

    /**
     * Holds one order card. Each card gets its own LinearLayoutManager with auto-measure on, so
     * the inner cake list sizes itself to its rows inside the outer list.
     */
    private class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView cakeorderNo, tvData, tvMonth, tvWeek, tvTime, tvShop, title;
        public RecyclerView cakeRecyclerView;

        public OrderViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            cakeorderNo = view.findViewById(R.id.text_cakeorder_number);
            tvData = view.findViewById(R.id.tv_date);
            tvMonth = view.findViewById(R.id.tv_month);
            tvWeek = view.findViewById(R.id.tv_week);
            tvTime = view.findViewById(R.id.tv_time);
            tvShop = view.findViewById(R.id.tv_shop);
            cakeRecyclerView = view.findViewById(R.id.recycler_cake);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(view.getContext());
            layoutManager.setAutoMeasureEnabled(true);
            cakeRecyclerView.setLayoutManager(layoutManager);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the card has no current adapter position, for example while it is
            // being removed, so the tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position indexes orders directly because OrderAdapter makes exactly one card per
            // order.
            String orderiId = orders.get(position).getId();
            CakeConfirmationActivity.start(itemView.getContext(), orderiId, true, true);
        }
    }

    /**
     * Shows the order items of a single order, one row each, so the row count follows that order's
     * item list.
     */
    private class CakeAdapter extends RecyclerView.Adapter<CakeViewHolder> {

        private Order order;

        /**
         * Replaces the order and redraws all rows. This runs on every bind of a card, so a
         * recycled card switches to the cakes of its new order.
         */
        private void setItemData(Order order) {
            this.order = order;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CakeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cake, null);
            view.setClickable(false);
            return new CakeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CakeViewHolder holder, int position) {
            // Turns the row index into a 1-based row number. With three order items, indexes 0, 1
            // and 2 become 1, 2 and 3, the item read is position - 1, and only row 3 matches the
            // size.
            position++;
            if (order==null) {
                return;
            }
            holder.itemView.setTag(order);
            List<OrderItem> orderItems = order.getOrderItems();
            if (orderItems==null) {
                return;
            }

            // A row shows only the first item of the first group in its order item.
            ItemGroup group = orderItems.get(position-1).getItemGroups().get(0);
            Item cake = group.getItems().get(0);
            String cakeUrl = cake.getImage("default").getIcon(200);
            aq2.id(holder.cakeImage).image(cakeUrl);
            aq2.id(holder.cakeName).text(cake.getName());
            aq2.id(holder.cakeModel).text(cake.getBackendId());
            // The divider is hidden under the last cake only
            if (orderItems.size() == position){
                aq2.id(holder.horizontalLine).gone();
            } else {
                aq2.id(holder.horizontalLine).visible();
            }
        }

        @Override
        public int getItemCount() {
            if (order==null) {
                return 0;
            }
            return order.getOrderItems()==null?0:order.getOrderItems().size();
        }
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderViewHolder> {

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order , parent, false);
            return new OrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            if (orders==null) {
                return;
            }
            // A CakeAdapter is created once per card and kept on the inner RecyclerView. Later
            // binds of a recycled card reuse it and only swap in the new order.
            CakeAdapter adapter = (CakeAdapter) holder.cakeRecyclerView.getAdapter();
            if (holder.cakeRecyclerView.getAdapter()==null) {
                adapter = new CakeAdapter();
                holder.cakeRecyclerView.setAdapter(adapter);
            }

            Order order = orders.get(position);
            AQUtility.debug("order", order);

            Location location = order.getLocation();
            AQUtility.debug("location", location);

            adapter.setItemData(order);

            // The pickup value is a millisecond timestamp, which StringUtil splits into day, month
            // and weekday strings.
            String day = StringUtil.getDayFormat(order.getPickup());
            String month = StringUtil.getMonthFormat(order.getPickup());
            String week = StringUtil.getWeekFormat(order.getPickup());

            aq2.id(holder.cakeorderNo).text(order.getQrcode());  //cake order no
            aq2.id(holder.tvData).text(day);
            aq2.id(holder.tvMonth).text(getString(R.string.cake_order_month, month));
            aq2.id(holder.tvWeek).text(week);
            long begin = order.getPickup();
            // One hour is 1000 * 60 * 60 = 3,600,000 ms, so the window shown runs from the pickup
            // time to one hour later. The long literal keeps the sum in long arithmetic.
            long endTime = begin + (1000L *60* 60); //放1个小时
            // Both ends are formatted the same way, lowercased and joined with " - ".
            String tim = StringUtil.getHourFormat(begin).toLowerCase()+" - "+StringUtil.getHourFormat(endTime).toLowerCase();
            aq2.id(holder.tvTime).text(tim);
            // The shop line shows the hint of the order's location.
            aq2.id(holder.tvShop).text(location.getHint());

        }

        @Override
        public int getItemCount() {
            return orders==null?0:orders.size();
        }
    }
}
