/*
 * Shows one cake's details and lets the user order several copies of it, each with its own
 * optional greeting remark, before adding them to the shared basket. The remarks list is the
 * single source of quantity: its size drives the counter, the minus icon and the number of rows in
 * the RecyclerView adapter, and it starts with one empty entry. Plus and minus append or drop the
 * last entry, while row editing writes a validated string back into the list at the index stored
 * in the row's tag. Adding to the cart puts one copy of the cake per remark into the
 * CakeOrderManager singleton. A non-cancelable dialog then opens the basket or not, and finishes
 * the activity in both cases.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Image;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.CakePhotoActivity;
import com.dorvarel.activity.CakeShopBasketActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.manager.CakeOrderManager;
import com.dorvarel.ui.BadgeActionProvider;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CakePreorderDetailFragment extends BaseFragment {

	/**
	 * Argument key under which newInstance stores the serialized cake; init reads the cake back
	 * under the same key from the bundle it is given.
	 */
	private static final String KEY_CAKE = "key.cake";

	/**
	 * One entry per ordered copy: the size is the quantity, and each string is that copy's remark,
	 * with empty meaning none. init adds the first entry and minusClicked never removes below one,
	 * so the size stays at least one once init has run.
	 */
	private List<String> remarks = new ArrayList<>();
	private Item cake;
	private CakeOrderManager manager;
	private RemarkAdapter adapter;

	public static CakePreorderDetailFragment newInstance(Item cake) {
		CakePreorderDetailFragment fragment = new CakePreorderDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_CAKE, cake);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Set in onCreateOptionsMenu; its click listener opens the basket screen.
	 */
	private BadgeActionProvider mActionProvider;

	@Override
	protected int getContainerView() {
		return R.layout.fragment_cake_preorder_detail;
	}

	@Override
	protected int getMenu() {
		return R.menu.cake_menu;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cake_menu, menu);

		// The menu_cart item's action provider is cast to BadgeActionProvider, and tapping it
		// starts the basket activity from the host activity.
		final MenuItem menuItem = menu.findItem(R.id.menu_cart);
		mActionProvider = (BadgeActionProvider) MenuItemCompat.getActionProvider(menuItem);
		mActionProvider.setOnClickListener(0, new BadgeActionProvider.OnClickListener() {
			@Override
			public void onClick(int id) {
				CakeShopBasketActivity.start(act);
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		final MenuItem menuItem = menu.findItem(R.id.menu_cart);

		if (menuItem != null) {
			final View view = menuItem.getActionView();
			TextView textCartItemCount = (TextView) view.findViewById(R.id.tv_badge1);
			// The badge counts every item held by the shared order manager, so three cakes added
			// shows "3", and a count of zero hides the badge.
			int count = CakeOrderManager.getInstance().getItems().size();
			if (count > 0) {
				textCartItemCount.setText(String.valueOf(count));
				textCartItemCount.setVisibility(View.VISIBLE);
			} else {
				textCartItemCount.setVisibility(View.GONE);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// A cart tap that reaches this point is consumed with only a debug log; navigation
			// happens in the action provider's listener.
			case R.id.menu_cart:

				AQUtility.debug("menu_cart");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void init(Bundle savedState) {
		super.init(savedState);

		// Order matters here: manager, cake and the first empty remark must exist before initView,
		// because updateCakeDetail reads cake and updateQuantity reads the size of remarks.
		manager = CakeOrderManager.getInstance();
		Bundle bundle = savedState;
		cake = (Item) bundle.getSerializable(KEY_CAKE);
		remarks.add("");
		// The options menu is enabled only when getMenu returns a nonzero resource id, which here
		// is the cart menu.
		setHasOptionsMenu(getMenu() != 0);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The four click targets are bound by method name, so minusClicked, plusClicked,
	 * addToCartClicked and pictureClicked must stay public, keep those names and take a View.
	 */
	private void initView() {
		updateCakeDetail();

		adapter = new RemarkAdapter();
		RecyclerView remarkRecycleView = (RecyclerView) aq.id(R.id.rv_cake_congrats).getView();
		// Nested scrolling is turned off so the list scrolls with the outer NestedScrollView
		// rather than by itself, and the call is limited to API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			remarkRecycleView.setNestedScrollingEnabled(false);
		}
		remarkRecycleView.setLayoutManager(new LinearLayoutManager(act));
		remarkRecycleView.setAdapter(adapter);

		updateQuantity();
		aq.id(R.id.btn_minus).clicked(this, "minusClicked");
		aq.id(R.id.btn_plus).clicked(this, "plusClicked");
		aq.id(R.id.btn_action).clicked(this, "addToCartClicked");
		aq.id(R.id.iv_preorder).clicked(this, "pictureClicked");
	}

	public void updateCakeDetail() {
		String url;
		String name;
		String modelId;
		double privilegePrice;
		double originalPrice;
		String desc;

		Image image = cake.getImage("default");
		// A cake without a "default" image gets an empty URL instead of a null.
		url = image != null ? image.getUrl() : "";
		name = cake.getName();
		modelId = cake.getBackendId();
		originalPrice = cake.getPrice0();
		privilegePrice = cake.getPrice();
		desc = cake.getDesc();

		aq.id(R.id.iv_preorder).image(url);
		aq.id(R.id.tv_preorder_title).text(name);
		aq.id(R.id.tv_preorder_subtitle).text(getString(R.string.cakepreoder_cakeModel) + modelId);
		aq.id(R.id.cake_remark).text(desc);

		// Both prices go through the same formatter but with opposite flags: false for the
		// privilege price and true for the original price.
		aq.id(R.id.tv_privilege_price).text(StringUtil.getPriceSpannableString(privilegePrice, false));
		aq.id(R.id.tv_original_price).text(StringUtil.getPriceSpannableString(originalPrice, true));
	}

	public void updateQuantity() {
		int quantity = remarks.size();

		// At a quantity of one the minus button gets the no-click drawable, matching minusClicked,
		// which will not go below one.
		if (quantity == 1) {
			aq.id(R.id.btn_minus).getImageView()
					.setImageDrawable(getResources().getDrawable(R.drawable.minus_outer_no_click));
		} else {
			aq.id(R.id.btn_minus).getImageView()
					.setImageDrawable(getResources().getDrawable(R.drawable.minus_outer_click));
		}
		aq.id(R.id.cake_count).text(String.valueOf(quantity));
	}

	public void minusClicked(View view) {
		// Only the last remark is dropped, so [a, b, c] becomes [a, b]. At one entry nothing is
		// removed, but the counter, the rows and the keyboard are still refreshed.
		if (remarks.size() > 1) {
			remarks.remove(remarks.size() - 1);
		}
		updateQuantity();
		adapter.notifyDataSetChanged();
		closeKeyboard();
	}

	public void plusClicked(View view) {
		// Appends an empty remark, which adds one to the quantity and adds one unlabelled row at
		// the end.
		remarks.add("");
		updateQuantity();
		adapter.notifyDataSetChanged();
		closeKeyboard();
	}

	public void addToCartClicked(View view) {
		addCakesToCart();
		showSucceedBasketDialog();
	}

	private void addCakesToCart() {
		// Each remark yields its own copy of the cake, so remarks ["", "Happy"] add two separate
		// items, one with no remark and one with "Happy". Setting the remark on the copy leaves
		// the fragment's own cake unchanged.
		for (String remark : remarks) {
			Item cakeCopy = cake.copy();
			cakeCopy.setRemark(remark);
			manager.addCake(cakeCopy);
		}
	}

	public void showSucceedBasketDialog() {
		ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, int which) {
				// Positive opens the basket and then finishes the host activity, negative only
				// finishes it, and true is returned for either button.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					CakeShopBasketActivity.start(act);
					act.finish();
				}
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					act.finish();
				}
				return true;
			}
		};

		BaseDialog.Builder builder = new BaseDialog.Builder(act);
		// The dialog cannot be cancelled, so the user has to pick one of the two buttons.
		builder.setCancelable(false).setShowConfirmLogo(true);
		builder.setMessage(getString(R.string.cake_join_shop_basket))
				.setPositiveButton(getString(R.string.go_shop_basket), listener)
				.setNegativeButton(getString(R.string.go_on_shop), listener);
		Dialog dialog = builder.create();
		aq.show(dialog);
	}

	public void pictureClicked(View view) {
		String name = cake.getName();
		Image image = cake.getImage("default");
		String url = image != null ? image.getUrl() : "";
		CakePhotoActivity.start(act, name, url);
	}

	/**
	 * After 300 ms the outer scroll view scrolls so the row's top sits at the top. The target is
	 * the list's y inside the scroll content plus the row's top inside the list, so a list at 800
	 * and a row at 150 scrolls to 950.
	 */
	private void scrollToRecycleViewItem(final View item) {
		AQUtility.postDelayed(new Runnable() {
			@Override
			public void run() {
				// y position of the list inside the scroll container
				int listY = (int) aq.id(R.id.rv_cake_congrats).getView().getY();

				NestedScrollView scrollView = (NestedScrollView) aq.id(R.id.scrollView).getView();
				int y = listY + item.getTop();
				AQUtility.debug("scroll to", y);
				scrollView.smoothScrollTo(0, y);
			}
		}, 300);
	}

	/**
	 * Reads remarks directly, so the row count is always its size. Each change to remarks is
	 * followed by notifyDataSetChanged, which rebinds every row.
	 */
	private class RemarkAdapter extends RecyclerView.Adapter<RemarkViewHolder> {

		public RemarkAdapter() {
		}

		@Override
		public RemarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_congrats, parent, false);
			return new RemarkViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RemarkViewHolder holder, int position) {
			// The tag holds the bound position. The holder's listeners cast it back to int to
			// choose which remark to change, so a row must be bound before its clicks can work.
			holder.itemView.setTag(position);
			// Labels are one-based: position 0 shows cake number 1, both in the header and in the
			// index label.
			holder.cakeNumber.setText(getString(R.string.cake_number, String.valueOf(position + 1)));
			holder.cakeIndex.setText(getString(R.string.cake_number, String.valueOf(position + 1)));
			holder.et_congrats.setHint(getString(R.string.add_remark, String.valueOf(position + 1)));

			String remark = remarks.get(position);
			// A filled remark shows its text, the filled cake icon, the delete icon and the index
			// label. An empty remark shows the add icon and hides delete and index.
			if (!TextUtils.isEmpty(remark)) {
				aq2.id(holder.et_congrats).text(remark);
				aq2.id(holder.ivEdit).visible().image(R.drawable.cake_black);
				aq2.id(holder.ivDel).visible();
				aq2.id(holder.cakeIndex).visible();
			} else {
				aq2.id(holder.et_congrats).text("");
				aq2.id(holder.ivEdit).visible().image(R.drawable.cake_add);
				aq2.id(holder.ivDel).gone();
				aq2.id(holder.cakeIndex).gone();
			}
			aq2.id(holder.wordsNumber).gone();
		}

		@Override
		public int getItemCount() {
			return remarks.size();
		}
	}

	/**
	 * Looks up the row's views once and attaches listeners that edit remarks at the index in the
	 * row tag, then rebind all rows.
	 */
	private class RemarkViewHolder extends RecyclerView.ViewHolder {
		public TextView wordsNumber;
		public TextView cakeNumber;
		public Button btn_save;
		public Button btn_delete;
		public EditText et_congrats;
		View containerEdit;
		View edit_congrats_view;
		public View inputView;
		TextView cakeIndex;
		public TextView tvError;
		public ImageView ivEdit;
		public ImageView ivDel;

		public RemarkViewHolder(View itemView) {
			super(itemView);

			containerEdit = itemView.findViewById(R.id.container_edit);
			edit_congrats_view = itemView.findViewById(R.id.edit_congrats_view);
			et_congrats = (EditText) itemView.findViewById(R.id.et_congrats);
			inputView = itemView.findViewById(R.id.container_remark_header);
			btn_delete = (Button) itemView.findViewById(R.id.btn_delete);
			btn_save = (Button) itemView.findViewById(R.id.btn_save);
			cakeNumber = (TextView) itemView.findViewById(R.id.tv_cake_number);
			wordsNumber = (TextView) itemView.findViewById(R.id.tv_words_number);
			ivEdit = (ImageView) itemView.findViewById(R.id.iv_edit);
			ivDel = (ImageView) itemView.findViewById(R.id.iv_del);
			cakeIndex = (TextView) itemView.findViewById(R.id.text_cake_index);
			tvError = (TextView) itemView.findViewById(R.id.tv_error);

			ivDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (int) itemView.getTag();
					// Clearing a remark keeps its row, so the quantity does not change.
					remarks.set(index, "");
					adapter.notifyDataSetChanged();
				}
			});

			btn_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// verify remark
					StringUtil.RemarkValidationResult result
							= StringUtil.isValidCakeRemark(et_congrats.getText().toString());

					// Each rejected result keeps the editor open and shows its rule text in red.
					// Only an accepted result hides the error and the editor, closes the keyboard
					// and stores the typed text at the row's index.
					switch (result) {
						case more_than_16_chinese_words:
							aq2.id(tvError).visible().textColorId(R.color.alert_red).text(R.string.cake_zh_rules);
							break;
						case more_than_20_mixing_words:
							aq2.id(tvError).visible().textColorId(R.color.alert_red).text(R.string.cake_en_rules);
							break;
						case more_than_30_english_characters:
							aq2.id(tvError).visible().textColorId(R.color.alert_red).text(R.string.cake_zh_en_rules);
							break;
						case invalid_symbols:
							aq2.id(tvError).visible().textColorId(R.color.alert_red)
									.text(R.string.cake_characters_format);
							break;
						default:
							aq2.id(tvError).gone();
							// save the remark
							aq2.id(containerEdit).gone();
							closeKeyboard();
							int index = (int) itemView.getTag();
							remarks.set(index, et_congrats.getText().toString());
							adapter.notifyDataSetChanged();
					}
				}
			});

			btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the delete icon, this also hides the editor and the error and closes
					// the keyboard. The stored remark becomes empty whatever was typed.
					int index = (int) itemView.getTag();

					aq2.id(tvError).gone();
					aq2.id(containerEdit).gone();
					closeKeyboard();
					remarks.set(index, "");
					adapter.notifyDataSetChanged();
				}
			});

			et_congrats.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					updateRemarkEditTextUI(RemarkViewHolder.this, hasFocus);

					// Gaining focus shows the grey character-rule hint and hides the length label
					// and the main action button, and losing focus shows those two again.
					if (hasFocus) {
						aq2.id(tvError).visible().textColorId(R.color.gary_text).text(R.string.cake_characters_rules);
						aq2.id(R.id.tv_congrats_length).gone();
						aq2.id(R.id.btn_action).gone();

						// make editText scroll to upper position
						scrollToRecycleViewItem(itemView);
					} else {
						aq2.id(R.id.tv_congrats_length).visible();
						aq2.id(R.id.btn_action).visible();
					}
				}
			});

			et_congrats.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Updates the live character count as the user types, using the String length
					// of the field's text.
					aq2.id(wordsNumber).text(getString(R.string.cake_words_number, String.valueOf(s.toString().length())));
				}
			});
		}

		private void updateRemarkEditTextUI(RemarkViewHolder vh, boolean hasFocus) {
			// The count shown when focus arrives comes from the stored remark, not from the field,
			// so an empty remark shows 0 until the text watcher fires.
			int pos = (int) vh.itemView.getTag();
			String remark = remarks.get(pos);
			boolean isEmpty = TextUtils.isEmpty(remark);
			int length = -1;
			if (!TextUtils.isEmpty(remark)) {
				length = remark.length();
			} else {
				length = 0;
			}
			changeEditTextHeight(vh, hasFocus);

			if (hasFocus) {
				vh.edit_congrats_view.setBackgroundResource(R.drawable.shape_rounded_orange_bg);
				aq2.id(vh.ivDel).gone();
				aq2.id(vh.ivEdit).gone();
				aq2.id(vh.inputView).visible();
				aq2.id(vh.containerEdit).visible();
				aq2.id(vh.wordsNumber).visible().text(getString(R.string.cake_words_number, String.valueOf(length)));
				aq2.id(vh.cakeIndex).gone();
			} else {
				vh.edit_congrats_view.setBackgroundResource(R.drawable.shape_rounded_gray_bg);
				aq2.id(vh.inputView).gone();
				aq2.id(vh.tvError).gone();
				// The icon follows the stored remark, not what is in the field, so unsaved text
				// still shows the add icon.
				aq2.id(vh.ivEdit).visible().image(isEmpty ? R.drawable.cake_add : R.drawable.cake_black);
				aq2.id(vh.containerEdit).gone();
				aq2.id(vh.wordsNumber).gone();

				if (isEmpty) {
					aq2.id(vh.cakeIndex).gone();
				} else {
					aq2.id(vh.cakeIndex).visible();
				}
			}
		}

		private void changeEditTextHeight(RemarkViewHolder vh, boolean hasFocus) {
			if (hasFocus) {
				ViewGroup.LayoutParams params = vh.et_congrats.getLayoutParams();
				// Layout params heights are in pixels, so a focused field gets a fixed 200 px
				// height, and an unfocused field wraps its content again.
				params.height = 200;
				vh.et_congrats.setLayoutParams(params);
			} else {
				ViewGroup.LayoutParams params = vh.et_congrats.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				vh.et_congrats.setLayoutParams(params);
			}
		}
	}
}
