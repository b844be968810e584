/*
 * Shows a how-to-play screen whose rows open web pages in WebviewActivity. Each URL is looked up
 * from StartupManager by link type, and a handler opens nothing when its URL is empty. newInstance
 * stores the base value in the arguments bundle under INTENT_BASE.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.StartupManager;

public class WowHowToPlayFragment extends BaseFragment {

	private static final String INTENT_BASE = "intent.base";
	
	private double base;
	
	public static WowHowToPlayFragment newInstance(double base) {
		WowHowToPlayFragment fragment = new WowHowToPlayFragment();
		Bundle bundle = new Bundle();
		bundle.putDouble(INTENT_BASE, base);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		
		base = savedInstanceState.getDouble(INTENT_BASE, 0);
		
		initView();
	}

	private void initView() {
		// AQuery invokes these handlers by method name, so renaming a method silently breaks its
		// click.
		aq.id(R.id.layout_available_stores).clicked(this, "availableStoresClicked");
		aq.id(R.id.layout_lottery_steps).clicked(this, "lotteryStepsClicked");
	}
	
	/**
	 * Opens the terms page in the same way, titled with the terms_and_condition string.
	 */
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
			WebviewActivity.start(act, url, getString(R.string.lottery_howToPlayTips));
		}
	}
	
    @Override
    protected int getContainerView() {
        return R.layout.fragment_wow_howtoplay;
    }
    
}
