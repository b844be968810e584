/*
 * Lets the user build one order line from a category: the main item is fixed at position 0, and
 * each later option group gets a selection picked in a dialog. init builds one UserSelection per
 * item group that has published items, then opens the dialog for group 1 with autoNext set. Each
 * confirmed pick then opens the next group's dialog, skipping a modifier group whose preceding
 * group was left empty. The selections list and the adapter are shared by the list view, the
 * dialog listeners and the completeness checks. Add to cart hands the flattened items to
 * OrderManager and opens checkout.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.elvovia.base.data.PageAdapter;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Category;
import com.dorvarel.data.Item;
import com.dorvarel.data.ItemGroup;
import com.dorvarel.manager.OrderManager;
import com.dorvarel.order.UserSelection;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonFooter;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.ui.dialog.PreOrderDialog;

import java.util.ArrayList;
import java.util.List;

public class OptionItemActivity extends BaseActivity {
    /**
     * List adapter over the selections list, with one row per group showing the group name, the
     * chosen item names and a price or status text.
     */
    private class GroupAdapter extends PageAdapter<UserSelection> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Views are inflated only when there is nothing to recycle, and aq2 is then
                // rebound to the recycled or new row.
                convertView = aq.inflate(convertView, R.layout.item_option_item, parent);
            }
            aq2.recycle(convertView);

            UserSelection selection = getItem(position);
            ItemGroup itemGroup = selection.getGroup();
            aq2.id(R.id.tv_group_name).text(itemGroup.getName());
            aq2.id(R.id.tv_item_name).text(selection.getItemNames());

            // A real selection is checked before no-need, so a selection that has items shows
            // their names rather than the no-need label.
            if (selection.hasSelectedItem()) {
                aq2.id(R.id.tv_order_price).text("$" + selection.getTotal());
            }
            else if (selection.isNoNeed()) {
                aq2.id(R.id.tv_order_price).text("$" + selection.getTotal());
                aq2.id(R.id.tv_item_name).text(R.string.no_need);
            }
            else {
                String msg;
                // Only groups that are neither optional nor modifier are required, which matches
                // the rule in findUnselectedIndex.
                if (!itemGroup.isOptional() && !itemGroup.isModifier()) {
                    msg = getString(R.string.please_select);
                }
                else {
                    msg = getString(R.string.optional);
                }
                aq2.id(R.id.tv_order_price).text(msg);
            }

            return convertView;
        }

    }

    private static final String INTENT_CATEGORY = "intent.category";
    private static final String INTENT_MAIN_ITEM = "intent.main.item";
    private Category category;
    private Item mainItem;
    private GroupAdapter adapter;
    private List<ItemGroup> itemGroups;
    private List<UserSelection> selections;
    /**
     * Holds the most recently shown group dialog; the delete listener updates this dialog's button
     * rather than one passed to it.
     */
    private Dialog dialog;

    @Override
    protected int getLayout() {
        return R.layout.activity_option_item;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        category = get(Category.class, INTENT_CATEGORY);
        mainItem = get(Item.class, INTENT_MAIN_ITEM);
        // Both extras are required; without either, the activity closes before any selection state
        // is built.
        if (null == category || null == mainItem) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }

        initItemGroups();
        adapter = new GroupAdapter();
        adapter.set(selections);
        initView();

        updateNextButton();

        // Position 0 holds the preset main item, so the first dialog to auto-open is for group 1,
        // and the chain continues from there through onSelectedDialogItem.
        if (1 < selections.size()) {
            showGroupDialog(1, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        initAppBar(R.id.toolbar, category.getName());
        // Buttons
        aq.id(R.id.btn_next).clicked(this, "nextClicked");

        aq.id(R.id.list_option_items).adapter(adapter).itemClicked(this, "itemClicked");

    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the main item, already set in initItemGroups, so it cannot be edited.
        if (0 == position) {
            return;
        }
        UserSelection selection = selections.get(position);
        boolean isModifier = selection.getGroup().isModifier();
        if (isModifier) {
            // A modifier group can only be opened once the group just above it has an item
            // selected.
            if (!selections.get(position - 1).hasSelectedItem()) {
                return;
            }
        }
        showGroupDialog(position, false);
    }

    private void showGroupDialog(final int position, final boolean autoNext) {
        final UserSelection selection = selections.get(position);
        // Combo groups get an OK handler, and their dialog stays open across picks until OK is
        // pressed.
        final boolean hasOK = selection.isCombo();

        ButtonProperties.OnClickListener onClickListener = null;
        if (hasOK) {
            onClickListener = new ButtonProperties.OnClickListener() {
                @Override
                public boolean onClick(DialogInterface dialog, int which) {
                    // When OK is pressed on an incomplete combo, the partial picks are discarded
                    // and the list row is refreshed, instead of moving on.
                    if (selection.isCompleted()) {
                        onSelectedDialogItem(position, autoNext);
                    }
                    else {
                        selection.clear();
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            };
        }
        // Dialog
        ListContent.OnItemClickListener<Item> onItemClickListener = new ListContent.OnItemClickListener<Item>() {

            @Override
            public boolean onItemClick(DialogInterface dialog, AdapterView adapterView, Item selectedItem, int index,
                                       View view) {
                // When adapterView and selectedItem are both
                // null,
                // means user click the OK button.
                if (null == adapterView && null == selectedItem) {
                    onSelectedDialogItem(position, autoNext);
                    return true;
                }
                if (selectedItem.isSoldOut()) {
                    Toast.makeText(OptionItemActivity.this,
                            getString(R.string.item_is_sold_out, selectedItem.getName()), Toast.LENGTH_SHORT)
                            .show();
                    // Returning false keeps the dialog open so the user can pick another item.
                    return false;
                }
                boolean autoClose = true;
                ItemGroup group = selection.getGroup();
                List<Item> storedItems = selection.getItems();
                // Items start as null for every group except position 0, so the list is created on
                // first pick.
                if (null == storedItems) {
                    storedItems = new ArrayList<>();
                    selection.setItems(storedItems);
                }

                if (selectedItem.isNoNeedItem()) {
                    selection.setNoNeed(true);
                    storedItems.clear();
                    // Choosing no-need empties this group and also marks a modifier group that
                    // follows it as no-need.
                    deselectModifier(selection, position);
                }
                else {
                    selection.setNoNeed(false);
                    // Selected Item
                    if (selection.hasSelectedItem(selectedItem)) {
                        // Repeat
                        if (group.isRepeat()) {
                            // In repeat groups, picking an already chosen item adds it again; in
                            // combo groups it toggles the item off; in other groups it does
                            // nothing.
                            selection.addItem(selectedItem);
                        }
                        // Combo & Remove
                        else if (hasOK) {
                            selection.removeItem(selectedItem);
                        }
                    }
                    else {
                        boolean addItem = false;
                        int max = group.getMax();
                        // For max of one or less, the pick replaces any earlier one. The value 100
                        // counts as no limit. Otherwise a pick is added only while the count is
                        // below max: with max 3 and 3 chosen, a fourth is ignored.
                        if (max <= 1) {
                            selection.clear();
                            addItem = true;
                        }
                        else if (max > 1) {
                            if (max == 100) {
                                addItem = true;
                            }
                            else {
                                int count = selection.getSelectedItemCount();
                                if (count < max) {
                                    addItem = true;
                                }
                            }
                        }

                        if (addItem) {
                            selection.addItem(selectedItem);
                        }
                    }

                    // Combo dialogs stay open until the OK button is pressed
                    autoClose = !hasOK;
                }

                // Try to notify update for list view
                if (!autoClose && !selectedItem.isNoNeedItem()) {
                    if (null != adapterView) {
                        Adapter adapter = adapterView.getAdapter();
                        if (adapter instanceof PageAdapter) {
                            ((PageAdapter) adapter).notifyDataSetChanged();
                        }
                    }
                    updateDialogButton(dialog, selection);
                }
                else {
                    onSelectedDialogItem(position, autoNext);
                }
                return autoClose;
            }
        };
        // Called from the multiple-item dialog when a chosen item is removed; it updates the
        // dialog held in the field.
        PreOrderDialog.OnItemDeleteClickListener onItemDeleteClickListener = new PreOrderDialog.OnItemDeleteClickListener() {
            @Override
            public void onItemDeleteClicked(BaseAdapter adapter, UserSelection selection, Item item) {
                selection.removeItem(item);
                adapter.notifyDataSetChanged();
                updateDialogButton(dialog, selection);
            }
        };

        // Single Dialog
        if (selection.getGroup().getMax() <= 1) {
            dialog = PreOrderDialog.createDialog(this, selection, onItemClickListener);
        }
        else {
            dialog = PreOrderDialog.createMultipleItemDialog(this, selection, onItemClickListener,
                    onItemDeleteClickListener, onClickListener);
        }

        aq.show(dialog);
    }

    private void updateDialogButton(DialogInterface dialog, UserSelection selection) {
        // Does nothing unless the dialog is a BaseDialog whose footer is a ButtonFooter.
        if (!(dialog instanceof BaseDialog)) {
            return;
        }
        BaseDialog baseDialog = (BaseDialog) dialog;
        if (!(baseDialog.getFooter() instanceof ButtonFooter)) {
            return;
        }
        ButtonFooter buttonFooter = (ButtonFooter) baseDialog.getFooter();
        Button okBtn = buttonFooter.getNegativeButton();
        // The footer's negative button serves as OK once the selection is complete, and as Cancel
        // with inactive styling until then.
        if (selection.isCompleted()) {
            okBtn.setActivated(true);
            okBtn.setText(R.string.ok);
        }
        else {
            okBtn.setActivated(false);
            okBtn.setText(R.string.cancel);
        }
    }

    private void onSelectedDialogItem(int position, boolean autoNext) {
        aq.id(R.id.list_option_items).getListView().smoothScrollToPosition(position);
        updateNextButton();
        adapter.notifyDataSetChanged();
        if (autoNext) {
            // A result of 0 or below ends the chain, since getNextPosition returns -1 when no
            // group is left.
            position = getNextPosition(position);
            if (position > 0) {
                showGroupDialog(position, true);
            }
        }
    }

    /**
     * Adds up every selection's total, including the main item at position 0.
     */
    private double getTotal() {
        double total = 0;
        for (UserSelection selection : selections) {
            total += selection.getTotal();
        }
        return total;
    }

    private void updateNextButton() {
        if (hasCompletedSelection()) {
            aq.id(R.id.btn_next).text(R.string.add_to_cart).getView().setActivated(true);
        }
        else {
            aq.id(R.id.btn_next).text(R.string.pls_select_all_necessary_item).getView().setActivated(false);
        }
    }

    public void nextClicked(View view) {
        next();
    }

    private void next() {
        if (-1 == findUnselectedIndex()) {
            addToOrder();
        }
        else {
            showToast(R.string.pls_select_all_necessary_item);
        }
    }

    /**
     * Indexes into itemGroups and selections line up, because initItemGroups adds one selection
     * per group in order. A modifier group is skipped when the current group has no pick. For
     * example, with 4 groups where group 2 is a modifier and group 1 is empty, position 1 gives 3.
     */
    private int getNextPosition(int position) {
        int size = itemGroups.size();
        if (size > position + 1) {
            boolean isModifier = itemGroups.get(position + 1).isModifier();
            if (!isModifier) {
                return position + 1;
            }
            UserSelection selection = selections.get(position);
            if (selection.hasSelectedItem()) {
                return position + 1;
            }
            size = itemGroups.size();
            if (size > position + 2) {
                return position + 2;
            }
        }
        return -1;
    }

    public boolean hasCompletedSelection() {
        return -1 == findUnselectedIndex();
    }

    /**
     * Returns the first required group (neither optional nor modifier) that has neither items nor
     * a no-need choice, or -1 when all required groups are filled.
     */
    private int findUnselectedIndex() {
        for (int i = 0; i < selections.size(); i++) {
            UserSelection selection = selections.get(i);
            ItemGroup group = selection.getGroup();
            List<Item> items = selection.getItems();
            boolean hasItem = selection.isNoNeed() || (null != items && items.size() > 0);

            if ((!group.isOptional() && !group.isModifier()) && !hasItem) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears a following modifier when no-need was chosen. If the order is still incomplete,
     * next() then shows the reminder toast, because the same check fails again.
     */
    public void notifyItemSelected(UserSelection selection, ItemGroup group, int position) {
        deselectModifier(selection, position);

        if (!hasCompletedSelection()) {
            if (selection.isNoNeed() || !group.isModifier()) {
                next();
            }
        }
        updateNextButton();
    }

    /**
     * A modifier that follows a no-need group is itself marked no-need with its items cleared, so
     * it neither blocks nor adds anything to the order.
     */
    private void deselectModifier(UserSelection selection, int position) {
        if (selection.isNoNeed() && position + 1 < selections.size()) {
            UserSelection nextSelection = selections.get(position + 1);
            ItemGroup item = nextSelection.getGroup();
            if (null != item && item.isModifier()) {
                nextSelection.setNoNeed(true);
                nextSelection.setItems(null);
            }
        }
    }

    private void addToOrder() {
        OrderManager orderManager = OrderManager.getInstance();
        List<ItemGroup> groups = new ArrayList<>();
        List<Item> mainItems = new ArrayList<>();

        // Flattens selections into two parallel lists, one entry per unit. For example, item X
        // with quantity 2 in group G adds G, G and X, X.
        for (UserSelection selection : selections) {
            List<Item> items = selection.getItems();
            if (items != null && items.size() > 0) {
                for (Item item : items) {
                    int quantity = selection.getQuantity(item);
                    for (int i = 0; i < quantity; i++) {
                        mainItems.add(item);
                        groups.add(selection.getGroup());
                    }
                }
            }
        }

        if (groups.size() != mainItems.size()) {
            showToast(R.string.msg_internal_error);
            return;
        }

        // The current screen is finished before checkout starts, so going back from checkout skips
        // this screen.
        orderManager.addItem(category.getId(), groups, mainItems);
        finish();
        CheckoutActivity.start(this, false);
    }

    private void initItemGroups() {
        itemGroups = filterItemGroup(category.getGroups());
        selections = new ArrayList<>();

        // Optional and modifier groups get a no-need item inserted at index 0 of the group's own
        // item list, which changes the group object taken from the intent.
        for (ItemGroup group : itemGroups) {
            boolean needNotNeedItem = group.isOptional() || group.isModifier();
            if (needNotNeedItem) {
                Item noNeed = Item.createNoNeed(getString(R.string.no_need));
                group.getItems().add(0, noNeed);
            }
            selections.add(new UserSelection(group, null));
        }
        List<Item> items = new ArrayList<>();
        items.add(mainItem);
        // The first group's selection is preset with the main item passed in the intent.
        selections.get(0).setItems(items);
    }

    /**
     * Keeps only groups with at least one published item, in their original order; a null input
     * gives null.
     */
    private static List<ItemGroup> filterItemGroup(List<ItemGroup> groups) {
        if (null == groups) {
            return null;
        }
        List<ItemGroup> list = new ArrayList<>();
        for (ItemGroup group : groups) {
            boolean hasPublishedItem = group.getPublishedItem().size() > 0;
            if (hasPublishedItem) {
                list.add(group);
            }
        }
        return list;
    }

    public Category getCategory() {
        return category;
    }

    public Item getMainItem() {
        return mainItem;
    }

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public List<UserSelection> getSelections() {
        return selections;
    }

    public UserSelection getSelection(int position) {
        // Returns null when the position is past the end of the list.
        if (position < selections.size()) {
            return selections.get(position);
        }
        return null;
    }

    public static void start(Context context, Category category, Item item) {
        Intent intent = new Intent(context, OptionItemActivity.class);
        intent.putExtra(INTENT_CATEGORY, category);
        intent.putExtra(INTENT_MAIN_ITEM, item);
        context.startActivity(intent);
    }

}
