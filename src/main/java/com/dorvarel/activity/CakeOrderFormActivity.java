/*
 * Collects the customer's contact details and a pickup date, area, store and time slot for a cake
 * order, then posts the order and opens the returned payment page. Choosing a date clears the
 * later choices and fetches the stores open on that date, grouped by region code. A non-empty
 * result opens the area picker. The area picker's result opens the store list, and picking a store
 * opens that store's time slots. Each change resets the choices after it, so a later choice is
 * never kept after an earlier one changes. Validation checks the same chain before the order JSON
 * is built from CakeOrderManager's items and the form.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.AppUtility;
import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Category;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.Location;
import com.dorvarel.data.Order;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Region;
import com.dorvarel.data.Slot;
import com.dorvarel.data.Store;
import com.dorvarel.manager.CakeOrderManager;
import com.dorvarel.ui.EditTextCursorWatcher;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CakeOrderFormActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to recognise a result from the area picker.
     */
    private static final int AREA_SELECTION_REQUEST_CODE = 10000;
    /**
     * Shown ahead of the number in the phone field. It is 7 characters long, which is the 7 used
     * by the selection listener. Its '|' is what isValid and createOrderJSONObject split on to
     * recover the bare number.
     */
    private static final String PHONE_PREFIX = "+852 | ";
    /**
     * Formats dates sent to the API (store query and pickupTime) in a fixed US locale, so the
     * digits do not depend on the app language.
     */
    private final SimpleDateFormat pickupDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Display format for dates shown to the user: day/month/year followed by the weekday name in
     * brackets, in the app's locale.
     */
    private SimpleDateFormat df = new SimpleDateFormat("d/M/yyyy(EEEE)", AppUtility.getAppLocale(MainApplication.getApp()));
    private PopupWindow tncPop;
    /**
     * Stores from the latest store fetch, keyed by each store location's region code. Rebuilt in
     * ajaxCakeStoreCb and looked up in storeClicked by the chosen region's admin1 value.
     */
    private Map<String, List<Store>> regionStoreMap;
    /**
     * Current selections in dependency order: date, region, store, slot. selectRegion and
     * selectStore clear the ones after the changed one.
     */
    private Calendar pickupDate;
    private Region region;
    private Store selectedStore;
    private Slot pickupSlot;

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.cake_order_form));
        // Created before any store fetch so ajaxCakeStoreCb and storeClicked never see a null map.
        regionStoreMap = new HashMap<>();
        initView();
        initTncDialog();
        // Runs after initView so the prefilled phone goes into a field whose prefix listeners are
        // already attached.
        getProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_order_message;
    }

    private void getProfile() {
        Profile profile = ProfileManager.getDefaultProfile();
        fillProfile(profile);
    }

    /**
     * Writes name, phone and email from the profile's CRM record. The name is always given name, a
     * space, then family name. The phone gets PHONE_PREFIX so it matches what the listeners and
     * isValid expect. An empty phone or email leaves that field untouched, and with no profile
     * only the keyboard is closed.
     */
    private void fillProfile(Profile profile) {
        if (profile != null) {
            Crm crm = profile.getCrm();
            String fistName = crm.getGivenName();
            String familyName = crm.getFamilyName();
            String name = fistName + " " + familyName;
            String phone = crm.getMobilePhone();
            String email = crm.getEmail();
            aq.id(R.id.et_username).text(name);
            if (!TextUtils.isEmpty(phone)) {
                aq.id(R.id.et_phone).text(PHONE_PREFIX + phone);
            }
            if (!TextUtils.isEmpty(email)) {
                aq.id(R.id.et_email).text(email);
            }
        }
        closeKeyboard();
    }

    private void initView() {
        TextView tvTnc = (TextView) findViewById(R.id.tv_t_and_c);

        // The clickable span must cover only the terms text. Splitting the joined string on the
        // terms text and taking the first piece gives the lead-in's length, which becomes the span
        // start. For example, a 20-character lead-in plus 12 characters of terms gives a span from
        // 20 to 32.
        String tnc = getString(R.string.cake_order_understand) + getString(R.string.cake_order_t_and_c);
        int blackLength = tnc.split(getString(R.string.cake_order_t_and_c))[0].length();

        SpannableString tncViews = new SpannableString(tnc);

        tncViews.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in the grey text colour with an underline in place of the default
                // link styling.
                ds.setColor(getResources().getColor(R.color.gary_text));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                AQUtility.debug("tncClicked");
                tncClicked(widget);
            }
        }, blackLength, tncViews.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTnc.setText(tncViews);
        // LinkMovementMethod is what lets the ClickableSpan receive taps on the text view.
        tvTnc.setMovementMethod(LinkMovementMethod.getInstance());

        // payment clicked
        aq.id(R.id.btn_action).clicked(this, "paymentClicked");

        // Handlers are bound by method name, so each named method must stay public, take a single
        // View and keep its name. Both the button and its text view open the same picker.
        aq.id(R.id.btn_getgoods_address).clicked(this, "pickupDateClicked");
        aq.id(R.id.tv_pickup_date).clicked(this, "pickupDateClicked");
        aq.id(R.id.btn_order_area).clicked(this, "areaClicked");
        aq.id(R.id.tv_order_area).clicked(this, "areaClicked");
        aq.id(R.id.btn_getgoods_store).clicked(this, "storeClicked");
        aq.id(R.id.tv_pickup_store).clicked(this, "storeClicked");
        aq.id(R.id.btn_getgoods_time).clicked(this, "timeClicked");
        aq.id(R.id.tv_pickup_time).clicked(this, "timeClicked");
        aq.id(R.id.container_address).clicked(this, "addressClicked");
        aq.id(R.id.container_telephone).clicked(this, "telephoneClicked");

        final EditTextCursorWatcher et_phone = (EditTextCursorWatcher) aq.id(R.id.et_phone)
                .getEditText();

        // On focus, inserts the prefix if it is missing and puts the cursor at the end. On losing
        // focus, a field holding only the prefix is emptied, so isValid reports a missing phone
        // rather than an invalid one.
        et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String phoneNo = et_phone.getText().toString();
                    if (!phoneNo.startsWith(PHONE_PREFIX)) {
                        EditText et = aq.id(R.id.et_phone).text(PHONE_PREFIX).getEditText();
                        Selection.setSelection(et.getText(), et.getText().length());
                    } else {
                        et_phone.setSelection(et_phone.getText().length());
                    }
                } else {
                    if (PHONE_PREFIX.equals(et_phone.getText().toString())) {
                        et_phone.setText("");
                    }
                }
            }
        });

        // keep the cursor behind the phone prefix
        et_phone.setOnSelectionChangedListener(new EditTextCursorWatcher.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                String phoneNo = aq.id(R.id.et_phone).getText().toString();
                // Short texts are skipped so setSelection(7) never goes past the end. 7 is
                // PHONE_PREFIX's length: for example, a tap at index 3 in '+852 | 9' moves the
                // cursor to 7, just before the first digit.
                if (TextUtils.isEmpty(phoneNo) || phoneNo.length() < 7) {
                    return;
                }
                if (selStart < 7) {
                    et_phone.setSelection(7);
                }
            }
        });

        // Whenever non-empty text stops starting with the prefix, the whole text is replaced by
        // the bare prefix, so typed digits are dropped as well. Empty text is left alone so the
        // field can be cleared. Setting the text re-enters this watcher, but the new text starts
        // with the prefix, so it stops there.
        et_phone.addTextChangedListener(new TextWatcher() {
            EditText et;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNo = s.toString();
                if (!TextUtils.isEmpty(phoneNo) && !phoneNo.startsWith(PHONE_PREFIX)) {
                    et = aq.id(R.id.et_phone).text(PHONE_PREFIX).getEditText();
                    Selection.setSelection(et.getText(), et.getText().length());
                }
            }
        });
    }

    /**
     * Stops at the first failing check, shows one alert for it and returns false. Checks run in
     * the order name, phone, email, date, region, store, slot. The agreement checkbox is checked
     * last and gets a popup hint instead of an alert.
     */
    private boolean isValid() {
        boolean isCheckImportantInfo = aq.id(R.id.checkbox_agree).isChecked();
        String email = aq.id(R.id.et_email).getText().toString();
        String name = aq.id(R.id.et_username).getText().toString();
        String phone = aq.id(R.id.et_phone).getText().toString();
        if (TextUtils.isEmpty(name)) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.reg_first_name_notice));
            return false;
        }

        if (!phone.isEmpty()) {
            // The '|' from PHONE_PREFIX splits the text into prefix and number. For example, '+852
            // | 91234567' gives a second part ' 91234567', which is trimmed before validation.
            // Text without '|' fails here.
            String[] phoneParts = phone.split("\\|");
            if (phoneParts.length < 2 || !StringUtil.isValidPhoneNumber(phoneParts[1].trim())) {
                AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.reg_resume_load_notice));
                return false;
            }
        } else {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.reg_miss_phone_notice));
            return false;
        }

        if (!StringUtil.isValidEmail(email)) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.reg_email_notice));
            return false;
        }

        if (pickupDate == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_date));
            return false;
        }

        if (region == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_store_area));
            return false;
        }

        if (selectedStore == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_store));
            return false;
        }

        if (pickupSlot == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_time));
            return false;
        }

        if (!isCheckImportantInfo) {
            View parentView = aq.id(R.id.checkbox_agree).getView();
            View btnView = aq.id(R.id.btn_view).getView();
            AQUtility.debug("checkbox", btnView.getHeight());
            //popup view up
            int[] location = new int[2];
            // Places the popup at the checkbox's screen x and its screen y minus btn_view's
            // height, so the popup sits that far above the checkbox.
            parentView.getLocationOnScreen(location);
            tncPop.showAtLocation(parentView, Gravity.NO_GRAVITY,
                    location[0], location[1] - btnView.getHeight());
            // Hides the hint after 2000 ms. The checks cover the popup already being closed or the
            // field being cleared.
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tncPop != null && tncPop.isShowing()) {
                        tncPop.dismiss();
                    }
                }
            }, 2000);
            return false;
        }

        return true;
    }

    /**
     * The order is posted only from the positive button of a non-cancelable acknowledgement
     * dialog, and only after every isValid check passes.
     */
    public void paymentClicked(View view) {
        if (isValid()) {
            BaseDialog.Builder builder = new BaseDialog.Builder(this);
            builder.setMessage(getString(R.string.cake_payment_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.got_it, new ButtonProperties.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialogInterface, int which) {
                            ajaxCakePay();
                            return true;
                        }
                    });
            Dialog dialog = builder.create();
            aq.show(dialog);
        }
    }

    /**
     * Builds the order body from CakeOrderManager's category, group and items plus the form state.
     * Each item becomes its own order item with quantity 1, holding one group (the manager's group
     * id and name) that contains just that item. For example, two items give two order items
     * sharing categoryId and group id. It needs pickupDate, selectedStore and pickupSlot set and a
     * phone containing '|', which isValid ensures before the dialog leads here.
     */
    private JSONObject createOrderJSONObject() throws JSONException {
        JSONObject rootNode = new JSONObject();
        CakeOrderManager orderManager = CakeOrderManager.getInstance();

        Category category = orderManager.getCategory();
        ItemGroup group = orderManager.getGroup();
        List<Item> items = orderManager.getItems();

        JSONArray orderitems = new JSONArray();
        for (Item item : items) {
            JSONObject orderitem = new JSONObject();
            JSONObject orderGroup = new JSONObject();

            JSONObject orderitemItem = toJSONObject(item);
            JSONArray jsonItems = new JSONArray();
            jsonItems.put(orderitemItem);

            orderGroup.put("items", jsonItems);
            orderGroup.put("id", group.getId());
            orderGroup.put("name", group.getName());

            JSONArray orderitemGroups = new JSONArray();
            orderitemGroups.put(orderGroup);

            orderitem.put("groups", orderitemGroups);
            orderitem.put("quantity", 1);
            orderitem.put("categoryId", category.getId());

            orderitems.put(orderitem);
        }

        // Constant values sent with every order; the chosen pickup store goes separately in
        // pickupId.
        rootNode.putOpt("storeId", "103989");
        rootNode.putOpt("payment", "migs");
        rootNode.putOpt("type", "cake");
        rootNode.putOpt("station", "mobile");
        rootNode.putOpt("pickupId", selectedStore.getId());
        // Joins the API date with the slot's start time and fixed seconds. For example, start
        // '14:30' gives '<yyyy-MM-dd>T14:30:00.000'.
        String pickupTime = pickupDateFormat.format(pickupDate.getTime()) + "T" + pickupSlot.getStartTime() + ":00.000";
        AQUtility.debug("pickupTime", pickupTime);
        rootNode.putOpt("pickupTime", pickupTime);
        String phone = aq.id(R.id.et_phone).getText().toString();

        if (!phone.isEmpty()) {
            // Index 1 exists because isValid rejected phones that split into fewer than two parts.
            rootNode.putOpt("phone", phone.split("\\|")[1].trim());
        }
        String email = aq.id(R.id.et_email).getText().toString();

        if (!email.isEmpty()) {
            rootNode.putOpt("email", email);
        }
        rootNode.put("orderitems", orderitems);

        return rootNode;
    }

    /**
     * Sends only id, name and remark for each item; other item fields are not part of the order
     * body.
     */
    private JSONObject toJSONObject(Item item) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", item.getId());
        data.put("name", item.getName());
        data.put("remark", item.getRemark());
        return new JSONObject(data);
    }

    /**
     * Posts the order JSON to the cake order endpoint and routes the reply to ajaxCakeOrderCb by
     * name, so that method must stay public with its (String, JSONObject, AjaxStatus) signature. A
     * JSONException while building the body shows an internal-error toast and nothing is sent.
     */
    private void ajaxCakePay() {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/cake/order.json");
        try {
            JSONObject rootObject = createOrderJSONObject();
            AQUtility.debug("orderCakeJson", rootObject);

            if (rootObject != null) {
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                cb.handler(this, "ajaxCakeOrderCb");

                aq
                        .progress(getProgressDialog())
                        .auth(ah)
                        .post(url, rootObject, JSONObject.class, cb);
            } else {
                showToast(R.string.msg_internal_error);
            }
        } catch (JSONException e) {
            AQUtility.debug(e);
            showToast(R.string.msg_internal_error);
        }
    }

    /**
     * Maps the 'data' node to an Order and opens its payment URL in the payment web view. A null
     * reply shows the error carried by status. A reply without 'data', or one that does not map to
     * an Order, does nothing.
     */
    public void ajaxCakeOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONObject dataNode = json.optJSONObject("data");
            if (dataNode != null) {
                Order order = Data.transform(Order.class, dataNode);
                if (order != null) {
                    String paymentUrl = order.getPaymentUrl();
                    AQUtility.debug("paymentUrl", paymentUrl);
                    PaymentWebViewActivity.startPayment(this, paymentUrl, getString(R.string.payment));
                }
            }
        } else {
            AlertUtil.showAlertError(CakeOrderFormActivity.this, status);
        }
    }

    /**
     * Offers 14 consecutive days starting 3 days after today; for example, today being the 1st
     * gives the 4th through the 17th. Each day gets a fresh Calendar set to GMT+8 before the
     * offset is added, so the chosen instance can be kept as pickupDate without sharing it.
     */
    private List<Calendar> getAvailablePickupDates() {
        List<Calendar> availableDates = new ArrayList<Calendar>();
        for (int i = 0; i < 14; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            cal.add(Calendar.DAY_OF_MONTH, i + 3);
            availableDates.add(cal);
        }
        return availableDates;
    }

    public void pickupDateClicked(View view) {
        DateAdapter dateAdapter = new DateAdapter();
        dateAdapter.set(getAvailablePickupDates());

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setShowLogo(true).setCancelable(true).setItems(dateAdapter,
                new ListContent.OnItemClickListener<Calendar>() {

                    @Override
                    public boolean onItemClick(DialogInterface dialog,
                                               AdapterView<?> parent, Calendar checkedItem,
                                               int position, View view) {
                        // A new date invalidates everything after it. selectRegion(null) clears
                        // region, store and slot, then the stores for the new date are fetched,
                        // and their callback reopens the area picker.
                        pickupDate = checkedItem;
                        updatePickupDateUI();

                        selectRegion(null);

                        ajaxCakeStore();
                        return true;
                    }
                });
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    private void updatePickupDateUI() {
        if (pickupDate == null) {
            aq.id(R.id.tv_pickup_date).text("");
        } else {
            String date = df.format(pickupDate.getTime());
            aq.id(R.id.tv_pickup_date).text(date);
        }
    }

    /**
     * A date is required because regions list the stores fetched for that date. ajaxCakeStoreCb
     * also calls this with a null view once stores arrive.
     */
    public void areaClicked(View view) {
        if (pickupDate == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_date));
            return;
        }
        AreaSelectActivity.startForResult(this, AREA_SELECTION_REQUEST_CODE);
    }

    /**
     * Only an OK result from the area picker is handled. The Region is read from the
     * 'intent.area.region' extra and replaces the current one, which clears store and slot, and
     * the store list then opens straight away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AQUtility.debug("on result", data);
        if (requestCode == AREA_SELECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Region region = (Region) data.getSerializableExtra("intent.area.region");
            AQUtility.debug("region", region);
            selectRegion(region);
            storeClicked(null);
        }
    }

    /**
     * Setting any region, even the same one, clears the store and, through selectStore, the slot.
     */
    private void selectRegion(Region region) {
        this.region = region;
        updateSelectedLocationUI();
        selectStore(null);
    }

    private void updateSelectedLocationUI() {
        if (region != null) {
            String name = region.getName();
            aq.id(R.id.tv_order_area).text(name);
        } else {
            aq.id(R.id.tv_order_area).text("");
        }
    }

    /**
     * Clears the slot as well, since the offered slots come from the selected store's pickups.
     */
    private void selectStore(Store store) {
        this.selectedStore = store;
        updateSelectedStoreUI();

        pickupSlot = null;
        updatePickupTimeUI();
    }

    /**
     * Requires pickupDate to be set. Sends it as the 'date' parameter in yyyy-MM-dd and routes the
     * reply to ajaxCakeStoreCb by name.
     */
    private void ajaxCakeStore() {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/cake/store.json");
        Map<String, Object> params = new HashMap<>();
        String date = pickupDateFormat.format(pickupDate.getTime());
        params.put("date", date);
        aq
                .progress(getProgressDialog())
                .auth(ah)
                .get(url, params, JSONObject.class, this, "ajaxCakeStoreCb");
    }

    /**
     * Rebuilds regionStoreMap from the 'data' array, grouping stores by location region code in
     * response order. For example, stores in regions A, B, A give A → [first, third] and B →
     * [second]. The area picker opens only if at least one store came back. A null reply shows the
     * status error and keeps the previous map.
     */
    public void ajaxCakeStoreCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray dataNode = json.optJSONArray("data");
            if (dataNode != null) {
                List<Store> stores = Data.transform(Store.class, dataNode);
                regionStoreMap.clear();
                for (Store store : stores) {
                    String regionCode = store.getLocation().getRegionCode();
                    List<Store> stores1 = regionStoreMap.get(regionCode);
                    if (stores1 == null) {
                        stores1 = new ArrayList<>();
                        regionStoreMap.put(regionCode, stores1);
                    }
                    stores1.add(store);
                }
                if (!regionStoreMap.isEmpty()) {
                    areaClicked(null);
                }
            }
        } else {
            AlertUtil.showAlertError(CakeOrderFormActivity.this, status);
        }
    }

    /**
     * Lists the stores for the chosen region, looked up by the region's admin1 value, which has to
     * equal a region code used as a key in ajaxCakeStoreCb. No match shows the no-store alert.
     * Picking a store resets the slot and opens the time picker at once.
     */
    public void storeClicked(View view) {
        if (pickupDate == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_date));
            return;
        }

        if (region == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_store_area));
            return;
        }

        String regionCode = region.getAdmin1();
        AQUtility.debug("regionCode", regionCode);
        List<Store> stores = regionStoreMap.get(regionCode);
        if (stores == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_no_area_store));
            return;
        }

        StoreAdapter storeAdapter = new StoreAdapter();
        storeAdapter.set(stores);

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setShowLogo(true).setCancelable(true).setItems(storeAdapter,
                new ListContent.OnItemClickListener<Store>() {

                    @Override
                    public boolean onItemClick(DialogInterface dialog,
                                               AdapterView<?> parent, Store checkedItem,
                                               int position, View view) {
                        selectStore(checkedItem);
                        AQUtility.debug("selectedStore", selectedStore);
                        timeClicked(null);
                        return true;
                    }
                });
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    /**
     * Shows the location hint instead of the store name when the hint is non-empty, the same rule
     * StoreAdapter uses for rows. The address, hours and phone rows are toggled to match.
     */
    private void updateSelectedStoreUI() {
        if (selectedStore == null) {
            aq.id(R.id.tv_pickup_store).text("");
            showStoreDetail(false);
        } else {
            String name = selectedStore.getName();
            Location location = selectedStore.getLocation();
            if (location != null) {
                String hint = location.getHint();
                if (!TextUtils.isEmpty(hint)) {
                    name = hint;
                }
            }
            aq.id(R.id.tv_pickup_store).text(name);
            showStoreDetail(true);
        }
    }

    /**
     * Keeps only the hour of a colon-separated time and labels it in 12-hour form: '09:30' gives
     * '9AM', '12:00' gives '12PM' and '15:45' gives '3PM'. A non-numeric hour makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static String formatTo12Hours(String time) {
        String[] slots = time.split(":");
        int hour = Integer.parseInt(slots[0]);
        if (hour < 12) {
            return hour + "AM";
        } else if (hour > 12) {
            int hour12 = hour % 12;
            return hour12 + "PM";
        } else {
            return hour + "PM";
        }
    }

    /**
     * Rechecks date, region and store because it is also a direct click handler. A store with no
     * pickups reuses the pick-a-store alert. Only the sub-slots of the store's first pickup entry
     * are listed.
     */
    public void timeClicked(View view) {
        if (pickupDate == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_date));
            return;
        }

        if (region == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_store_area));
            return;
        }

        if (selectedStore == null) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_store));
            return;
        }

        List<Slot> pickups = selectedStore.getPickups();
        if (pickups == null || pickups.isEmpty()) {
            AlertUtil.showAlert(CakeOrderFormActivity.this, "", getString(R.string.cake_pls_getgoods_store));
            return;
        }

        Slot slot = pickups.get(0);

        List<Slot> slots = slot.getSubs();
        TimeSlotAdapter timeSlotAdapter = new TimeSlotAdapter();
        timeSlotAdapter.set(slots);

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setShowLogo(true).setCancelable(true).setItems(timeSlotAdapter,
                new ListContent.OnItemClickListener<Slot>() {
                    @Override
                    public boolean onItemClick(DialogInterface dialog,
                                               AdapterView<?> parent, Slot checkedItem,
                                               int position, View view) {
                        // The slot is the last choice in the chain, so choosing it resets nothing
                        // else.
                        pickupSlot = checkedItem;
                        updatePickupTimeUI();
                        return true;
                    }
                });
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    private void updatePickupTimeUI() {
        if (pickupSlot != null) {
            aq.id(R.id.tv_pickup_time).text(formatSlot(pickupSlot));
        } else {
            aq.id(R.id.tv_pickup_time).text("");
        }
    }

    /**
     * For example, start '10:00' and end '13:00' give '10AM - 1PM'.
     */
    private static String formatSlot(Slot slot) {
        String start = formatTo12Hours(slot.getStartTime());
        String end = formatTo12Hours(slot.getEndTime());
        return start + " - " + end;
    }

    /**
     * Builds the agreement hint popup once for the whole activity. It neither takes focus nor
     * reacts to outside touches, and is closed by the timed dismiss in isValid.
     */
    private void initTncDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_forget_tnc, null);
        tncPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tncPop.setContentView(contentView);
        tncPop.setOutsideTouchable(false);
        tncPop.setFocusable(false);
    }

    /**
     * When show is true, selectedStore must be non-null. The rows are filled and made visible only
     * when the store has a location, and these are the rows that addressClicked and
     * telephoneClicked respond to.
     */
    private void showStoreDetail(boolean show) {
        if (show) {
            Location location = selectedStore.getLocation();
            if (location != null) {
                String hint = location.getHint();
                String hours = location.getHours();
                String phone = location.getPhone();
                aq.id(R.id.text_address).text(hint);
                aq.id(R.id.text_open_hour).text(hours);
                aq.id(R.id.text_telephone).text(phone);

                aq.id(R.id.container_address).visible();
                aq.id(R.id.container_hour).visible();
                aq.id(R.id.container_telephone).visible();
            }
        } else {
            aq.id(R.id.container_address).gone();
            aq.id(R.id.container_hour).gone();
            aq.id(R.id.container_telephone).gone();
        }
    }

    public void tncClicked(View view) {
        AQUtility.debug("tncClicked");
        // The terms URL comes from StartupManager's CAKE_TC link and opens in the in-app web view.
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.CAKE_TC);
        WebviewActivity.start(this, url, getString(R.string.terms_and_condition));
    }

    /**
     * Reachable only from the address row, which is visible only while a selected store with a
     * location is set. The map is opened with just that one store.
     */
    public void addressClicked(View view) {
        List<Store> stores = new ArrayList<>();
        stores.add(selectedStore);
        MapsActivity.start(this, selectedStore.getName(), stores, false);
    }

    /**
     * The telephone row has the same visibility rule, so selectedStore and its location are set
     * whenever this runs.
     */
    public void telephoneClicked(View view) {
        String phone = selectedStore.getLocation().getPhone();
        call(phone);
    }

    /**
     * Shows the number for confirmation before handing it to IntentUtility.openPhone; cancel only
     * closes the dialog.
     */
    private void call(final String phone) {
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(phone)
                .setPositiveButton(R.string.call, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        IntentUtility.openPhone(CakeOrderFormActivity.this, phone);
                        return true;
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    /**
     * Starts the activity with no extras; the order contents come from CakeOrderManager's shared
     * state, not from the intent.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, CakeOrderFormActivity.class));
    }

    /**
     * Renders each candidate date with df. A row view is inflated only when no recycled view is
     * passed in.
     */
    private class DateAdapter extends PageAdapter<Calendar> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq2.inflate(convertView,
                        R.layout.dialog_list_item, parent);
            }

            Calendar item = getItem(position);
            String dateText = df.format(item.getTime());

            aq2.recycle(convertView);
            aq2.id(R.id.text_item).text(dateText);
            return convertView;
        }
    }

    /**
     * Each row shows the slot's 12-hour range as built by formatSlot.
     */
    private class TimeSlotAdapter extends PageAdapter<Slot> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq2.inflate(convertView,
                        R.layout.dialog_list_item, parent);
            }

            Slot item = getItem(position);
            String text = formatSlot(item);

            aq2.recycle(convertView);
            aq2.id(R.id.text_item).text(text);
            return convertView;
        }
    }

    /**
     * Rows prefer a non-empty location hint over the store name, matching updateSelectedStoreUI.
     */
    private class StoreAdapter extends PageAdapter<Store> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq2.inflate(convertView,
                        R.layout.dialog_list_item, parent);
            }

            Store item = getItem(position);
            String name = item.getName();

            Location location = item.getLocation();
            if (location != null) {
                String hint = location.getHint();
                if (!TextUtils.isEmpty(hint)) {
                    name = hint;
                }
            }

            aq2.recycle(convertView);
            aq2.id(R.id.text_item).text(name);
            return convertView;
        }
    }
}
