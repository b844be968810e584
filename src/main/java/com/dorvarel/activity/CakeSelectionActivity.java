/*
 * Shows a grid of cakes loaded from a server menu, opens a cake's detail on tap, and guards
 * leaving the screen while the shared cake basket holds items. init empties the CakeOrderManager
 * basket, adds header and footer views to the grid, wires the views in initView, then requests the
 * store menu. The menu callback stores the first category and group in the manager and fills the
 * adapter with that group's items. onResume fetches the user's existing cake orders to show or
 * hide an order-count button, and invalidates the options menu so onPrepareOptionsMenu reloads the
 * basket size into the cart badge. That size, kept in cakeCount, decides whether back or Up asks
 * to clear the basket before finishing.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Category;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.data.Menu;
import com.dorvarel.data.Order;
import com.dorvarel.manager.CakeOrderManager;
import com.dorvarel.ui.BadgeActionProvider;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ImageUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.StringUtil;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CakeSelectionActivity extends BaseActivity
{
	/**
	 * Set in onCreateOptionsMenu; its click opens the basket screen.
	 */
	private BadgeActionProvider mActionProvider;
	private ImageView mScrollTipsIV;
	/**
	 * Created once in setUpScrollTipsDrawableAnimations and started only when the loaded group has
	 * more than six cakes.
	 */
	private AnimationDrawable mScrollTipsAnimation;

	private GridAdapter adapter;
	/**
	 * The list the adapter shows; aCakeSelected indexes into it by position, so it must stay the
	 * same list passed to adapter.set. It starts empty so initView can hand it to the adapter
	 * before the menu arrives.
	 */
	private List<Item> cakes = new ArrayList<>();
	/**
	 * Stays null until a response with a "data" object arrives; a later response without one keeps
	 * the previous menu.
	 */
	private Menu menu;
	/**
	 * Inflated in init; initView reads the header's child views without a null check, so init must
	 * inflate it first.
	 */
	private View mHeaderView;
	private View mFooterView;

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cake_menu, menu);
		final MenuItem menuItem = menu.findItem(R.id.menu_cart);
		// The cast only works if the cart item in the menu XML declares a BadgeActionProvider.
		mActionProvider = (BadgeActionProvider) MenuItemCompat.getActionProvider(menuItem);
		mActionProvider.setOnClickListener(0, new BadgeActionProvider.OnClickListener()
		{
			public void onClick(int id)
			{
				CakeOrderManager.getInstance();
				CakeShopBasketActivity.start(CakeSelectionActivity.this);
			}
		});
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ajaxMyOrder();
		// Makes the framework call onPrepareOptionsMenu again, so the badge and cakeCount pick up
		// basket changes made on other screens.
		invalidateOptionsMenu();
	}

	private void ajaxMyOrder()
	{
		String url = SECURE + "/api/v1/cake/order.json";

		url = URLRecords.addUrlLocale(url);

		// AQuery calls the callback by its name through reflection, so ajaxMyOrderCb must keep
		// this name, stay public and keep its signature.
		aq.progress(getProgressDialog()).auth(ah).get(url, null, JSONObject.class, this, "ajaxMyOrderCb");
	}

	/**
	 * A null json means the request failed and shows an alert; a response without a "data" array
	 * leaves the button unchanged.
	 */
	public void ajaxMyOrderCb(String url, JSONObject json, AjaxStatus status)
	{
		if (json != null)
		{
			JSONArray orders = json.optJSONArray("data");
			if (orders != null)
			{
				List<Order> os = Data.transform(Order.class, orders);
				AQUtility.debug("orders", os.size());

				updateMyOrderButton(os.size());
			}
		}
		else
		{
			AlertUtil.showAlertError(CakeSelectionActivity.this, status);
		}
	}

	/**
	 * For example, three orders show the button with "3", and zero orders hide it.
	 */
	private void updateMyOrderButton(int size)
	{
		if (size != 0)
		{
			aq.id(R.id.btn_action).visible();
			aq.id(R.id.tv_order_count).text(String.valueOf(size));
		}
		else
		{
			aq.id(R.id.btn_action).gone();
		}
	}

	/**
	 * Basket size captured the last time the options menu was prepared; onBackPressed and
	 * onOptionsItemSelected rely on it, so it is only as fresh as that last prepare.
	 */
	private int cakeCount;

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		final MenuItem alertMenuItem = menu.findItem(R.id.menu_cart);
		if (alertMenuItem != null)
		{
			final TextView tv1 = (TextView) alertMenuItem.getActionView().findViewById(R.id.tv_badge1);
			CakeOrderManager mgr = CakeOrderManager.getInstance();
			cakeCount = mgr.getItems().size();
			if (cakeCount > 0)
			{
				tv1.setText(String.valueOf(cakeCount));
			}
			else
			{
				tv1.setVisibility(View.GONE);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		initAppBar(R.id.toolbar, R.string.cakepreoder_title);
		// Every visit to this screen starts with an empty basket.
		CakeOrderManager.getInstance().clear();

		GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) aq.id(R.id.cakeselection_grid).getView();
		if (gridView != null)
		{
			mHeaderView = LayoutInflater.from(this).inflate(R.layout.list_header_cakeselection, null);
			if (mHeaderView != null)
			{
				// The header and footer are added here because initView, called below, reads views
				// inside the header.
				gridView.addHeaderView(mHeaderView);
			}

			mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_cakeselection, null);
			if (mFooterView != null)
			{
				gridView.addFooterView(mFooterView);
			}
		}

		// Created before initView, which binds it to the grid.
		adapter = new GridAdapter();

		initView();
		ajaxCakeMenu();

		track("Cake Preorder page");
	}

	private void ajaxCakeMenu()
	{
		String url = SECURE + "/api/v1/cake/store/103989.json";

		url = URLRecords.addUrlLocale(url);

		// Handled by name through reflection, the same as ajaxMyOrder.
		aq.progress(getProgressDialog()).auth(ah).get(url, null, JSONObject.class, this, "ajaxCakeMenuCb");
	}

	public void ajaxCakeMenuCb(String url, JSONObject json, AjaxStatus status)
	{
		if (json != null)
		{
			JSONObject store = json.optJSONObject("data");
			if (store != null)
			{
				menu = Data.transform(Menu.class, store.optJSONObject("menu"));

				String remark = store.optString("remark", "");
				// The remark defaults to an empty string, so a missing remark clears the subtitle.
				aq.id(R.id.textview_cakeslection_subtitle).text(remark);
			}

			if (menu != null)
			{
				List<ItemGroup> cakeGroups = menu.getGroups();

				if (cakeGroups != null && cakeGroups.size() > 0)
				{
					CakeOrderManager mgr = CakeOrderManager.getInstance();

					// The first category and first group become the basket context in the manager;
					// only the first group's items are listed.
					Category c = menu.getCategories().get(0);
					ItemGroup g = cakeGroups.get(0);
					mgr.setCategory(c);
					mgr.setGroup(g);

					// cakes is replaced by the group's list so that positions in aCakeSelected
					// match what the adapter shows.
					cakes = g.getItems();
					adapter.set(cakes);
					// For example, seven cakes start the hint animation and six do not; it also
					// needs setUpScrollTipsDrawableAnimations to have found the image view.
					if (cakes != null && mScrollTipsAnimation != null && mScrollTipsIV != null && cakes.size() > 6)
					{
						mScrollTipsAnimation.start();
					}
				}
			}
		}
		else
		{
			AlertUtil.showAlertError(CakeSelectionActivity.this, status);
		}
	}

	/**
	 * Invoked by name from itemClicked; position indexes cakes directly.
	 */
	public void aCakeSelected(AdapterView<?> parent, View view, int position, long id)
	{
		Item c = cakes.get(position);
		CakePreorderDetailActivity.start(this, c);
	}

	private void initView()
	{
		AQUtility.debug("init view");
		// Both handlers are bound by method-name strings, so renaming those methods breaks the
		// clicks.
		aq.id(R.id.btn_action).clicked(this, "myOrderClicked");
		aq.id(R.id.cakeselection_grid).adapter(adapter).itemClicked(this, "aCakeSelected");
		adapter.set(cakes);

		TextView headerTitle = (TextView) mHeaderView.findViewById(R.id.textview_cakeslection_title);
		TextView headerSubTitle = (TextView) mHeaderView.findViewById(R.id.textview_cakeslection_subtitle);

		if (mFooterView != null)
		{
			mFooterView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					tncClicked(v);
				}
			});
		}

		// Runs before the menu request returns, so the animation already exists when
		// ajaxCakeMenuCb tries to start it.
		setUpScrollTipsDrawableAnimations();
	}

	public void setUpScrollTipsDrawableAnimations()
	{
		mScrollTipsIV = (ImageView) aq.id(R.id.image_scrolldowntip).getView();
		if (mScrollTipsIV != null)
		{
			if (mScrollTipsAnimation == null)
			{
				// The drawable is built once and reused on later calls.
				mScrollTipsAnimation = ImageUtil.getScrollTipsAnimation(getResources());
			}
			mScrollTipsIV.setImageDrawable(mScrollTipsAnimation);
		}
	}

	public void tncClicked(View v)
	{
		// The terms page URL comes from the startup configuration for the CAKE_TC link type.
		WebviewActivity.start(this, StartupManager.getDefault().getUrl(StartupManager.LinkType.CAKE_TC), getString(R.string.terms_and_condition));
	}

	public void myOrderClicked()
	{
		CakeMyOrderActivity.start(this);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.activity_preorder_cakeselection;
	}

	public static void start(Context packageContext)
	{
		Intent i = new Intent(packageContext, CakeSelectionActivity.class);
		packageContext.startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				// With items in the basket, Up asks for confirmation instead of finishing at once.
				if (cakeCount > 0)
				{
					showClearBasketDialog();
				}
				else
				{
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Both buttons share one listener; only the positive button clears the basket and finishes,
	 * and any other button just closes the dialog.
	 */
	public void showClearBasketDialog()
	{
		ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener()
		{
			@Override
			public boolean onClick(final DialogInterface dialog, final int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					CakeOrderManager.getInstance().clear();
					CakeSelectionActivity.this.finish();
				}

				return true;
			}
		};

		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setMessage(getString(R.string.cake_exit_empty_cart))
				.setPositiveButton(getString(R.string.ok), listener)
				.setNegativeButton(getString(R.string.cancel), listener);

		Dialog d = builder.create();

		aq.show(d);
	}

	@Override
	public void onBackPressed()
	{
		// Same rule as the Up button: a non-empty basket needs confirmation before leaving.
		if (cakeCount > 0)
		{
			showClearBasketDialog();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Renders one cake per cell, reusing convertView; aq2 is recycled onto the cell so that each
	 * id lookup stays inside that cell.
	 */
	private class GridAdapter extends PageAdapter<Item>
	{
		@Override
		protected View render(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = aq.inflate(convertView, R.layout.item_cakeselection, parent);
			}

			Item i = getItem(position);
			aq2.recycle(convertView);
			aq2.id(R.id.textView_cakename).text(i.getName());

			// The original price is formatted with the flag set to true and the current price with
			// it set to false.
			aq2.id(R.id.textView_originalPrice).text(StringUtil.getPriceSpannableString(i.getPrice0(), true));
			aq2.id(R.id.textView_price).text(StringUtil.getPriceSpannableString(i.getPrice(), false));

			// Uses the item's "default" image at icon size 200.
			String img = i.getImage("default").getIcon(200);
			aq2.id(R.id.image_cake).image(img);

			return convertView;
		}
	}
}
