/*
 * Loads the user's offers from the offer API and shows them in one of two fragments. Offers are
 * fetched sorted with sort=2 and kept in the offers field. The IOfferActivity getOffers method
 * exposes that field. showList picks between the card-style MyOffersFragment and the
 * OfferListFragment. switchView flips that choice and fetches again, so every switch reloads the
 * data before the fragment is swapped.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Offer;
import com.dorvarel.fragment.MyOffersFragment;
import com.dorvarel.fragment.OfferListFragment;
import com.dorvarel.interfaces.IOfferActivity;
import com.dorvarel.util.AlertUtil;

import com.dorvarel.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRewardsActivity extends BaseActivity implements IOfferActivity {
    private boolean showList;

    /**
     * Stays null until the first response carrying a "data" array arrives.
     */
    private List<Offer> offers;

    @Override
    protected int getLayout() {
        return R.layout.activity_my_rewards;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.my_offer);
        initView();
    }

    private void ajaxRewards() {
        final String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/offer.json");
        Map<String, Object> map = new HashMap<>();
        map.put("sort", 2);
        // AQuery calls the callback by its method name, so renaming ajaxRewardsCb without updating
        // this string stops the result from being handled.
        aq.progress(getProgressDialog()).auth(ah).get(url, map, JSONObject.class, this, "ajaxRewardsCb");
    }

    /**
     * Must stay public, because AQuery looks it up and calls it by name.
     */
    public void ajaxRewardsCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray data = json.optJSONArray("data");
            // A response without a "data" array changes nothing: offers and the shown fragment
            // stay as they were, and no alert appears.
            if (data != null) {
                offers = Data.transform(Offer.class, data);
                showRewards();
            }
        } else {
            // A null body is treated as a failure and reported through the status.
            AlertUtil.showAlertError(this, status);
        }
    }

    private void initView() {
        showList = false;
        ajaxRewards();
    }

    public void switchView() {
        // The flag flips before the request, so showRewards uses the new mode once the reload
        // returns.
        showList = !showList;
        ajaxRewards();
    }

    private void showRewards() {
        // List mode calls setBrightness(false), and the default card mode calls
        // setBrightness(0.8f), before replacing the frame's fragment.
        if (showList) {
            setBrightness(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, OfferListFragment.newInstance())
                    .commit();
        } else {
            setBrightness(0.8f);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, MyOffersFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public List<Offer> getOffers() {
        return offers;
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

    public static void start(Context context) {
        Intent intent = new Intent(context, MyRewardsActivity.class);
        context.startActivity(intent);
    }
}
