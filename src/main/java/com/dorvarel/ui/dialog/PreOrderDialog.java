/*
 * Builds the dialogs for choosing items from the item group of a UserSelection: a single-choice
 * list, and a multi-item list with quantities and delete buttons. Both factories load the group's
 * published items into an adapter and put a Header with a title above it. They hand the list to
 * the builder with the caller's click listener and pick the negative button from the group and
 * selection state. The adapters read the same UserSelection on every render, so a row's highlight,
 * quantity and delete button reflect the selection at the moment the list is redrawn.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.order.UserSelection;

public class PreOrderDialog {

	public static Dialog createDialog(Context context, UserSelection selection, final ListContent.OnItemClickListener listener) {
		ItemGroup group = selection.getGroup();
		ItemAdapter adapter = new ItemAdapter(context, selection);
		adapter.set(group.getPublishedItem());
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setHeader(new Header(selection.getGroup().getName())).setItems(adapter, listener);
		// A modifier group gets a red OK button that reports through the item listener with a null
		// parent, item and view, and pos set to Dialog.BUTTON_NEGATIVE. That listener must use
		// those values to tell a button press from a row tap. Other groups get a gray cancel
		// button with no handler.
		if (group.isModifier()) {
			builder.setNegativeButton(R.string.ok,
					ButtonProperties.Style.RED,
					new ButtonProperties.OnClickListener() {
						@Override
						public boolean onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onItemClick(dialog, null, null, Dialog.BUTTON_NEGATIVE, null);
							}
							return true;
						}
					});
		} else {
			builder.setNegativeButton(R.string.cancel, ButtonProperties.Style.GRAY, null);
		}
		return builder.create();
	}

	public static Dialog createMultipleItemDialog(Context context, UserSelection selection, ListContent.OnItemClickListener listener, OnItemDeleteClickListener deleteListener, ButtonProperties.OnClickListener negativeBtnLisnter) {
		ItemGroup group = selection.getGroup();
		PageAdapter<Item> adapter = new MultiItemAdapter(context, selection, deleteListener);
		adapter.set(group.getPublishedItem());
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		String title = null;
		int max = group.getMax();
		// The title depends on the group maximum. A max of 100 uses the unlimited wording. Above
		// 1, for example max 3, select_items is formatted with the name and "3". A max of 1 or
		// less shows the bare group name.
		if (max == 100) {
			title = context.getString(R.string.select_items_unlimited, group.getName());
		} else if (max > 1) {
			title = context.getString(R.string.select_items, group.getName(), String.valueOf(group.getMax()));
		} else {
			title = group.getName();
		}
		builder.setHeader(new Header(title)).setItems(adapter, listener);
		if (negativeBtnLisnter != null) {
			// A completed combo gets OK in red, otherwise the button is cancel in gray, and both
			// call the caller's handler. With no handler, a plain gray cancel button is used.
			if (selection.isCombo() && selection.isCompleted()) {
				builder.setNegativeButton(R.string.ok, ButtonProperties.Style.RED, negativeBtnLisnter);
			} else {
				builder.setNegativeButton(R.string.cancel, ButtonProperties.Style.GRAY, negativeBtnLisnter);
			}
		} else {
			builder.setNegativeButton(R.string.cancel, ButtonProperties.Style.GRAY, null);
		}
		return builder.create();
	}

	public interface OnItemDeleteClickListener {
		public void onItemDeleteClicked(BaseAdapter itemAdapter, UserSelection selection, Item item);
	}

	private static class Header implements Component {

		private String	title;

		public Header(String title) {
			this.title = title;
		}

		@Override
		public void postInitView(BaseDialog dialog) {

		}

		@Override
		public void initView(View view) {
			TextView text_title = (TextView) view.findViewById(R.id.text_title);
			text_title.setText(title);
		}

		@Override
		public void setDialog(BaseDialog dialog) {

		}

		@Override
		public int getLayout() {
			return R.layout.dialog_pre_order_header;
		}
	}

	private static class ItemAdapter extends PageAdapter<Item> {
		private AGQuery		aq;
		private UserSelection	selection;

		public ItemAdapter(Context context, UserSelection selection) {
			aq = new AGQuery(context);
			this.selection = selection;
		}

		@Override
		protected View render(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = aq.inflate(view, R.layout.item_dialog_item, parent);
			}
			Item item = getItem(position);
			aq.recycle(view).tag(item);
			boolean isSelected = false;
			boolean noNeed = false;
			if (selection != null && selection.getItems() != null) {
				isSelected = selection.getItems().contains(item);
				noNeed = selection.isNoNeed();
			}
			aq.id(R.id.tv_item_name).text(item.getName());
			aq.id(R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(isSelected);
			// Both branches are set because rows are recycled, so skipping gone() would leave a
			// sold-out overlay on a reused row.
			if(item.isSoldOut()){
				aq.id(R.id.ll_soldout).visible();
			}else{
				aq.id(R.id.ll_soldout).gone();
			}
			// When the selection is marked no-need, the no-need item's price is highlighted even
			// if the item is not in the selection's items.
			if (noNeed && item.isNoNeedItem()) {
				aq.id(R.id.tv_order_price).getView().setSelected(true);
			}
			return view;
		}
	}

	public static class MultiItemAdapter extends PageAdapter<Item> {
		private AGQuery				aq;
		private OnItemDeleteClickListener	deleteClickListener;
		private UserSelection				selection;

		public MultiItemAdapter(Context context, UserSelection selection, OnItemDeleteClickListener deleteListener) {
			aq = new AGQuery(context);
			this.selection = selection;
			this.deleteClickListener = deleteListener;
		}

		@Override
		protected View render(int position, View view, ViewGroup parent) {
			boolean firstCreate = false;
			if (view == null) {
				view = aq.inflate(view, R.layout.item_dialog_multi_item, parent);
				firstCreate = true;
			}
			Item item = getItem(position);
			aq.recycle(view).tag(item);
			// The delete handler is bound only once per inflated row. Later renders just retag the
			// button with the current item, which deleteClicked reads back.
			if (firstCreate) {
				aq.id(R.id.btn_delete).clicked(this, "deleteClicked");
			}
			boolean isSelected = false;
			boolean isNoNeeded = false;
			if (selection != null && selection.getItems() != null) {
				isSelected = selection.getItems().contains(item);
				isNoNeeded = selection.isNoNeed();
			}
			int quantity = selection.getQuantity(item);
			// A quantity above zero colors the indicator and count with the primary color and
			// shows delete. Zero grays them and makes delete INVISIBLE, which keeps its space so
			// the row layout does not shift.
			if (quantity > 0) {
				aq.id(R.id.qty_indicator).backgroundColorId(R.color.app_primary_color);
				aq.id(R.id.text_quantity).textColorId(R.color.app_primary_color);
				aq.id(R.id.btn_delete).tag(item).visible();
			} else {
				aq.id(R.id.qty_indicator).backgroundColorId(R.color.gray_button);
				aq.id(R.id.text_quantity).textColorId(R.color.gray_button);
				aq.id(R.id.btn_delete).tag(item).invisible();
			}
			// Shows the count after a multiplication sign, so a quantity of 2 gives "×2".
			aq.id(R.id.text_quantity).text("×" + quantity);
			aq.id(R.id.tv_item_name).text(item.getName());
			aq.id(R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(isSelected);
			if(item.isSoldOut()){
				aq.id(R.id.ll_soldout).visible();
			}else{
				aq.id(R.id.ll_soldout).gone();
			}
			if (isNoNeeded && item.isNoNeedItem()) {
				aq.id(R.id.tv_order_price).getView().setSelected(true);
			}
			return view;
		}

		/**
		 * This method is referenced by name as a string in render, so renaming it means updating
		 * that binding. The item comes from the tag set on the button during the latest render.
		 */
		public void deleteClicked(View v) {
			Item item = (Item) v.getTag();
			deleteClickListener.onItemDeleteClicked(this, selection, item);
		}

	}
}
