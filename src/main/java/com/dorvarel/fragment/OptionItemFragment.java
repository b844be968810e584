/*
 * Shows one page of an option picker: the items of the group at a given index, taken from the
 * hosting OptionItemActivity. Taps are recorded in that activity's UserSelection for the same
 * index. A sold-out item only shows a toast, and the "no need" item clears all picks. Modifier
 * groups toggle items in and out; other groups hold at most one pick. After each change the list
 * redraws and the activity is notified.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.PageAdapter;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OptionItemActivity;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.order.UserSelection;
import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class OptionItemFragment extends BaseFragment {
	private static final String KEY_INDEX = "key.index";
	private int index;
	private ItemGroup itemGroup;
	private List<Item> items;
	private ItemAdapter adapter;
	
	public static OptionItemFragment newInstance(int index) {
		OptionItemFragment fragment = new OptionItemFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_INDEX, index);
		fragment.setArguments(args);
		return fragment;
	}
	
	private OptionItemActivity getOptionItemActivity() {
		return (OptionItemActivity)act;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);

		// The group index is read from the bundle under the key that newInstance wrote.
		index = savedInstanceState.getInt(KEY_INDEX);
		itemGroup = getOptionItemActivity().getItemGroups().get(index);
		items = itemGroup.getItems();
		
		adapter = new ItemAdapter();
		adapter.set(items);
		// itemClicked is found by name, so it must stay public with this signature.
		aq.id(R.id.list_item).adapter(adapter).itemClicked(this, "itemClicked");
	}
	
	public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
		// The tag was set in render for this row.
		Item item = (Item) view.getTag();
		
		if (item.isSoldOut()) {
			act.showToast(getString(R.string.item_is_sold_out, item.getName()));
			return;
		}
		
		OptionItemActivity activity = getOptionItemActivity();
		
		UserSelection userSelection = activity.getSelection(index);
		List<Item> selectItems = userSelection.getItems();
		// The selection list is created on first use and stored, so later taps change the same
		// list.
		if (selectItems == null) {
			selectItems = new ArrayList<Item>();
			userSelection.setItems(selectItems);
		}
		// In a modifier group, [A] plus a tap on B gives [A,B], and tapping A again gives [B]. In
		// any other group, [A] plus a tap on B gives [B], and tapping B again keeps [B].
		if (item.isNoNeedItem()) {
			userSelection.setNoNeed(true);
			selectItems.clear();
		} else {
			userSelection.setNoNeed(false);
			if (selectItems.contains(item)) {
				if (itemGroup.isModifier())
					selectItems.remove(item);
			} else {
				if (!itemGroup.isModifier()) {
					selectItems.clear();
				}
				selectItems.add(item);
			}
		}
		
		adapter.notifyDataSetChanged();
		
		activity.notifyItemSelected(userSelection, itemGroup, index);
	}
	
	/**
	 * Does nothing before init has created the adapter.
	 */
	public void notifyDataSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_option_item;
    }
	
	private class ItemAdapter extends PageAdapter<Item> {

		@Override
		protected View render(int pos, View view, ViewGroup parent) {
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (view == null) {
				view = aq.inflate(view, R.layout.item_option_item, parent);
			}
			Item item = getItem(pos);
			
			boolean selected = false;
			boolean noNeed = false;
			UserSelection userSelection = getOptionItemActivity().getSelection(index);
			if (userSelection != null) {
				List<Item> items = userSelection.getItems();
				if (items != null) {
					// The no-need flag is read only when a selection list exists.
					selected = items.contains(item);
					noNeed = userSelection.isNoNeed();
				}
			}

			aq2.recycle(view);
			aq2.tag(item);
			aq2.id(R.id.tv_item_name).text(item.getName());
			// The selected state on the price view marks the item as picked.
			aq2.id(R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(selected);

			Image image = item.getImage();
			if (image != null) {
				aq2.id(R.id.iv_order).image(image.getHero(200));
			}
			
			if (item.isSoldOut()) {
				aq2.id(R.id.ll_soldout).visible();
			} else {
				aq2.id(R.id.ll_soldout).gone();
			}
			
			// When no-need is set, the no-need item's price view is marked as selected.
			if (noNeed && item.isNoNeedItem()) {
				aq2.id(R.id.tv_order_price).getView().setSelected(noNeed);
			}
			return view;
		}
	
	}
}
