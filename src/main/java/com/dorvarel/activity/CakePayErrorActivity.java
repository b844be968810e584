/*
 * Shows the page after a cake payment fails: it loads the failed order by id and displays that
 * order's payment transaction number. init sets the title without an up arrow, and initView
 * requests the order and wires the single button. The response callback stores the order and fills
 * in the number. The back key is consumed, so the button, which finishes the activity, is the exit
 * offered on screen.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Order;
import com.dorvarel.util.AlertUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CakePayErrorActivity extends BaseActivity {

    private Order order;
    /**
     * Key for the failed order's id. The one-argument start does not put it.
     */
    public final static String INTENT_ERROR_PAY_ID = "intent.error.pay.id";

    public static void start(Context context) {
        context.startActivity(new Intent(context, CakePayErrorActivity.class));
    }

    public static void start(Context context, String id) {
        Intent intent = new Intent(context, CakePayErrorActivity.class);
        intent.putExtra(INTENT_ERROR_PAY_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.payment));
        // The up arrow is hidden, so the toolbar offers no back navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initView();
    }


    private void initView() {
        // Read under the key that start(Context, String) puts. The value is null when the activity
        // was started without an id.
        String faildPayId = getString(INTENT_ERROR_PAY_ID, null);
        AQUtility.debug("faildPayId", faildPayId);
        ajaxFailedCakeOrder(faildPayId);

        aq.id(R.id.btn_action).clicked(this, "resetClicked");
    }

    private void ajaxFailedCakeOrder(String orderId){

        String url = SECURE + "/api/v1/cake/order/" + orderId + ".json";
        Map<String, String> params = new HashMap<>();
        // The locale is sent as a fixed "zh" query parameter.
        params.put("locale", "zh");

        aq.progress(getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this, "ajaxFailedCakeOrderCb");
    }

    /**
     * Named by string in ajaxFailedCakeOrder, so it must stay public with this signature. A null
     * json shows an error alert, and a response without a data object leaves the page unfilled.
     */
    public void ajaxFailedCakeOrderCb(String url, JSONObject json, AjaxStatus status){
        if (json != null) {
            JSONObject jsonObject = json.optJSONObject("data");
            if (jsonObject != null) {
                order = Data.transform(Order.class,jsonObject);
                updateData(order);
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void updateData(Order order){
        // The transaction number comes from the order's payment info.
        String transactionNo = order.getPayInfo().getVpc_TransactionNo();
        AQUtility.debug("transactionNo", transactionNo);
        aq.id(R.id.tv_pay_number).text(transactionNo);
    }

    /**
     * Bound by name to btn_action, and it only closes the page.
     */
    public void resetClicked(View view) {
        finish();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_pay_error;
    }

    // Consumes the back key; no other key is handled
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
