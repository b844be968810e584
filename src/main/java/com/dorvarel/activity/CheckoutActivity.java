/*
 * Shows the current order from the shared OrderManager as an expandable list, lets the user remove
 * items, and submits the order to the server. init reads whether the screen was opened from a
 * placed order, sets up the views and store header, then turns each OrderItem into an
 * OrderItemHelper. Each helper's main sub-item is a group row and its other sub-items are child
 * rows. Removing an item changes the manager, rebuilds the list and total, and leaves the screen
 * once the order is empty. Placing the order posts the storeId and items as JSON; on success it
 * finishes, then opens the drawer's pre-orders page and the order detail.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Order;
import com.dorvarel.data.OrderItem;
import com.dorvarel.data.Store;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.manager.OrderManager;
import com.dorvarel.order.OrderItemHelper;
import com.dorvarel.order.SubItem;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends BaseActivity
{
	private OrderItemAdapter adapter;
	/**
	 * Rebuilt in full from the manager by updateOrderItems; the adapter reads it, so
	 * notifyDataSetChanged must follow any change to it.
	 */
	private List<OrderItemHelper> checkoutItems;
	private static final String INTENT_PLACED_ORDER = "intent.placed.order";
	/**
	 * Comes from the intent extra set in start; when true, backToOrder reopens the order menu
	 * before finishing.
	 */
	private boolean fromDetail;

	@Override
	protected void init(Bundle savedInstanceState)
	{
		// Both are created before initView binds the adapter and updateOrderItems fills the list.
		adapter = new OrderItemAdapter();
		checkoutItems = new ArrayList<>();
		fromDetail = getBoolean(INTENT_PLACED_ORDER, false);

		initView();
		updateOrderItems();
	}

	private void updateOrderItems()
	{
		OrderManager mgr = OrderManager.getInstance();
		List<OrderItem> orderItems = mgr.getOrder().getOrderItems();
		checkoutItems.clear();
		for (OrderItem orderItem : orderItems)
		{
			OrderItemHelper helper = new OrderItemHelper(orderItem);
			checkoutItems.add(helper);
		}
		adapter.notifyDataSetChanged();
		// The total is shown as "$" joined to whatever getTotal returns.
		aq.id(R.id.text_total).text("$" + mgr.getOrder().getTotal());
	}

	private void initView()
	{
		initAppBar(R.id.toolbar, R.string.order_checkout);
		aq.id(R.id.list_item).adapter(adapter);
		// Only the continue button is marked activated; the place-order button is left as it is.
		aq.id(R.id.btn_continue_ordering).clicked(this, "continueOrderingClicked").getView().setActivated(true);
		aq.id(R.id.btn_place_order).clicked(this, "placeOrderClicked");

		OrderManager mgr = OrderManager.getInstance();
		Brand brand = mgr.getCurrentBrand();
		Store store = mgr.getCurrentStore();

		// The store header is shown only when both the brand and the store are known; replace
		// keeps repeated calls from stacking fragments.
		if (brand != null && store != null)
		{

			Fragment fragment = StoreHeaderFragment.newInstance(brand, store, true, false);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void continueOrderingClicked(View v)
	{
		backToOrder();
	}

	private void backToOrder()
	{
		// When true, a new OrderMenuActivity is started with the order's store id; in both cases
		// this screen finishes.
		if (fromDetail)
		{
			Order o = OrderManager.getInstance().getOrder();
			OrderMenuActivity.start(this, o.getStoreId(), o, false);
		}
		finish();
	}

	public void placeOrderClicked(View v)
	{
		OrderManager mgr = OrderManager.getInstance();

		if (!mgr.isEmpty())
		{
			Order order = mgr.getOrder();
			ajaxPlaceOrder(order);
		}
		else
		{
			// An empty order never reaches the network.
			showToast("Empty Order");
		}
	}

	private void ajaxPlaceOrder(Order order)
	{
		// Without an id the order is posted to the create path; with one it goes to an
		// order-specific path, e.g. id "A1" gives "/api/v1/menu/order/A1.json".
		String urlParam = "/api/v1/mx1/order.json";

		if (!TextUtils.isEmpty(order.getId()))
		{
			urlParam = "/api/v1/menu/order/" + order.getId() + ".json";
		}

		String host = StartupManager.getDefault().getElvoviaHost();

		// With no host configured, the request is skipped without any message.
		if (TextUtils.isEmpty(host))
		{
			return;
		}

		String url = host + urlParam;

		url = URLRecords.addUrlLocale(url);

		JSONObject jobj = createOrderJSONObject();

		if (jobj != null)
		{
			AjaxCallback<JSONObject> cb = new AjaxCallback<>();
			// The handler is resolved by name through reflection, so ajaxPlaceOrderCb must keep
			// its name and signature.
			cb.handler(this, "ajaxPlaceOrderCb");

			aq.progress(getProgressDialog()).auth(ah).post(url, jobj, JSONObject.class, cb);
		}
		else
		{
			showToast(R.string.msg_internal_error);
		}
	}

	public void ajaxPlaceOrderCb(String url, JSONObject json, AjaxStatus status)
	{
		if (json != null)
		{
			JSONObject orderjson = json.optJSONObject("data");
			if (orderjson != null)
			{
				Order order = Data.transform(Order.class, orderjson);
				if (order != null)
				{

					// The drawer starts before the detail, so the order detail sits on top and
					// checkout is no longer on the stack.
					finish();
					NavDrawerActivity.start(CheckoutActivity.this, NavDrawerActivity.Page.MY_PRE_ORDERS);
					OrderDetailActivity.start(CheckoutActivity.this, order);
				}
			}
		}
		else
		{
			AlertUtil.showAlertError(CheckoutActivity.this, status);
		}
	}

	/**
	 * Returns null when the order has no items array, which makes ajaxPlaceOrder show an
	 * internal-error toast instead of posting.
	 */
	private JSONObject createOrderJSONObject()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			OrderManager mgr = OrderManager.getInstance();
			Order order = mgr.getOrder();
			JSONArray itemArray = order.getOrderItemsJSONArray();

			if (itemArray == null)
			{
				return null;
			}
			// The store id is sent as a string.
			jsonObject.putOpt("storeId", String.valueOf(order.getStoreId()));
			jsonObject.putOpt("items", itemArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	protected int getLayout()
	{
		return R.layout.activity_checkout;
	}

	/**
	 * One group per OrderItemHelper, with its other sub-items as children; ids are plain positions
	 * and are not stable, because the list is rebuilt after each removal.
	 */
	private class OrderItemAdapter extends BaseExpandableListAdapter
	{

		@Override
		public int getGroupCount()
		{
			return checkoutItems == null ? 0 : checkoutItems.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return checkoutItems.get(groupPosition).getOthers().size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return checkoutItems.get(groupPosition).getMain();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return checkoutItems.get(groupPosition).getOthers().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Records whether the remove listener still has to be attached to this row.
			boolean newView = false;

			if (convertView == null)
			{
				newView = true;

				convertView = aq.inflate(convertView, R.layout.item_checkout, parent);
			}
			aq2.recycle(convertView);

			final SubItem bi = checkoutItems.get(groupPosition).getMain();
			final OrderItem orderItem = checkoutItems.get(groupPosition).getOrderItem();

			aq2.id(R.id.text_name).text(bi.getDisplay());
			aq2.id(R.id.text_price).text("$" + bi.getPrice());
			aq2.id(R.id.btn_remove).tag(orderItem);

			// the listener reads the item from the tag, so a recycled view keeps its listener
			if (newView)
			{
				aq2.id(R.id.btn_remove).clicked(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						final OrderItem tag = (OrderItem) v.getTag();
						AQUtility.debug("remove clicked");
						OrderManager mgr = OrderManager.getInstance();
						// After the removal the list and total are rebuilt; an order left empty
						// sends the user back through backToOrder.
						mgr.removeItem(tag);

						updateOrderItems();

						if (mgr.isEmpty())
						{
							backToOrder();
						}
					}
				});
			}

			// Each group is expanded as it is drawn, so sub-items always show and the list has no
			// collapsed state.
			if (parent instanceof ExpandableListView)
			{
				((ExpandableListView)parent).expandGroup(groupPosition);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = aq.inflate(convertView, R.layout.item_sub_item, parent);
			}
			aq2.recycle(convertView);

			final SubItem bi = checkoutItems.get(groupPosition).getOthers().get(childPosition);
			aq2.id(R.id.text_name).text(bi.getDisplay());
			aq2.id(R.id.text_price).text("$" + bi.getPrice());

				// The icon is chosen by tag: "dinein" wins when both "dinein" and "takeout" are
				// present, and any other tags, or none, hide it.
				List<String> tags = bi.getTags();

				if (tags != null && tags.size() > 0)
				{
					if (tags.contains("dinein"))
					{
						aq2.id(R.id.image_item).visible().image(R.drawable.ic_dine_in);
					}
					else if (tags.contains("takeout"))
					{
						aq2.id(R.id.image_item).visible().image(R.drawable.ic_take_away);
					}
					else
					{
						aq2.id(R.id.image_item).gone();
					}
				}
				else
				{
					aq2.id(R.id.image_item).gone();
				}

			// The divider shows only under the last child of a group.
			aq2.id(R.id.divider).visibility(isLastChild ? View.VISIBLE : View.GONE);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}
	}

	/**
	 * placedOrder is read back in init as fromDetail.
	 */
	public static void start(Context context, boolean placedOrder)
	{
		Intent intent = new Intent(context, CheckoutActivity.class);
		intent.putExtra(INTENT_PLACED_ORDER, placedOrder);
		context.startActivity(intent);
	}
}
