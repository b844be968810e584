/*
 * Shows one store's header: its name, a logo, the region and full address, the distance from the
 * last known location and a favourite toggle. The factories put the brand, the store and two flags
 * into the arguments. init reads them back, resolves the brand's style tags, binds click handlers
 * by method name and fills the views. updateFavorite also stores the store id as the bookmark
 * button's tag, and bookmarkClicked reads it when toggling through FavoriteManager. onResume and
 * requestUpdate refresh the icon and the distance.
 */
package com.dorvarel.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.location.LocationManager;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Store;
import com.dorvarel.data.Tag;
import com.dorvarel.manager.FavoriteManager;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.LocationUtil;
import com.dorvarel.util.StartupManager;

import java.util.List;

public class StoreHeaderFragment extends BaseFragment {

	private static final String KEY_BRAND = "key.brand";
	private static final String KEY_STORE = "key.store";
	private static final String KEY_CLICKABLE = "key.clickable";
	private static final String KEY_NO_FAVOUR_BUTTON = "key.no_favour_button";
	
	private Store store;
	private Brand brand;
	private boolean clickable;
	
	private List<Tag> styles;
	
	/**
	 * Set on the instance and kept in the arguments, so a fragment rebuilt from its arguments
	 * keeps the value.
	 */
	public boolean noFavourButton =false;
	
	public static StoreHeaderFragment newInstance(Brand brand, Store store) {
		return newInstance(brand, store, true);
	}
	
	public static StoreHeaderFragment newInstance(Brand brand, Store store, boolean clickable) {
		// This overload passes true for noFavourButton, so the bookmark is hidden by default and
		// only the four-argument factory can show it.
		return newInstance(brand, store, clickable, true);
	}
	
	
	public static StoreHeaderFragment newInstance(Brand brand, Store store, boolean clickable, boolean noFavourButton) {
		StoreHeaderFragment f = new StoreHeaderFragment();
		
		Bundle b = new Bundle();
		
		b.putSerializable(KEY_BRAND, brand);
		b.putSerializable(KEY_STORE, store);
		b.putBoolean(KEY_CLICKABLE, clickable);
		b.putBoolean(KEY_NO_FAVOUR_BUTTON, noFavourButton);
		
		f.setArguments(b);
		f.noFavourButton = noFavourButton;
		
		return f;
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_store_header;
	}
	
	@Override
	protected void init(Bundle b) {
		super.init(b);
		
		brand = (Brand) b.getSerializable(KEY_BRAND);
		store = (Store) b.getSerializable(KEY_STORE);
		clickable = b.getBoolean(KEY_CLICKABLE);
		// The value set by the factory is the fallback when the arguments lack the key.
		noFavourButton = b.getBoolean(KEY_NO_FAVOUR_BUTTON, noFavourButton);
		
		// brand must be non-null here, even though updateStoreInfo itself returns early on a null
		// brand.
		styles = transformToTags(brand.getStyles());
		
		initView();
	}
	
	private static List<Tag> transformToTags(List<String> ids) {
		return StartupManager.getDefault().getTags(ids);
	}
	
	private void initView() {
		// Both handlers are looked up by name, so headerClicked and bookmarkClicked must stay
		// public and take one View.
		aq.id(R.id.container_store_header).clicked(this, "headerClicked");
		aq.id(R.id.btn_bookmark).clicked(this, "bookmarkClicked");
		
		updateStoreInfo();
		
		if(noFavourButton) {
			aq.id(R.id.btn_bookmark).gone();
			aq.id(R.id.btn_arrow).visible();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the icon on resume, so favourite changes made on other screens show up.
		updateFavorite();
	}
	
	public void headerClicked(View v) {
		if (clickable) {
			StoreDetailActivity.start(act, brand.getId(), store);
		}
	}
	
	public void bookmarkClicked(View v) {
		// updateFavorite put this id on the view's tag, so the toggle acts on the store shown.
		Long storeId = (Long) v.getTag();
		

		final ProgressDialog progress = act.getProgressDialog();
		
		final FavoriteManager fm = FavoriteManager.getInstance();
		
		FavoriteManager.ToggleBookmarkCallback listener = new FavoriteManager.ToggleBookmarkCallback() {
			
			@Override
			public void onFinish(boolean resp, AjaxStatus status) {
				// Every callback path dismisses the progress dialog. A successful toggle redraws
				// the icon, and a failure shows the error taken from the status.
				if (resp) {
					progress.dismiss();
					updateFavorite();
				} else {
					progress.dismiss();
					AlertUtil.showAlertError(act, status);
				}
			}

			@Override
			public void onBusy() {
				progress.dismiss();
			}
		};

		// The current favourite state decides the direction: a saved store is removed, any other
		// store is added.
		if (fm.containsStore(storeId)) {
			progress.show();
			fm.removeStore(act, ah, storeId, listener);
		} else {
			progress.show();
			fm.addStore(act, ah, storeId, listener);
		}
	}

	private void updateStoreInfo() {
		if (store == null || brand == null) {
			return;
		}
		
		aq.id(R.id.text_store_name).text(store.getName());
		
		String url = null;
		
		Image image = brand.getImage("logo");

		if (image != null) {
			url = image.getIcon(200);
		}
		
		// check if store logo exist
		String storeIcon = store.getIcon("logo", 300);
		// A store logo at size 300 overrides the brand logo at size 200. With neither, the image
		// view is left unchanged.
		if (!TextUtils.isEmpty(storeIcon)) {
			url = storeIcon;
		}
		
		if (!TextUtils.isEmpty(url)) {
			aq.id(R.id.image_brand).image(url);
		}

		String address = "";
		String desc = "";
		
		Location location = store.getLocation();
		
		
		if (location != null) {
			address = location.getRegion();
			desc = location.getFull();
			String note = location.getNote();
			
			if (!TextUtils.isEmpty(note)) {
				// A non-empty note is appended in brackets, so a full address "X" with note "Y"
				// becomes "X (Y)".
				desc = String.format("%s (%s)", desc, note);
			}
		}
		
		if (TextUtils.isEmpty(address)) {
			aq.id(R.id.text_address).text("N/A");
		} else {
			aq.id(R.id.text_address).text(address);
		}
		
		aq.id(R.id.text_address_full).text(desc);

		updateFavorite();
		updateDistance();
	}

	private void updateFavorite() {
		boolean contains = FavoriteManager.getInstance().containsStore(store.getId());
		
		int drawable = contains ? R.drawable.ic_liked : R.drawable.ic_like;
		
		aq2.id(R.id.btn_bookmark).tag(store.getId()).image(drawable);
	}
	
	private void updateDistance() {
		android.location.Location location = LocationManager.getInstance().getLastLocation();
		
		Location storeLocation = store.getLocation();
		
		if (storeLocation != null && location != null) {
			// The distance is rounded up to whole metres. Above 1000 it is shown in whole
			// kilometres by integer division, so 1500 m gives "1km", while exactly 1000 m stays
			// "1000m".
			int meter = (int)Math.ceil(LocationUtil.distanceBetween(storeLocation.getLatitude(), storeLocation.getLongitude(), location.getLatitude(), location.getLongitude()));
			
			String text = meter > 1000 ? meter/1000 + "km" : meter + "m";
			
			aq.id(R.id.text_distance).text(text).visible();
		} else {
			// The distance is hidden when the store has no location or no last location is known.
			aq.id(R.id.text_distance).gone();
		}
	}

	public void requestUpdate() {
		updateFavorite();
		updateDistance();
	}
}
