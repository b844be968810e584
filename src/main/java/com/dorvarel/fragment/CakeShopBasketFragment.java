/*
 * Shows the cakes held by the shared CakeOrderManager singleton as a basket list, with the running
 * total and a pay button that opens the order form. init fetches the manager and its item list
 * once and builds the RecyclerView; the adapter and the view-holder click handlers all read that
 * same list. Removing a cake goes through the manager, then refreshes the price and every row. An
 * empty basket gets one of two responses: on resume the user sees a prompt, and after the last
 * removal the host activity closes at once.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.CakeOrderFormActivity;
import com.dorvarel.activity.CakeRemarkEditorActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.manager.CakeOrderManager;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.StringUtil;

import java.util.List;

public class CakeShopBasketFragment extends BaseFragment {

    private CongratsAdapter adapter;
    /**
     * Fetched once in init and never reassigned; rows are bound from this reference and the
     * remark-delete handler writes into it directly.
     */
    private List<Item> cakes;
    private CakeOrderManager manager;

    public static CakeShopBasketFragment newInstance() {
        CakeShopBasketFragment fragment = new CakeShopBasketFragment();
        return fragment;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        manager = CakeOrderManager.getInstance();
        cakes = manager.getItems();
        // getMenu returns 0 in this class, so no options menu is requested; returning a menu
        // resource from getMenu would turn it on.
        boolean haveMenu = (getMenu() != 0);
        setHasOptionsMenu(haveMenu);

        // Must run after manager is assigned, because initView calls updateCakePrice, which reads
        // manager.getTotal().
        initView();
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_cake_shop_basket;
    }


    @Override
    protected int getMenu() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen with nothing left in the basket
        // brings up the closing prompt.
        if (manager.isEmpty()) {
            showFinishDialog();
        }
        // Rebinding all rows picks up item changes, such as edited remarks, made while another
        // screen was in front.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Builds a prompt that is not cancelable and has a single positive button; tapping that button
     * finishes the host activity.
     */
    private void showFinishDialog() {
        ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    act.finish();
                return true;
            }
        };
        BaseDialog.Builder builder = new BaseDialog.Builder(act);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.cake_choose_hint))
                .setPositiveButton(getString(R.string.yes), listener);
        Dialog dialog = builder.create();
        aq.show(dialog);
    }


    private void initView() {

        adapter =  new CongratsAdapter();
        RecyclerView recycler = (RecyclerView)aq.id(R.id.recycler_cakes).getView();
        // This local named manager is a layout manager and hides the CakeOrderManager field only
        // inside initView; updateCakePrice still reads the field.
        LinearLayoutManager manager = new LinearLayoutManager(act);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);
        updateCakePrice();
        // AQuery binds the handler by method name through reflection, so payClicked must keep its
        // name, stay public and take one View parameter.
        aq.id(R.id.btn_action).clicked(this, "payClicked");
    }



    /**
     * Recomputes the total from the manager and formats it with StringUtil; called once during
     * setup and again after each removal.
     */
    public void updateCakePrice(){
        double cakePrice = manager.getTotal();
        AQUtility.debug("cakePrice", cakePrice);
        aq.id(R.id.tv_cake_price).text(StringUtil.getPriceSpannableString(cakePrice, false));
    }

    public void payClicked(View v) {
        CakeOrderFormActivity.start(act);

    }

    /**
     * An empty remark passes. A remark with no CJK ideographs passes at up to 30 characters, and
     * an all-CJK remark passes at up to 16; anything else passes when its total length is at most
     * 20. For "abc中文": 3 non-CJK and 2 CJK, so neither single-script rule applies, and a length of
     * 5 passes. For 35 ASCII letters, both rules fail and 35 > 20, so it returns false.
     */
    private boolean isValidInput(String remark) {
        if (TextUtils.isEmpty(remark))
            return true;

        int englishChar = getCharacter(remark);
        int chineseChar = 0;
        int totalLength = remark.length();
        if (totalLength == englishChar) {
            AQUtility.debug("all english", englishChar);
        } else if (totalLength > englishChar) {
            AQUtility.debug("english count", englishChar);
            // The count can never exceed the length, so when the two differ, the remainder is the
            // number of CJK ideographs.
            chineseChar = totalLength - englishChar;
            AQUtility.debug("chinese count", chineseChar);
        }

        if (englishChar <= 30 && chineseChar == 0)
            return true;
        else if (englishChar == 0 && chineseChar <= 16)
            return true;

        if (totalLength > 20) {
            return false;
        }

        return true;
    }

    // Counts the characters that are not CJK ideographs
    private int getCharacter(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);
            // Only these three CJK blocks are excluded, so kana, Hangul, punctuation and digits
            // all count as non-CJK. The test runs per UTF-16 char, so each half of a surrogate
            // pair counts as one non-CJK character.
            if (!Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock) &&
                    !Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(unicodeBlock) &&
                    !Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(unicodeBlock)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Binds each Item in cakes to a row. A row with a remark shows the cake number, the remark, a
     * black cake icon and a button that clears the remark. A row without a remark shows an "add
     * remark" prompt with an add icon and hides that button.
     */
    private class CongratsAdapter extends RecyclerView.Adapter<CongratsViewHolder>{

        @Override
        public CongratsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shop_basket, viewGroup, false);
            CongratsViewHolder viewHolder = new CongratsViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CongratsViewHolder holder, int position) {
            // The displayed number is 1-based: position 0 is shown as cake 1.
            final int cakeNumber = position +1;
            Item cake = cakes.get(position);
            // Positions are stored as tags because the click listeners are created once per
            // holder; holders are reused, so the tags must be refreshed on every bind.
            holder.ivDel.setTag(position);
            holder.delCakeItem.setTag(position);
            // Nothing is bound for a null entry.
            if (cake != null){
                String remark = cake.getRemark();
                if (!TextUtils.isEmpty(remark)) {
                    aq2.id(holder.remarkView).visible();
                    aq2.id(holder.cakeNoRemark).gone();
                    aq2.id(holder.cakeNumber).visible().text(getString(R.string.cake_number, String.valueOf(cakeNumber)));
                    aq2.id(holder.cakeRemark).visible().text(remark);
                    aq2.id(holder.ivEdit).visible().getImageView().setImageDrawable(getResources().getDrawable(R.drawable.cake_black));
                    aq2.id(holder.ivDel).visible();
                } else {
                    aq2.id(holder.remarkView).gone();
                    aq2.id(holder.cakeNoRemark).visible().text(getString(R.string.add_remark, String.valueOf(cakeNumber)));
                    aq2.id(holder.ivEdit).visible().getImageView().setImageDrawable(getResources().getDrawable(R.drawable.cake_add));
                    aq2.id(holder.ivDel).gone();
                }
                aq2.id(holder.cakeName).text(cake.getName());
                aq2.id(holder.cakeCellModer).text(cake.getBackendId());
                aq2.id(holder.cakePrice).text(StringUtil.getPriceSpannableString(cake.getPrice(), false));
                aq2.id(holder.cakeWeight).text(String.valueOf(cake.getWeight()));
                String image = cake.getImage("default").getIcon(200);
                aq2.id(holder.cakeImage).image(image);
            }
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty basket rather than an exception.
            return (cakes == null) ? 0 : cakes.size();
        }
    }

    /**
     * Looks up the row views once and wires three click handlers: one clears the remark, one asks
     * before removing the cake, and one opens the remark editor for the row.
     */
    private class CongratsViewHolder extends RecyclerView.ViewHolder{
        public int unicodeBlock = 0;
        public int english = 0;
        public LinearLayout input_view, congratsView, remarkView;
        public TextView cakeName;
        public TextView cakeCellModer;
        public TextView cakePrice;
        public TextView cakeWeight;
        public TextView cakeNumber;
        public TextView cakeRemark;
        public TextView cakeNoRemark;
        public ImageView cakeImage;
        public ImageView ivEdit;
        public ImageView ivDel;
        public ImageView delCakeItem;


        public CongratsViewHolder(final View itemView) {
            super(itemView);
            delCakeItem = (ImageView)itemView.findViewById(R.id.iv_item_del);
            input_view = (LinearLayout) itemView.findViewById(R.id.container_remark_header);
            cakeName = (TextView) itemView.findViewById(R.id.tv_cake_name);
            cakeCellModer = (TextView) itemView.findViewById(R.id.text_cell_cakemodel);
            cakePrice = (TextView) itemView.findViewById(R.id.text_cakePrice);
            cakeWeight = (TextView) itemView.findViewById(R.id.tv_cake_weight);
            cakeImage = (ImageView)itemView.findViewById(R.id.image_cake);
            ivEdit = (ImageView)itemView.findViewById(R.id.iv_edit);
            ivDel = (ImageView)itemView.findViewById(R.id.iv_del);

            //Congrats View
            congratsView = (LinearLayout)itemView.findViewById(R.id.congrats_view);
            remarkView = (LinearLayout)itemView.findViewById(R.id.remark_view);
            cakeNumber = (TextView)itemView.findViewById(R.id.tv_cake_number);
            cakeRemark = (TextView)itemView.findViewById(R.id.tv_cake_remark);
            cakeNoRemark = (TextView)itemView.findViewById(R.id.tv_no_remark);

            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the boxed position set in onBindViewHolder; the cast unboxes
                    // it.
                    int position = (int)v.getTag();
                    // An empty remark makes the next bind take the no-remark branch, since
                    // TextUtils.isEmpty treats "" as empty.
                    cakes.get(position).setRemark("");
                    adapter.notifyDataSetChanged();
                }
            });
            delCakeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    Item cake = cakes.get(position);
                    // Removal is only requested here; the cake leaves the basket after the user
                    // confirms the dialog.
                    removeCakeClicked(cake);
                }
            });

            input_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the live adapter position instead of a tag, and skips the click while
                    // the holder has no position, for example during a layout pass after a change.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        CakeRemarkEditorActivity.start(act, getAdapterPosition());
                    }
                }
            });
        }
    }


    /**
     * The cancel button has no listener and simply closes the dialog; only confirm removes the
     * cake.
     */
    private void removeCakeClicked(final Item cake) {
        BaseDialog.Builder builder = new BaseDialog.Builder(act);
        builder.setMessage(R.string.alert_remove_cake).setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.confirm, new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                removeCake(cake);
                return true;
            }
        });
        Dialog d = builder.create();
        aq.show(d);
    }

    /**
     * The order matters: remove the cake from the manager, recompute the total from it, rebind the
     * rows, and finish the activity once nothing is left.
     */
    private void removeCake(Item cake) {
        manager.removeCake(cake);
        updateCakePrice();
        adapter.notifyDataSetChanged();
        if (manager.isEmpty()) {
            act.finish();
        }
    }
}
