/*
 * Extends OffersFragment to show the user's own offers as a card stack with an index/count label,
 * share and list menu actions, and an empty state. Offers are fetched sorted from the offer
 * endpoint on every resume and again from refreshUI once qrRefresh minutes have passed since the
 * last successful load. A refreshing flag drops overlapping requests, and background reloads skip
 * the progress dialog and error alerts. The callback rebuilds the cards only when same() reports a
 * different list; otherwise it updates them in place. The current field, set from the pager
 * position, picks the offer to share.
 */
package com.dorvarel.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.MyOfferActivity;
import com.dorvarel.activity.MyRewardsActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Offer;
import com.dorvarel.data.OfferExtra;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.AnimUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareRewardHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOffersFragment extends OffersFragment {

	/**
	 * Index into offers of the card on screen; onPageSelected derives it from the pager position.
	 */
	private int current;
	private MenuItem menuShare;
	private MenuItem menuList;
	/**
	 * Minutes between timed reloads, taken from startup settings; zero or less turns timed reloads
	 * off.
	 */
	private int qrRefresh;

	public static MyOffersFragment newInstance(){
		MyOffersFragment fragment = new MyOffersFragment();				
		return fragment;
	}

	protected void init(Bundle savedInstanceState) {		
		super.init(savedInstanceState);
		current = 0;
		// This runs before the menu exists; updateMenuVisibility's null checks cover that, and
		// onCreateOptionsMenu applies the visibility later.
		updateCount();

		setHasOptionsMenu(getMenu() != 0);
		AnimUtil.startBackgroundAnim(aq.id(R.id.image_gradient).getView());
		
		qrRefresh = StartupManager.getDefault().getQrRefresh();
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_my_offers;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getMenu(), menu);
		menuShare = menu.findItem(R.id.menu_share);
		menuList = menu.findItem(R.id.menu_list);
		updateMenuVisibility();
		super.onCreateOptionsMenu(menu, inflater); 	

	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()){

		case R.id.menu_share:
			shareClicked();
			return true;
		case R.id.menu_list:
			listClicked();
			return true;
		case R.id.menu_profile_qr : 
			NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
			return true;	
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected int getMenu() {
		return R.menu.my_rewards_menu;
	}

	//auto refresh count down
	@Override
	protected int getUIRefreshInterval(){
		//10 seconds
		return 10*1000;
	}

	/**
	 * Time of the last successful load; a failed request leaves it unchanged, so the next timer
	 * tick tries again.
	 */
	private long lastUpdate = 0;
	@Override
	protected void refreshUI(){
		super.refreshUI();
		long now = System.currentTimeMillis();
		// With qrRefresh 5 the limit is 300000 ms, and since refreshUI ticks every 10 seconds the
		// reload starts within about 10 seconds after that.
		if(qrRefresh > 0 && now - lastUpdate > qrRefresh * 60 * 1000){
			AQUtility.debug("time to refresh");
			ajaxRewards(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ajaxRewards(false);
	}

	private boolean refreshing = false;
	/**
	 * Remembers whether the request in flight is a background reload, so the callback can keep
	 * failures silent.
	 */
	private boolean refreshQr = false;

	private void ajaxRewards(boolean refreshQr) {
		// A request already in flight makes this call a no-op; the callback clears the flag.
		if(refreshing) return;

		refreshing = true;
		this.refreshQr = refreshQr;
		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/offer.json");
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("sort", 2);

		if(!refreshQr){
			// Only foreground loads show the progress dialog.
			aq.progress(act.getProgressDialog());
		}
		aq.auth(ah).get(url, params, JSONObject.class, this, "ajaxRewardsCb");
	}

	public void ajaxRewardsCb(String url, JSONObject json, AjaxStatus status) {
		// Cleared first so a later request is allowed even when this one failed.
		refreshing = false;
		if(json != null){	
			lastUpdate = System.currentTimeMillis();
			JSONArray data = json.optJSONArray("data");

			if (data != null) {
				List<Offer> offers = Data.transform(Offer.class, data);
				// When the list is unchanged per same(), the cards are kept and only their data
				// and the empty state are updated.
				if(!same(this.offers, offers)){
					this.offers = offers;
					setOfferCards(offers, false);
				}
				else{
					showEmptyOffer(offers == null || offers.isEmpty());					
					this.offers = offers;
					updateOffers(offers);
				}
			}
			else{
				// A reply without a data array shows the empty state but keeps the previous offers
				// field.
				showEmptyOffer(true);
			}
		}
		else{
			// Background reload failures show no alert.
			if(!refreshQr){
				AlertUtil.showAlertError(act, status);
			}
		}

		refreshQr = false;
	}

	protected void updateCount(){
		int count = this.offers == null ? 0 : this.offers.size();
		// The index starts at 1 when there are offers, so 4 offers read "1" and "/4"; none reads
		// "0" and "/0".
		aq.id(R.id.tv_reward_index).text(String.valueOf(count > 0 ? 1 : 0));
		aq.id(R.id.tv_reward_count).text("/" + count);

		updateMenuVisibility();
	}

	private void updateMenuVisibility(){
		int count = this.offers == null ? 0 : this.offers.size();
		if(menuShare != null) menuShare.setVisible(count > 0);
		if(menuList != null) menuList.setVisible(count > 0);
	}




	@Override
	public void setOfferCards(List<Offer> offers, boolean append){
		// With append true the cards are left as they are and only the counter and menu are
		// refreshed.
		if(!append){
			if (offers == null || offers.isEmpty()) {
				showEmptyOffer(true);
			}
			else{
				showEmptyOffer(false);
				super.setOfferCards(offers, append);
			}				
		}	
		updateCount();
	}

	private void showEmptyOffer(boolean empty){
		if(empty){
			aq.id(R.id.empty_default_offer).visibility(View.VISIBLE);
			aq.id(R.id.stack).visibility(View.GONE);
			aq.id(R.id.btn_how_to_draw).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View b) {
					GameInfoActivity.start(act, LotteryManager.getBase());
				}
			});
			// Tints the empty-state background with the primary colour using multiply blending,
			// through aq2.
			aq2.id(R.id.image_bg_reward).getImageView().setColorFilter(ContextCompat.getColor(act, R.color.app_primary_color), PorterDuff.Mode.MULTIPLY);
		}
		else{
			aq.id(R.id.stack).visibility(View.VISIBLE);
			aq.id(R.id.empty_default_offer).visibility(View.GONE);
		}
	}

	public void onPageSelected(int position) {
		if(offers != null && !offers.isEmpty()){
			// Pager positions count from the last offer: with 5 offers, position 0 gives current 4
			// and the label "5".
			current = offers.size() - position - 1;
			aq.id(R.id.tv_reward_index).text(String.valueOf(current + 1));
		}
		else{
			aq.id(R.id.tv_reward_index).text("0");
		}
	}

	/**
	 * The list action depends on the host: MyOfferActivity switches to rewards, MyRewardsActivity
	 * toggles its view.
	 */
	private void listClicked(){
		AQUtility.debug("list clicked");
		if(act instanceof MyOfferActivity){
			((MyOfferActivity)act).switchToMyRewards(false);
		}
		else if(act instanceof MyRewardsActivity){
			((MyRewardsActivity)act).switchView();
		}

	}

	private void shareClicked(){
		AQUtility.debug("send gift clicked");
		// Bounds-checks current so a shrunken list yields no offer instead of an index error.
		Offer offer = (offers != null && offers.size() > 0 && current < offers.size()) ? offers.get(current) : null;
		if(offer != null ){
			OfferExtra extra = offer.getExtra();
			// An offer with no extra or not marked transferable is refused with an alert.
			if (extra == null || !extra.isTransaferrable()) {
				AlertUtil.showAlert(act, null, getString(R.string.msg_reward_not_transferrable));
				return;
			}

			ShareRewardHelper helper = new ShareRewardHelper(act, offer);
			helper.getLink(act, ah, act.getProgressDialog(), new ShareHelper.OnGetLinkListener() {
				@Override
				public void onGetLink(ShareHelper helper, String url, AjaxStatus status) {
					// A null status counts as code 0 and takes the error path; a 200 reply with an
					// empty link shows the generic error.
					int code = status == null ? 0 : status.getCode();
					if(code == 200){
						if(!TextUtils.isEmpty(url))
							helper.share(url);
						else
							AlertUtil.showGenericErrorAlert(act);
					}
					else{
						AlertUtil.showAlertError(act, status);
					}
				}					
			});

		}
	}

}
