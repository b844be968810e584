/*
 * Dialog listing the published items of one item group so the user can pick from them into a
 * UserSelection. A modifier group allows several picks, each toggled on and off, and returns them
 * through a Confirm button. Any other group keeps one pick and closes as soon as it is made.
 * Results go to the OnClickListener as the selection's own list, or as the dialog's local list
 * when the selection has none.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.order.UserSelection;

import java.util.ArrayList;
import java.util.List;

public class ItemGroupDialog extends BaseDialog implements AdapterView.OnItemClickListener  {
	private ItemAdapter adapter;
	private ListView listView;
	private List<Item> selectedItems;
	private AGQuery aq;
	private AGQuery aq2;
	private OnClickListener listener;
	private UserSelection userSelection;
	
	public ItemGroupDialog(Context context, UserSelection userSelection, OnClickListener listener) {
		super(context);
		aq = new AGQuery(context);
		aq2 = new AGQuery(context);
		this.listener = listener;
		this.userSelection = userSelection;
		setTitle(userSelection.getGroup().getName());
		init();
	}

	private void init() {
		selectedItems = new ArrayList<Item>();
		adapter = new ItemAdapter();
		ItemGroup group = userSelection.getGroup();
		adapter.set(group.getPublishedItem());
		LinearLayout.LayoutParams params;
		// More than 7 items caps the list at 400 dp so it scrolls; 7 or fewer let it wrap its
		// rows.
		if (adapter.getCount() > 7) {
			params = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AQUtility.dip2pixel(context, 400));
		} else {
			params = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		viewContainer.setLayoutParams(params);
		listView = (ListView) findViewById(R.id.list_dialog);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Modifier groups confirm explicitly; other groups close as soon as an item is picked, so
		// they only get a Cancel button.
		if (group.isModifier()) {
			setButton(ButtonPos.RIGHT, R.string.confirm, true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					completeSelection();
					dismiss();
				}});
		} else {
			setButton(ButtonPos.LEFT, R.string.cancel, false, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's Item comes from the tag set in render, not from the adapter position.
		Item item = (Item) view.getTag();
		if (item.isSoldOut())
        {
			Toast.makeText(context, context.getString(R.string.item_is_sold_out, item.getName()), Toast.LENGTH_SHORT).show();
            return;
        }
		ItemGroup group = userSelection.getGroup();
		List<Item> userItems = userSelection.getItems();
		// Without a list on the selection, the picks land in the dialog's own list.
		if (userItems == null)  {
			userItems = selectedItems;
		}
		// A no-need pick clears every chosen item and closes the dialog, even in a modifier group.
		// In a modifier group holding [A], tapping A gives [] and tapping B gives [A, B], and the
		// list refreshes. In a plain group holding [A], tapping B gives [B] and tapping A keeps
		// [A], and both close.
		if (item.isNoNeedItem()) {
			userSelection.setNoNeed(true);
			userItems.clear();
		} else {
			userSelection.setNoNeed(false);
			if (userItems.contains(item)) {
				if (group.isModifier()) {
					userItems.remove(item);
				}
			} else {
				if (!group.isModifier()) {
					userItems.clear();
				}
				userItems.add(item);
			}
		}
		
		if (group.isModifier() && !item.isNoNeedItem()) {
			adapter.notifyDataSetChanged();
		} else {
			completeSelection();
			dismiss();
		}
	}
	
	private void completeSelection() {
		if (null != listener) {
			listener.onClick(
					ItemGroupDialog.this, userSelection.getItems() != null ? userSelection.getItems() : selectedItems);
		}
	}

	@Override
	public int getViewLayout() {
		return R.layout.dialog_item_group;
	}

	private class ItemAdapter extends PageAdapter<Item> {
		@Override
		protected View render(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = aq.inflate(view, R.layout.item_dialog_item, parent);
			}
			Item item = getItem(position);
			aq2.recycle(view).tag(item);
			boolean selected = false;
			boolean nondNeed = false;
			// Highlighting reads only the selection's own list, so picks kept in the dialog's
			// local list are not marked as selected.
			if (userSelection != null && userSelection.getItems() != null) {
				selected = userSelection.getItems().contains(item);
				nondNeed = userSelection.isNoNeed();
			}
			aq2.id(R.id.tv_item_name).text(item.getName());
			aq2.id(R.id.tv_order_price).text("$" + item.getPrice())
						.getView().setSelected(selected);
			
	    	if(item.isSoldOut())
	    	{
	    		aq2.id(R.id.ll_soldout).visible();
	    	}else
	    	{
	    		aq2.id(R.id.ll_soldout).gone();
	    	}
			// When no-need is set, the no-need row's price view is marked selected even though the
			// chosen list is empty.
			if (nondNeed && item.isNoNeedItem()) {
				aq2.id(R.id.tv_order_price).getView().setSelected(true);
			}
			return view;
		}
	}
	
	public interface OnClickListener {
		public void onClick(DialogInterface dialog, List<Item> selectedItems);
	}
}
