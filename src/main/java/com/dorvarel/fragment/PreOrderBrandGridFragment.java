/*
 * Shows a grid of five fixed brand ids and two banners for pre-ordering, each with a badge
 * counting the user's orders. On every resume it refreshes the profile and sends three independent
 * requests for brands, orders and cake orders. The brands and orders callbacks both go through
 * updateOrderCount, which can only group orders into orderMap once both lists have arrived; it
 * then re-renders the grid and the banner badge. The grid adapter holds ids rather than Brand
 * objects, and each cell's view tag carries its id so itemClicked can route the tap. Navigation
 * through processSelectedBrand needs brands to have loaded; before that a tap on such an entry
 * does nothing.
 */
package com.dorvarel.fragment;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Link;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.IntentUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.CakeSelectionActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.OrderDetailActivity;
import com.dorvarel.activity.StoreListActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Order;
import com.dorvarel.data.Profile;
import com.dorvarel.data.ProfileMeta;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.AppPrefUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreOrderBrandGridFragment extends BaseFragment {
    /**
     * Brand id used only by the banner badge and the banner tap; it is not one of the grid ids.
     */
    public static int MX_BRAND_ID = 100053;
    private List<Brand> brands;
    private List<Order> orders;
    /**
     * Keys are the Brand instances from the latest brands list, and processSelectedBrand looks up
     * with an instance taken from that same list.
     */
    private Map<Brand, List<Order>> orderMap;
    private GridAdapter adapter;
    /**
     * Grid contents as brand ids in display order, filled in init.
     */
    private List<Integer> hardcodedList=new ArrayList<>();

    public static PreOrderBrandGridFragment newInstance() {
        return new PreOrderBrandGridFragment();
    }

    @Override
    protected void init() {
        super.init();
        // brand ids shown in the grid
        hardcodedList.add(100045);
        hardcodedList.add(100039);
        hardcodedList.add(100099);
        hardcodedList.add(100088);
        hardcodedList.add(100066);
        // The adapter and orderMap must exist before initView binds the adapter to the grid and
        // before any callback reaches matchOrders, which clears orderMap.
        adapter = new GridAdapter();
        orderMap = new HashMap<>();
        initView();
        // The grid shows at once with every badge hidden, because getOrderCountByBrandID returns 0
        // while orderMap is empty.
        adapter.set(hardcodedList);
    }


    @Override
    protected int getContainerView() {
        return R.layout.fragment_pre_order_brand_grid;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback does not use the refreshed profile; it only forces another re-render of the
        // counts.
        ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
            @Override
            public void profileCallback(Profile profile, AjaxStatus status) {
                updateOrderCount(profile);
            }
        });
        // Callbacks may arrive in any order, so updateOrderCount has to cope with brands or orders
        // still being null.
        ajaxOrders();
        ajaxBrands();
        ajaxCakeOrder();

    }

    private void initView() {
        // Handlers are bound by method-name strings, so the public methods named here must keep
        // exactly these names.
        aq.id(R.id.brand_grid).adapter(adapter).itemClicked(this, "itemClicked");
        aq.id(R.id.layout_preorder_cake_banner).clicked(this, "cakeBannerClicked");
        aq.id(R.id.layout_preorder_mx_banner).clicked(this, "mxBannerClicked");
        aq.id(R.id.btn_bpOrder).adapter(adapter).clicked(this,"bpOrderBtnClicked");
    }

    public void bpOrderBtnClicked(View btnOrder){
        WebviewActivity.start(act,"https://products.example/tc/eshop?utm_source=app ",getResources().getString(R.string.brandproducts_title));
    }
    public void cakeBannerClicked() {
        // The logged-out flag is stored as a string that defaults to "true", so a missing key
        // counts as logged out; the target activity name is saved under JumpFlagBit before the
        // walkthrough opens.
        if (Boolean.parseBoolean(PrefUtility.get("isLogout", "true"))) {
            PrefUtility.put("JumpFlagBit", "CakeSelectionActivity");
            WalkthroughActivity.start(act);
        } else {
            CakeSelectionActivity.start(act);
        }

    }

    public void mxBannerClicked() {
        processSelectedBrand(MX_BRAND_ID);
    }

    private void ajaxBrands() {
        String url = SECURE + "/api/v1/mx1/brand.json";
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", 10000l);
        params.put("q", "feature:ordering OR feature:preorder");
        url = URLRecords.addUrlLocale(url);
        // The cache flag is 0 only for a developer profile with the debug cache preference on;
        // every other case passes -1.
        boolean cached = ProfileManager.isDeveloper() && AppPrefUtil.shouldCacheForDebug();
        int flag = cached ? 0 : -1;
        aq.progress(act.getProgressDialog()).get(url, params, JSONObject.class, flag, this, "ajaxBrandsCb");
    }

    /**
     * Brands are replaced only when the response has a data array. A null response shows an error
     * alert, and a response without data keeps the earlier brands.
     */
    public void ajaxBrandsCb(String url, JSONObject object, AjaxStatus status) {
        if (object != null) {
            JSONArray array = object.optJSONArray("data");
            if (array != null) {
                this.brands = Data.transform(Brand.class, array);
                updateOrderCount();
            }
        } else {
            AlertUtil.showAlertError(act, status);
        }
    }

    private void ajaxOrders() {
        String host = StartupManager.getDefault().getElvoviaHost();
        // With no configured host no request is sent, so orders keeps its previous value (null on
        // a first load) and every badge stays hidden.
        if (TextUtils.isEmpty(host)) return;
        String url = host;
        url += "/api/v1/menu/order.json";
        url = URLRecords.addUrlLocale(url);
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", 10000l);
        aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxOrdersCb");
    }

    /**
     * Stores the orders, recomputes the badges, then writes the count into the cached profile
     * meta. The drawer is told only when that count changed: for example, meta holding 2 and a
     * response of 3 orders sets meta to 3 and notifies the drawer, while a repeat of the same
     * response does nothing. When a change occurs, the hosting activity must be a
     * NavDrawerActivity for the cast to succeed.
     */
    public void ajaxOrdersCb(String url, JSONObject object, AjaxStatus status) {
        if (object != null) {
            JSONArray array = object.optJSONArray("data");
            if (array != null) {
                this.orders = Data.transform(Order.class, array);
                updateOrderCount();
                int count = orders == null ? 0 : orders.size();
                boolean changed = updateProfileMeta(count);
                if (changed) {
                    ((NavDrawerActivity) act).requestUpdateOrderCount(count);
                }
            }
        } else if (status != null) {
            int code = status.getCode();
        }
    }

    private void ajaxCakeOrder() {
        String url = SECURE + "/api/v1/cake/order.json";
        Map<String, Object> params = new HashMap<>();
        params.put("locale", "zh");
        aq.progress(act.getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this, "ajaxCakeOrderCb");
    }

    /**
     * Cake orders only drive the cake banner badge; they are neither stored nor matched to brands,
     * and a null response leaves the badge unchanged.
     */
    public void ajaxCakeOrderCb(String url, JSONObject object, AjaxStatus status) {
        if (object != null) {
            JSONArray array = object.optJSONArray("data");
            if (array != null) {
                List<Order> orders = Data.transform(Order.class, array);
                updateCakeBadge(orders);
            }
        }
    }

    /**
     * Returns true only when a profile with meta exists and its stored count differed; a missing
     * profile or meta returns false.
     */
    private boolean updateProfileMeta(int count) {
        Profile profile = ProfileManager.getDefaultProfile();
        if (profile != null) {
            ProfileMeta meta = profile.getMeta();
            if (meta != null && meta.getOrderCount() != count) {
                meta.setOrderCount(count);
                return true;
            }
        }
        return false;
    }

    private void updateOrderCount() {
        Profile profile = ProfileManager.getDefaultProfile();
        updateOrderCount(profile);
    }

    /**
     * Order matters: orderMap must be rebuilt before adapter.set re-renders the cells and before
     * the banner badge is counted, since both read it.
     */
    private void updateOrderCount(Profile profile) {
        matchOrders(brands);
        adapter.set(hardcodedList);
        updateMxBadge();


    }

    private void updateMxBadge() {
        int count = getOrderCountByBrandID(MX_BRAND_ID);
        if (count > 0) {
            aq.id(R.id.text_preorder_mx_badge).visible().text(String.valueOf(count));
        } else {
            aq.id(R.id.text_preorder_mx_badge).gone();
        }
    }

    private void updateCakeBadge(List<Order> orders) {
        int count = orders.size();
        if (count > 0) {
            aq.id(R.id.text_preorder_cake_badge).visible().text(String.valueOf(count));
        }
        else {
            aq.id(R.id.text_preorder_cake_badge).gone();
        }
    }

    /**
     * Rebuilds orderMap from scratch by indexing brands by id and then appending each order to its
     * brand's list; orders with no matching brand are dropped. If either list is still null it
     * returns early and keeps the old map. For example, brands 1 and 2 with orders for 1, 1 and 3
     * give brand 1 two orders, and brand 2 gets no entry.
     */
    private void matchOrders(List<Brand> brands) {
        if (brands == null || orders == null) return;
        Map<Long, Brand> brandMap = new HashMap<>();
        for (Brand brand : brands) {
            brandMap.put(brand.getId(), brand);
        }
        orderMap.clear();
        for (Order order : orders) {
            Brand brand = brandMap.get(order.getBrandId());
            if (brand != null) {
                List<Order> list = orderMap.get(brand);
                if (list == null) {
                    list = new ArrayList<>();
                    orderMap.put(brand, list);
                }
                list.add(order);
            }
        }

    }

    /**
     * Picks a destination in this order: the brand's non-empty "ordering" link in the browser,
     * then the first matched order in order detail, then the brand's store list filtered for
     * pre-order. Each path is tracked, with a null url when no link was used. An id missing from
     * the loaded brands returns before any tracking.
     */
    private void processSelectedBrand(int brandId) {
        Brand brand = getBrandByID(brandId);
        if (brand == null) return;
        String url = null;
        Map<String, Link> links = brand.getLinks();
        if (links != null) {
            Link link = links.get("ordering");
            if (link != null) {
                url = link.getUrl();
            }
        }
        if (TextUtils.isEmpty(url)) {
            List<Order> brandOrders = orderMap.get(brand);
            if (brandOrders == null || brandOrders.isEmpty()) {
                StoreListActivity.start(act, brand, Feature.preOrder, true);
            } else {
                Order order = brandOrders.get(0);
                OrderDetailActivity.start(act, order);
            }
        } else {
            IntentUtility.openBrowser(act, url);
        }
        track("Pre-order", "referral link clicked", url, null);
    }

    /**
     * Routes by the id that GridAdapter.render stores as the cell's tag, not by position. Five ids
     * open fixed web pages and any other id goes to processSelectedBrand.
     */
    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        int tag = (int) view.getTag();
        if (tag==100099){
            IntentUtility.openBrowser(act, "https://party.example/tc/order?utm_source=app");
        }else if (tag==100088){
            IntentUtility.openBrowser(act,"https://static.example/hkdpreordering.html?utm_source=app");
        }else if (tag==100066){
            IntentUtility.openBrowser(act,"https://static.example/crdpreordering.html?utm_source=app");
        }else if (tag==100045){
            IntentUtility.openBrowser(act,"https://bakery.example?utm_source=app");
        }else if (tag==100039){
            IntentUtility.openBrowser(act,"https://cakes.example?utm_source=app");
        }
        else {
            processSelectedBrand(tag);
        }
    }

    /**
     * Counts through orderMap using a Brand key; returns 0 for a null brand or an empty map.
     */
    private int getOrderCount(Brand brand) {
        if (brand == null || orderMap == null || orderMap.isEmpty()) {
            return 0;
        }
        int count = 0;
        List<Order> list = orderMap.get(brand);
        count = list == null ? 0 : list.size();
        return count;
    }
    /**
     * An empty orderMap makes every id read 0. Once matchOrders has grouped at least one order,
     * all orders with this id are counted directly, including any whose brand is absent from
     * brands.
     */
    private int getOrderCountByBrandID(int brandId) {
        if (brandId <= 0 || orderMap == null || orderMap.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Order order : orders) {
            if (order != null && (order.getBrandId() == brandId) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Linear search over the loaded brands; returns null before the brands response arrives or
     * when no brand has this id.
     */
    private Brand getBrandByID(int brandID) {
        if (brands == null) {
            return null;
        }
        for (Brand brand : brands) {
            if (brand != null && brand.getId() == brandID) {
                return brand;
            }
        }
        return null;
    }

    /**
     * Each render sets the tag that itemClicked reads and recomputes the badge from the current
     * orders.
     */
    private class GridAdapter extends PageAdapter<Integer> {
        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A new cell is inflated only when no recycled view is supplied.
                view = aq.inflate(view, R.layout.item_pre_order_brand, parent);
            }
            int brandID = (int) getItem(position);
            int count = getOrderCountByBrandID(brandID);
            // recycle is applied to aq2 before its id lookups, so those lookups search this cell's
            // view.
            AGQuery brandQuery = aq2.recycle(view);
            brandQuery.tag(brandID);
            // An id outside these five keeps whatever logo the recycled view last showed.
            if (brandID == 100045) {
                aq2.id(R.id.image_logo).image(R.drawable.preorder_brand_btn_arome);
            } else if (brandID == 100039) {
                aq2.id(R.id.image_logo).image(R.drawable.preorder_brand_btn_maximscakes);
            } else if (brandID == 100066) {
                aq2.id(R.id.image_logo).image(R.mipmap.preorder_brand_btn_crd3x);
            }else if(brandID==100088){
                aq2.id(R.id.image_logo).image(R.mipmap.preorder_brand_btn_hkd3x);
            }else if (brandID==100099){
                aq2.id(R.id.image_logo).image(R.mipmap.preorder_brand_btn_mx_party3x);
            }

            if (count > 0) {
                aq2.id(R.id.text_badge).visible().text(String.valueOf(count));
            }
            else {
                aq2.id(R.id.text_badge).gone();
            }

            return view;
        }
    }

}
