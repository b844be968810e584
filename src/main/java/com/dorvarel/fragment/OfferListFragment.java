/*
 * Shows the user's offers as a vertical list that reloads from the server on every resume and on
 * each pull-to-refresh. init builds the adapter before initView attaches it to the RecyclerView.
 * ajaxRewards sends an authenticated, locale-tagged GET whose reply arrives in ajaxRewardsCb. That
 * callback stops the spinner, turns the "data" array into Offer objects for the adapter and shows
 * or hides the empty text. The menu's list item asks the hosting activity to change views, and
 * tapping a row opens that offer's detail screen.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.elvovia.util.AppUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.MyOfferActivity;
import com.dorvarel.activity.MyRewardsActivity;
import com.dorvarel.activity.RewardDetailActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.ui.DataRecyclerViewAdapter;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListFragment extends BaseFragment {
	private OfferAdapter adapter;

    /**
     * Shared by every instance. Dates show as day/month/year in the app locale, fixed to GMT+8 by
     * the static block, so an expiry at 20:00 UTC on 1 March formats as 02/03 of that year.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", AppUtility.getAppLocale(MainApplication.getApp()));
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

	public static OfferListFragment newInstance() {
		return new OfferListFragment();
    }
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
        // The menu is enabled only when getMenu returns a nonzero resource id; here that is always
        // request_list_menu.
        setHasOptionsMenu(getMenu() != 0);
        // The adapter must exist before initView hands it to the RecyclerView.
        adapter = new OfferAdapter();
		
        initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refetching on each resume means returning from a detail screen shows fresh data.
		ajaxRewards();
	}
	
	private void ajaxRewards() {
		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/offer.json");
		Map<String, Object> params = new HashMap<>();
		params.put("sort", 1);
        // AQuery finds the callback by its method name on this fragment, so renaming ajaxRewardsCb
        // silently stops delivery.
        aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxRewardsCb");
	}
	
	/**
	 * Runs for both success and failure; jo is null when the request failed.
	 */
	public void ajaxRewardsCb(String url, JSONObject jo, AjaxStatus status) {
		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
		}

        List<Offer> offers = null;
        if (jo != null) {
        	JSONArray ja = jo.optJSONArray("data");
        	// A reply without a "data" array leaves the adapter's current rows untouched.
        	if (ja != null) {
        		offers = Data.transform(Offer.class, ja);
        		adapter.setData(offers);
        	}
        } else {
        	// On failure the old rows stay and an error alert built from the status is shown.
        	AlertUtil.showAlertError(act, status);
        }

        // The empty text shows after a failed request, a reply with no array, or an empty list.
        if (offers == null || offers.isEmpty()) {
        	aq.id(R.id.text_empty).visible();
        } else {
        	aq.id(R.id.text_empty).gone();
        }
    }
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_offer_list;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getMenu(), menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
    
	@Override
	protected int getMenu() {
		return R.menu.request_list_menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		// Only menu_list is handled here and returns true. Every other item goes to the base
		// class.
		switch (menu.getItemId()) {
		case R.id.menu_list:
			listClicked();
			break;
		default:
			return super.onOptionsItemSelected(menu);
		}
		return true;
	}
	
	private void initView() {
		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
        // These views are used without null checks, so the layout must contain swipe_refresh and
        // recycler_offers.
        swipeRefresh.setColorSchemeResources(R.color.app_primary_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ajaxRewards();
            }
        });
		
		RecyclerView recycler = (RecyclerView) aq.id(R.id.recycler_offers).getView();
		recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(act));

        // Converts 10dp to pixels for the gap between rows.
        int spacing = AQUtility.dip2pixel(act, 10);
        recycler.addItemDecoration(new DataRecyclerViewAdapter.VerticalSpaceItemDecoration(spacing));

        StartupManager startupMgr = StartupManager.getDefault();
        startupMgr.getLotteryLicence();
	}
	
	public void tcClicked(View v) {
        // Does nothing when the manager has no terms link.
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if (!TextUtils.isEmpty(url))
            WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
	}
	
	private void listClicked() {
		// Host activities other than these two ignore the tap.
		if (act instanceof MyOfferActivity)
			((MyOfferActivity)act).switchToMyRewards(true);
		else if (act instanceof MyRewardsActivity)
			((MyRewardsActivity)act).switchView();
	}
	
	/**
	 * Each row view is tagged with its Offer, so this one shared listener can find the offer for
	 * any row.
	 */
	private class OfferAdapter extends DataRecyclerViewAdapter<Offer> implements View.OnClickListener {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_rewards;
        }

        @Override
        protected int getFooterLayout() {
        	return 0;
        }

        @Override
        protected void drawView(View view, int pos) {
            Offer offer = get(pos);
            view.setTag(offer);

            // Points aq2 at this row, so the id lookups below search inside it.
            aq2.recycle(view);

            Brand brand = offer.getBrand();
            // Requests the brand's "logo" icon at size 300. With no brand or no URL, the image
            // view is left as it is.
            String url = (brand != null)? brand.getIcon("logo", 300) : null;
            if (!TextUtils.isEmpty(url))
                aq2.id(R.id.image_brand).image(url);

            String name = offer.getReward().getName();
            aq2.id(R.id.text_name).text(name);
            
            // url is reused for the formatted expiry day; getExpire is read as epoch milliseconds.
            url = dateFormat.format(new Date(offer.getExpire()));
            aq2.id(R.id.text_expire).text(getString(R.string.reward_effective_date, url));
        }

        @Override
        protected void initView(View view, int pos) {
            // pos is the view type: every offer row (ITEM_TYPE_DATA, 0) opens its offer's detail;
            // a footer row would open the terms page, and only when its URL is non-empty.
            if (pos == 0) {
                view.setOnClickListener(this);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
                        if (!TextUtils.isEmpty(url))
                            WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
                    }
                });
            }
        }

		@Override
		public void onClick(View view) {
			// The tag was set in drawView for this position.
			Offer offer = (Offer) view.getTag();
			RewardDetailActivity.start(act, offer);
		}
	}
}
