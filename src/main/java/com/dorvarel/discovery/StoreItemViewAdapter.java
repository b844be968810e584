/*
 * Binds store items to cards in a RecyclerView. Each card shows the brand logo, store name,
 * region, distance, style tags and bookmark state, plus action buttons filtered by the current
 * Feature. Button clicks are routed by method name to the public handlers below. These read the
 * StoreItem or store id that binding put in the button's tag, then open the queue, booking or
 * ordering screens, or toggle a favourite. Pre-order first asks the server for an existing order,
 * then opens either that order or a fresh menu. One shared AGQuery serves view creation, binding
 * and tag rendering, and is re-pointed at each row's view before use.
 */
package com.dorvarel.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.BookingActivity;
import com.dorvarel.activity.OrderDetailActivity;
import com.dorvarel.activity.OrderMenuActivity;
import com.dorvarel.activity.QueueActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Meta;
import com.dorvarel.data.Order;
import com.dorvarel.data.Store;
import com.dorvarel.data.Tag;
import com.dorvarel.filter.Feature;
import com.dorvarel.manager.FavoriteManager;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreItemViewAdapter extends RecyclerView.Adapter<StoreItemViewAdapter.StoreItemViewHolder> {

    /**
     * May be null until set is called; getItemCount and getItem treat null as an empty list.
     */
    private List<StoreItem> storeItems;

    private AGQuery aq;
    private BaseActivity act;
    private AccountHandle ah;
    private String secure;
    private Feature feature;
    /**
     * Store of the last pre-order click, kept until the async order check returns. A second click
     * before the response overwrites it.
     */
    private Store selectedStore;

    public StoreItemViewAdapter(BaseActivity act, AccountHandle ah, String secure, AGQuery aq, Feature feature) {
        super();

        this.act = act;
        this.ah = ah;
        this.aq = aq;
        this.secure = secure;
        this.feature = feature;
    }

    /**
     * Replaces the whole list and redraws every row; no per-item change notifications are sent.
     */
    public void set(List<StoreItem> storeItems) {
        this.storeItems = storeItems;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no list is set or the position is past the end.
     */
    public StoreItem getItem(int position) {
        if (storeItems != null && storeItems.size() > position) {
            return storeItems.get(position);
        }

        return null;
    }

    public List<StoreItem> getAll() {
        return storeItems;
    }

    /**
     * Changing the filter rebinds all rows, because button and detail visibility in
     * onBindViewHolder depend on it.
     */
    public void setFeature(Feature feature) {
        this.feature = feature;
        notifyDataSetChanged();
    }

    @Override
    public StoreItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_brand_with_nearby_store, parent, false);

        StoreItemViewHolder viewHolder = new StoreItemViewHolder(view);

        // Points the shared AGQuery at the new row, so the id lookups below find this row's
        // buttons.
        aq.recycle(view);

        // The handler is found by name, so each named method must stay public, take a View, and
        // keep that exact name.
        aq.id(R.id.btn_pre_order).clicked(this, "preOrderClicked");

        aq.id(R.id.btn_queuing).clicked(this, "queuingClicked");
        aq.id(R.id.btn_reservation).clicked(this, "reservationClicked");
        aq.id(R.id.btn_bookmark).clicked(this, "bookmarkClicked");

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StoreItemViewHolder viewHolder, int position) {
        View view = viewHolder.view;

        // The shared aq is re-pointed here, before addTags runs, because addTags looks up the tag
        // container through aq and must find this row's container.
        AGQuery aq2 = aq.recycle(view);

        StoreItem storeItem = storeItems.get(position);

        Store store = storeItem.getStore();
        Brand brand = storeItem.getBrand();
        int distance = storeItem.getDistance();

        List<String> styles = brand.getStyles();
        addTags(StartupManager.getDefault().getTags(styles));


        String fileKey = "logo";
        Image image = brand.getImage(fileKey);
        String url = null;
        if (image != null) {
            url = image.getIcon(200);
        }

        if (url != null) {
            aq2.id(R.id.image_brand).image(url);
        } else {
            // Resource 0 is passed when no logo is available, so a recycled row does not keep the
            // previous brand's image.
            aq2.id(R.id.image_brand).image(0);
        }

        aq2.id(R.id.text_brand_name).text(store.getName());

        int count = brand.getStores() != null ? brand.getStores().size() : 0;

        aq2.id(R.id.text_address).text(store.getLocation() != null ? store.getLocation().getRegion() : "");

        // Integer division: 2500 shows "2" plus the km suffix, while exactly 1000 stays in metres
        // as "1000" plus the m suffix.
        if (distance > 1000) {
            aq2.id(R.id.text_distance).text(distance / 1000 + aq2.getContext().getString(R.string.km));
        } else {
            aq2.id(R.id.text_distance).text(distance + aq2.getContext().getString(R.string.m));
        }

        boolean isLiked = FavoriteManager.getInstance().containsStore(store.getId());
        // The tag holds the store id, which bookmarkClicked casts back to Long. The icon is chosen
        // from the local favourite list, not fetched.
        aq2.id(R.id.btn_bookmark).tag(store.getId()).image(isLiked ? R.drawable.ic_liked : R.drawable.ic_like);

        //PreOrder
        if ((feature == Feature.none || feature == Feature.preOrder) && store.hasFeature("preorder")) {
            aq2.id(R.id.btn_pre_order).tag(storeItem).visible();
        } else {
            aq2.id(R.id.btn_pre_order).gone();
        }

        //Queue
        if ((feature == Feature.none || feature == Feature.queuing) && store.hasFeature("queuing")) {
            aq2.id(R.id.btn_queuing).tag(storeItem).visible();
        }
        else {
            aq2.id(R.id.btn_queuing).gone();
        }

        // Only the reservation filter shows queue info. With no meta, both containers are hidden;
        // a count above zero shows the count; zero or less shows the queue detail instead.
        if (feature == Feature.reservation) {
            Integer waitingCount = getQueueWaitingCount(store);
            if (waitingCount == null) {
                aq2.id(R.id.container_wait_count).gone();
                aq2.id(R.id.container_queue_detail).gone();
            }
            else if (waitingCount > 0) {
                aq2.id(R.id.container_wait_count).visible();
                aq2.id(R.id.text_wait_count).text(String.valueOf(waitingCount));
                aq2.id(R.id.container_queue_detail).gone();
            }
            else {
                aq2.id(R.id.container_wait_count).gone();
                aq2.id(R.id.container_queue_detail).visible();
            }
        }
        else {
            aq2.id(R.id.container_queue_detail).gone();
            aq2.id(R.id.container_wait_count).gone();
        }

        if ((feature == Feature.none || feature == Feature.reservation) && store.hasFeature("booking")) {
            aq2.id(R.id.btn_reservation).tag(storeItem).visible();
        }
        else {
            aq2.id(R.id.btn_reservation).gone();
        }

        if (feature == Feature.reservation) {
            aq2.id(R.id.container_reservation_detail).visible();

            String openHours = "";
            Location location = store.getLocation();
            if (location != null) {
                openHours = location.getHours();
            }

            // TextUtils.isEmpty covers both a null and an empty hours string, and either one shows
            // the "--" placeholder.
            boolean hasHour = !TextUtils.isEmpty(openHours);
            if (hasHour) {
                aq2.id(R.id.text_open_hour).text(openHours);
            }
            else {
                aq2.id(R.id.text_open_hour).text("--");
            }

            // The price is printed as "$" followed by whatever getPrice2 returns; no formatting is
            // applied.
            aq2.id(R.id.text_approx_price).text("$" + brand.getPrice2());
        }
        else {
            aq2.id(R.id.container_reservation_detail).gone();
        }
    }


    /**
     * Rebuilds the style tag chips in the row that aq currently points at, one inflated view per
     * tag, in list order.
     */
    private void addTags(List<Tag> tags) {
        LinearLayout container = (LinearLayout) aq.id(R.id.tags).getView();
        // Clearing first stops a recycled row from piling up tags from earlier bindings. With null
        // or no tags, the row ends up with none.
        container.removeAllViews();

        if (tags != null && tags.size() > 0) {
            int count = tags.size();

            int margin = AQUtility.dip2pixel(act, 4.0f);
            for (int i = 0; i < count; i++) {
                Tag tag = tags.get(i);

                View tagView = aq.inflate(null, R.layout.item_style_tag, null);

                TextView tagTextView = (TextView) tagView.findViewById(R.id.text_tag);

                tagTextView.setText(tag.getName());

                container.addView(tagView);

                // Only tags after the first get a 4dp left margin, so the first one lines up with
                // the row edge. The params are read after addView, once the view is attached.
                if (i > 0) {
                    LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams)tagView.getLayoutParams();
                    margins.setMargins(margin, 0, 0, 0);
                    tagView.setLayoutParams(margins);
                }

            }
        }
    }



    /**
     * The button's tag is the StoreItem set during binding. Nothing is sent when that item has no
     * store.
     */
    public void preOrderClicked(View view) {
        StoreItem item = (StoreItem)view.getTag();

        selectedStore = item.getStore();
        if (selectedStore != null) {
            ajaxExistOrder();
        }
    }

    /**
     * Returns without a request or any alert when no host is configured.
     */
    private void ajaxExistOrder() {
        String host = StartupManager.getDefault().getElvoviaHost();
        if (TextUtils.isEmpty(host)){
            return;
        }

        String url =  host + "/api/v1/menu/order.json";

        url = URLRecords.addUrlLocale(url);

        Map<String, Object> params = new HashMap<>();
        params.put("groupId", 10000);

        // Shows the activity's progress dialog during the authenticated GET, then calls
        // ajaxExistOrderCb by name with the parsed JSON.
        aq.progress(act.getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this, "ajaxExistOrderCb");
    }

    /**
     * A null body means the request failed, so the AjaxStatus is shown as an error. Otherwise the
     * "data" array decides: no orders opens the menu for selectedStore, while any orders open the
     * first one's detail.
     */
    public void ajaxExistOrderCb(String url, JSONObject json, AjaxStatus status){
        if (json != null){
            //Check if order exists
            JSONArray ordersJson = json.optJSONArray("data");
            List<Order> orders = Data.transform(Order.class, ordersJson);

            if (orders == null || orders.isEmpty()){
                OrderMenuActivity.start(act, null, selectedStore);
            }
            else {
                OrderDetailActivity.start(act, orders.get(0));
            }

        }
        else {
            AlertUtil.showAlertError( act, status );
        }
    }


    /**
     * Opens the queue screen for the brand and store carried in the button's StoreItem tag.
     */
    public void queuingClicked(View view) {
        StoreItem item = (StoreItem)view.getTag();

        Brand brand = item.getBrand();
        Store store = item.getStore();

        QueueActivity.start(act, brand, store);

    }


    /**
     * Opens the booking screen for the brand and store carried in the button's StoreItem tag.
     */
    public void reservationClicked(View view) {
        StoreItem item = (StoreItem)view.getTag();

        Brand brand = item.getBrand();
        Store store = item.getStore();

        BookingActivity.start(act, brand, store);

    }


    /**
     * Toggles the store in favourites: it removes the store if present, else adds it. The progress
     * dialog is shown before the call and dismissed in every callback path.
     */
    public void bookmarkClicked(View view) {
        Long storeId = (Long)view.getTag();

        final ProgressDialog progress = act.getProgressDialog();

        FavoriteManager favoriteManager = FavoriteManager.getInstance();
        FavoriteManager.ToggleBookmarkCallback callback = new FavoriteManager.ToggleBookmarkCallback() {

            @Override
            public void onBusy() {
                progress.dismiss();
            }

            @Override
            public void onFinish(boolean success, AjaxStatus status) {
                if (success) {
                    progress.dismiss();

                    // A full rebind redraws every bookmark icon from FavoriteManager, which now
                    // reflects the toggle.
                    StoreItemViewAdapter.this.notifyDataSetChanged();

                } else {
                    progress.dismiss();

                    AlertUtil.showAlertError(act, status);
                }
            }
        };

        boolean exists = favoriteManager.containsStore(storeId);
        if (exists) {
            progress.show();

            favoriteManager.removeStore(act, ah, storeId, callback);
        }
        else {
            progress.show();

            favoriteManager.addStore(act, ah, storeId, callback);
        }


    }

    @Override
    public int getItemCount() {
        return (storeItems == null) ? 0 : storeItems.size();
    }


    /**
     * Returns null when the store has no meta, which the caller treats as "hide queue info".
     * Otherwise the ticket count is narrowed to int.
     */
    private static Integer getQueueWaitingCount(Store store) {
        Meta meta = store.getMeta();
        if (meta == null) {
            return null;
        }

        int tickets = (int)meta.getQueueTickets();

        return tickets;
    }

    /**
     * Adds a fixed 10dp gap below every card except the last one, so the list ends flush.
     */
    public static class StoreItemDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpaceHeight;

        public StoreItemDecoration(Context context) {
            verticalSpaceHeight = AQUtility.dip2pixel(context, 10);
        }

        @Override
        public void getItemOffsets(Rect outRect,View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            if (position != parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = verticalSpaceHeight;
            }

        }
    }

    /**
     * Holds only the row's root view; all child lookups go through AGQuery on that view.
     */
    public class StoreItemViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public StoreItemViewHolder(View view) {
            super(view);

            this.view = view;
        }
    }
}
