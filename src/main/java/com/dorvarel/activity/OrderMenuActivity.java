/*
 * Shows a store's menu so the user can build an order. init reads the store id (finishing if it is
 * missing), creates or restores the order on the shared OrderManager singleton, then requests the
 * menu from the host given by StartupManager. The callback turns the JSON into a Store, keeps only
 * published categories whose main item is available, and then either shows the category grid or
 * passes the categories to a one-shot listener given to ajaxMenu. The toolbar badge shows the
 * order quantity and is redrawn through invalidateOptionsMenu on init and resume. Tapping it opens
 * checkout or warns that the order is empty.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Category;
import com.dorvarel.data.Order;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.CategoriesFragment;
import com.dorvarel.fragment.CategoryGridFragment;
import com.dorvarel.manager.OrderManager;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.AppPrefUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderMenuActivity extends BaseActivity {

    /**
     * Extra keys written by the start methods and read back in init.
     */
    private static final String INTENT_STORE_ID = "intent.store.id";
    private static final String INTENT_ORDER = "intent.order";

    private long storeId;
    private Store store;
    private List<Category> categories;
    /**
     * Set while a menu request is running and cleared at the top of ajaxMenuCb, so overlapping
     * ajaxMenu calls are dropped rather than queued.
     */
    private boolean refreshing;
    /**
     * One-shot receiver for the next menu response; ajaxMenuCb clears it after use so later loads
     * fall back to initView.
     */
    private OnLoadMenuListener listener;

    @Override
    protected int getLayout() {
        return R.layout.activity_order_menu;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // -1 is the default when the extra is absent; every start method here puts a store id, for
        // example store.getId() in the Brand/Store variant.
        storeId = this.getLong(INTENT_STORE_ID, -1);

        // Create a title view
        initAppBar(R.id.toolbar, "");

        // Without a store id the menu URL cannot be built, so the screen closes at once.
        if(storeId == -1) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }

        // Create an order or set order
        Order order = this.get(Order.class, INTENT_ORDER);
        OrderManager orderManager = OrderManager.getInstance();
        // A null order, as passed by the three-argument start, begins a fresh order for this
        // store; otherwise the passed order becomes the current one.
        if(order == null) {
            orderManager.createOrder(storeId);
        } else {
            orderManager.setOrder(order);
        }

        // Forces onPrepareOptionsMenu so the badge shows the quantity of the order just created or
        // restored.
        invalidateOptionsMenu();

        // Fetch categories
        ajaxMenu(true, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_menu, menu);
        // The total item uses a custom action view, and clicks on such a view do not reach
        // onOptionsItemSelected, so the listener is attached to the view directly.
        menu.findItem(R.id.action_total).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderManager orderManager = OrderManager.getInstance();
                if(orderManager.isEmpty()) {
                    BaseDialog.Builder builder = new BaseDialog.Builder(OrderMenuActivity.this);
                    builder.setMessage(R.string.no_ordered_item)
                            .setPositiveButton(R.string.ok, null);
                    final Dialog dialog = builder.create();
                    aq.show(dialog);
                } else {
                    CheckoutActivity.start(OrderMenuActivity.this, false);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateTotal(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        OrderManager orderManager = OrderManager.getInstance();
        // Entries on the back stack come only from selectCategory; zero means the category grid is
        // showing and back would leave the activity.
        int backCOunt = getSupportFragmentManager().getBackStackEntryCount();
        if (!orderManager.isEmpty() && backCOunt == 0) {
            showFinishPopup();
        } else {
            super.onBackPressed();
        }
    }

    private void showFinishPopup() {
        BaseDialog.Builder builder = new BaseDialog.Builder(OrderMenuActivity.this);
        builder.setTitle(R.string.go_back_home)
                .setMessage(R.string.order_will_not_save)
                .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        OrderMenuActivity.this.finish();
                        return true;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false);

        final Dialog popup = builder.create();
        aq.show(popup);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Quantities may change on other screens such as checkout, so the menu is invalidated on
        // every resume to recompute the badge.
        invalidateOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    private void updateTotal(Menu menu) {
        OrderManager orderManager = OrderManager.getInstance();
        MenuItem menuItem = menu.findItem(R.id.action_total);
        if(menuItem != null) {
            final View view = menuItem.getActionView();
            TextView textView = (TextView) view.findViewById(R.id.text_badge);

            int qty = orderManager.getQuantity();

            aq.id(R.id.text_badge).text(getString(R.string.qty_amount, String.valueOf(qty)));

            textView.setText(getString(R.string.qty_amount, String.valueOf(qty)));
        }
    }

    /**
     * Public so callers can force a reload with a listener. It returns without storing or calling
     * the listener when a request is already running or the host is empty.
     */
    public void ajaxMenu(final boolean progress, final OnLoadMenuListener listener) {
        if(refreshing) {
            return;
        }

        final String elvoviaHost = StartupManager.getDefault().getElvoviaHost();
        if(TextUtils.isEmpty(elvoviaHost)) {
            return;
        }
        refreshing = true;
        this.listener = listener;

        // For store 42 this gives host + "/api/v1/menu/store/42.json", and then locale information
        // is added.
        String url = elvoviaHost + "/api/v1/menu/store/" + storeId + ".json";
        url = URLRecords.addUrlLocale(url);
        AQUtility.debug("ajaxMenu url", url);
        Map<String, Object> params = new HashMap<>();

        // The value is true for every non-developer. It is false only when a developer has turned
        // on the menu-ignore-time preference.
        params.put("available", (!ProfileManager.isDeveloper() || !AppPrefUtil.isMenuIgnoreTime()));

        if(progress) {
            // cache only for developers who enabled debug caching
            int mode = (ProfileManager.isDeveloper() && AppPrefUtil.shouldCacheForDebug()) ? 0 : -1;
            // The progress branch shows the activity's progress dialog and passes a cache mode.
            // The silent branch, used for background refreshes, passes neither.
            aq.progress(getProgressDialog()).get(url, params, JSONObject.class, mode, this, "ajaxMenuCb");
        } else {
            aq.get(url, params, JSONObject.class, this, "ajaxMenuCb");
        }
    }

    /**
     * Called reflectively through the method name "ajaxMenuCb" given in ajaxMenu, so it must stay
     * public with this exact signature.
     */
    public void ajaxMenuCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxMenuCb", json);
        // Cleared before any parsing so that a failed or empty response still allows the next
        // ajaxMenu call.
        refreshing = false;

        if(json != null) {
            JSONObject dataJson = json.optJSONObject("data");
            if(dataJson != null) {
                store = Data.transform(Store.class, dataJson);
                String name = store.getName();
                if(!TextUtils.isEmpty(name)) {
                    this.setAppBarTitle(R.id.toolbar, name);
                }

                List<Category> categories = store.getCategories();
                // When the store has no categories, this.categories keeps its previous value. That
                // value is null on the first load, so initView then shows the empty-state text.
                if(categories != null && categories.size() > 0) {
                    this.categories = filterPublishCategories(categories);
                    AQUtility.debug("update list", this.categories.size());
                }
            }

            // With no listener this is a first load and the view is built. With a listener the
            // caller receives the categories, and the listener is cleared so it fires only once.
            if (listener == null) {
                initView();
            } else {
                listener.onLoadMenu(this.categories, status);
                listener = null;
            }
        } else {
            // On a null response the stored listener is neither called nor cleared. It stays in
            // place until the next ajaxMenu call overwrites it.
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * Returns a new list holding only categories that are both published and have their main item
     * available. The list may be empty, which makes initView show the no-categories text.
     */
    private static List<Category> filterPublishCategories(List<Category> list) {
        List<Category> filter = new ArrayList<>();
        for(Category category : list) {
            if(category.isPublished() && category.isMainItemAvailable()) {
                filter.add(category);
            }
        }
        return filter;
    }

    private void initView() {
        if(categories == null || categories.isEmpty()) {
            aq.id(R.id.text_no_categories).visible();
        } else {
            aq.id(R.id.text_no_categories).gone();
            // replace, not add, so a repeated load swaps the grid instead of stacking a second
            // one.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, CategoryGridFragment.newInstance())
                    .commit();
        }
    }

    public interface OnLoadMenuListener {
        void onLoadMenu(List<Category> categories, AjaxStatus status);
    }

    /**
     * Null until a response with categories arrives; otherwise this is the filtered list.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Added on top of the grid with a back-stack entry, so back pops the category view and
     * onBackPressed sees a non-zero count.
     */
    public void selectCategory(Category category) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, CategoriesFragment.newInstance(category))
                .addToBackStack(null)
                .commit();
    }

    /**
     * clearTop adds FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of this activity in the task,
     * and anything above it, is reused rather than stacked.
     */
    public static void start(Context context, long storeId, Order order, boolean clearTop) {
        Intent intent = new Intent(context, OrderMenuActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_ORDER, order);
        if(clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, Brand brand, Store store, Order order) {
        // Brand and store are recorded on the shared OrderManager before launch; only the store id
        // and the order travel in the intent.
        OrderManager orderManager = OrderManager.getInstance();
        orderManager.setCurrentBrand(brand);
        orderManager.setCurrentStore(store);

        Intent intent = new Intent(context, OrderMenuActivity.class);
        intent.putExtra(INTENT_STORE_ID, store.getId());
        intent.putExtra(INTENT_ORDER, order);
        context.startActivity(intent);
    }

    public static void start(Context context, Brand brand, Store store) {
        start(context, brand, store, null);
    }

}
