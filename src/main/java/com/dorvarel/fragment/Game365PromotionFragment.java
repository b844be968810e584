/*
 * Shows the lucky-draw promotion page: the spending target passed in at creation, a five-column
 * grid of brand logos and an embedded rewards web page. newInstance stores the target in the
 * arguments, and init reads it back and loads brands from the startup group before initView binds
 * the adapter to the grid. Each link button opens a configured URL in a web view screen and does
 * nothing when that URL is empty.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Image;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Group;
import com.dorvarel.util.StartupManager;

import java.util.List;

public class Game365PromotionFragment extends BaseFragment {
	/**
	 * Argument key that links newInstance to init.
	 */
	private static final String INTENT_BASE = "intent.base";
	
	private List<Brand> brands;
	private double base;
	private BrandAdapter adapter;
	
	public static Game365PromotionFragment newInstance(double base) {
		Bundle args = new Bundle();
		args.putDouble(INTENT_BASE, base);
		
		Game365PromotionFragment f = new Game365PromotionFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void init(Bundle intent) {
		super.init(intent);
		
		// Falls back to 0 when the argument is absent.
		base = intent.getDouble(INTENT_BASE, 0);
		Group group = StartupManager.getDefault().getGroup();
		// Without a group, brands stays null and the adapter reports zero items.
		if (group != null) {
			// Asks for 15 randomized brands; the grid shows whatever list comes back.
			brands = group.getRandomizedBrands(15);
		}
		// Created before initView, which attaches it to the RecyclerView.
		adapter = new BrandAdapter();
		
		initView();
	}

	private void initView() {
		aq.id(R.id.btn_available_stores).clicked(this, "availableStoresClicked");
		aq.id(R.id.btn_lottery_steps).clicked(this, "lotteryStepsClicked");
		aq.id(R.id.text_description).visible();
		
		// The cast truncates, so 199.9 shows as HKD 199.
		aq.id(R.id.text_base).text("HKD " + (int) base);
		
		RecyclerView view = (RecyclerView) aq.id(R.id.recycler_brands).getView();
		view.setAdapter(adapter);
		// Five columns, so 15 brands fill three rows.
		view.setLayoutManager(new GridLayoutManager(act, 5));
		
		StartupManager.getDefault().getLotteryLicence();
		initWebView();
	}
	
	private void initWebView() {
		String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.REWARDS_LIST);
		// Without a configured URL, the web view is left unloaded.
		if (!TextUtils.isEmpty(url)) {
			aq.id(R.id.webview).getWebView().loadUrl(url);
		}
	}
	
	public void tcClicked(View v) {
		String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
		if (!TextUtils.isEmpty(url)) {
			WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
		}
	}
	
	public void availableStoresClicked(View v) {
		String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.AVAILABLE_STORES);
		if (!TextUtils.isEmpty(url)) {
			WebviewActivity.start(act, url, getString(R.string.available_stores));
		}
	}
	
	public void lotteryStepsClicked(View v) {
		String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_STEPS);
		if (!TextUtils.isEmpty(url)) {
			WebviewActivity.start(act, url, getString(R.string.lottery_step));
		}
	}
	
	private class BrandAdapter extends RecyclerView.Adapter<BrandViewHolder> {

		@Override
		public BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.item_reward_brand, parent, false);
			
			return new BrandViewHolder(view);
		}

		@Override
		public void onBindViewHolder(BrandViewHolder holder, int position) {
			// Matches getItemCount, which returns 0 for a null list.
			if (brands == null) {
				return;
			}
			
			Brand brand = brands.get(position);
			String url = "";
			Image logo = brand.getImage("logo");
			if (logo != null) {
				// Requests the 200-size variant of the logo icon.
				url = logo.getIcon(200);
			}
			
			// A missing logo or empty URL sets resource 0 rather than leaving the view unbound,
			// since holders are reused across positions.
			if (TextUtils.isEmpty(url)) {
				aq2.id(holder.logo).image(0);
			} else {
				aq2.id(holder.logo).image(url);
			}
		}

		@Override
		public int getItemCount() {
			return brands == null ? 0 : brands.size();
		}
	}
	
	private class BrandViewHolder extends RecyclerView.ViewHolder {
		public ImageView logo;
		public BrandViewHolder(View itemView) {
			super(itemView);
			// Looks up the logo view once per holder, so binding does not search the view tree
			// each time.
			logo = (ImageView) itemView.findViewById(R.id.image_logo);
		}
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_game365_promotion;
	}
}
