/*
 * Shows a header with a horizontal strip of cuisine options and two sort tabs, and tells a
 * listener the chosen cuisine and sort order whenever either changes. updateCuisinesOrder rebuilds
 * cuisinesOptionList from a list of offers, and the inner CuisinesAdapter reads that same list to
 * draw the cells. A cell click goes from CuisinesViewHolder to the adapter listener, which stores
 * selectedCuisine and calls notifyStatusChange. getFilteredList then uses selectedCuisine to
 * narrow an offer list. The sort tabs set sorting to 1 or 2, restyle the tabs and notify the same
 * listener.
 */
package com.dorvarel.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.data.CuisineOption;
import com.dorvarel.data.Offer;
import com.dorvarel.util.DataHelper;

import java.util.ArrayList;
import java.util.List;

public class CuisineSelectionView extends RelativeLayout
{
    /**
     * Set only by the Context constructor, from its cast; used for colour lookups and dip-to-pixel
     * conversion.
     */
    private Activity act;
    private AGQuery aq;

    private RecyclerView recyclerView;
    private CuisinesAdapter cuisinesAdapter;

    public CuisineSelectionViewListener mListener;
    /**
     * Starts on the "all" option, so getFilteredList returns every offer until a cell is clicked.
     */
    public CuisineOption selectedCuisine = CuisineOption.getOptionAll();
    /**
     * Shared with CuisinesAdapter, which reads it directly; whoever changes it must call
     * notifyDataSetChanged on the adapter afterwards.
     */
    public List<CuisineOption> cuisinesOptionList = new ArrayList<>();
    /**
     * updateTabbarUILayout treats any value other than 1 as Latest.
     */
    public int sorting = 1;  //1:Expire soon  2:Latest

    /**
     * The size of the last list given to updateCuisinesOrder; it is shown as a badge on the "all"
     * cell only when above zero.
     */
    public int totalRewardCount = 0;

    /**
     * The context must be an Activity, or the cast below throws ClassCastException.
     */
    public CuisineSelectionView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_header_cuisineselection, this, true);

        act = (Activity)context;
        aq = new AGQuery(act, view);
        this.initView();
    }

    public CuisineSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}
    public CuisineSelectionView(Context context, AttributeSet attrs) {super(context, attrs);}

    /**
     * Rebuilds the option order: "all" first, then the cuisines found in the offers' brand styles
     * in first-seen order, then "others" if some offer has no cuisine styles, then the rest of the
     * full list, with "others" last otherwise. Example: offers styled [A,B] and [B,C] plus one
     * with no styles, against a full list [A,B,C,D], give All, A, B, C, Others, D.
     */
    public void updateCuisinesOrder(List<Offer> allRewards) {
        this.totalRewardCount = allRewards.size();
        boolean hasNoCuisineRewards = false;
        List<CuisineOption> fullList = DataHelper.getCusinesOptionsFullList();
        // Collects each distinct style string once, in the order first met across the offers.
        List<String> freqList = new ArrayList<>();
        cuisinesOptionList.clear();
        this.cuisinesOptionList.add(CuisineOption.getOptionAll());
        for (Offer offer : allRewards) {
            // Offers without a brand add no styles, and they also skip the no-cuisine check below.
            if (offer.getBrand() == null) continue;
            List<String> sList = offer.getBrand().getStyles();
            if (sList != null) {
                for (String s : sList) {
                    if (freqList.contains(s) == false) freqList.add(s);
                }
            }
            if (offer.hasNoCuisineStyles()) hasNoCuisineRewards = true;
        }

        for (String s : freqList) {
            CuisineOption cuisinesOption = DataHelper.getCusinesOptionByString(s, true);
            // Strings that map to null are dropped, and the contains check keeps two strings that
            // map to the same option from adding it twice.
            if (cuisinesOption != null && cuisinesOptionList.contains(cuisinesOption) == false) cuisinesOptionList.add(cuisinesOption);
        }

        if (hasNoCuisineRewards) {
            // When some offer has no cuisine styles, "others" goes right after the cuisines found
            // in offers, ahead of the unused options.
            cuisinesOptionList.add(CuisineOption.getOptionOthers(true));
        }

        // Options from the full list not yet present are added in that list's own order.
        for(CuisineOption fO :fullList) {
            if (cuisinesOptionList.contains(fO)==false) cuisinesOptionList.add(fO);
        }

        if (hasNoCuisineRewards == false) {
            cuisinesOptionList.add(CuisineOption.getOptionOthers(false));
        }

        // The adapter is created in initView, so it is null only before the Context constructor
        // has finished.
        if (cuisinesAdapter != null) cuisinesAdapter.notifyDataSetChanged();
    }

    private void initView() {
        cuisinesAdapter = new CuisinesAdapter();

        cuisinesAdapter.mAdapterListener = new CuisinesAdapterListener() {
            @Override
            public void aCuisineIsClickedInAdapter(CuisineOption cuisineOption) {
                // Stored before notifying, because notifyStatusChange passes this field to the
                // header listener.
                selectedCuisine = cuisineOption;
                notifyStatusChange();

                // ==== Tracking ====
                if (selectedCuisine != null) {
                    String action = "Cuisine button clicked";
                    String label =  selectedCuisine.getCusineValue();
                    DataHelper.trackGA("Reward", action, label, null);
                }
            }
        };

        this.recyclerView = (RecyclerView) aq.id(R.id.recycler_cuisines).getView();

        CusisineSelectionLayoutManager layoutManager = new CusisineSelectionLayoutManager(act, RecyclerView.HORIZONTAL, false);
        // Converts 400dp to pixels and has the layout manager lay out cells that far beyond the
        // visible area.
        layoutManager.setExtraLayoutSpace(AQUtility.dip2pixel(act, 400)); //Scroll extra space

        recyclerView.setNestedScrollingEnabled(false);
        // Asks the ancestor views not to intercept touch events, so horizontal drags reach the
        // strip.
        recyclerView.requestDisallowInterceptTouchEvent(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(cuisinesAdapter);

        // The handler is given by name as a string here, so renaming either sort method must be
        // matched in these two strings.
        aq.id(R.id.button_sortByExpire).clicked(this, "sortByExpireClicked");
        aq.id(R.id.button_sortByLatest).clicked(this, "sortByLatestClicked");
        // Styles the tabs to match the starting value of sorting before the user touches them.
        this.updateTabbarUILayout();
    }

    public void notifyStatusChange() {
        // Does nothing until a listener is assigned to mListener.
        if (mListener!=null) mListener.cuisineSelectedInHeader(selectedCuisine, sorting );
    }

    /**
     * Returns null for no selection, for "all" and for "others", so only a real cuisine yields a
     * style string to match against brand styles.
     */
    public String getSelectedCuisineValue() {
        if (selectedCuisine == null) return null;
        if (selectedCuisine.isAllCuisine) return null;
        if (selectedCuisine.isOthersCuisine) return null;
        return selectedCuisine.getCusineValue(); //in style
    }

    /**
     * Returns a new list and leaves the input as it was; which branch runs depends on
     * getSelectedCuisineValue.
     */
    public List<Offer> getFilteredList(List<Offer> list) {
        List<Offer> filteredList = new ArrayList<>();

        //Filtering
        String cself = getSelectedCuisineValue();
        if (cself != null) {
            // Keeps offers whose brand styles contain the selected value; offers without a brand
            // or without styles are dropped.
            for (Offer offer : list) {
                if (offer.getBrand() == null) continue;
                List <String> styles = offer.getBrand().getStyles();
                if (styles != null && styles.contains(cself)) {
                    filteredList.add(offer);
                }
            }
        } else if (selectedCuisine.isOthersCuisine) {
            // Under "others", keeps only offers that report no cuisine styles.
            for (Offer offer : list) {
                if (offer.hasNoCuisineStyles()) {
                    filteredList.add(offer);
                }
            }
        } else {
            // Any other case, such as "all" or an option whose value is null, keeps every offer.
            filteredList.addAll(list);
        }
        return filteredList;
    }

    public void sortByExpireClicked(View btn) {
        sorting = 1;
        updateTabbarUILayout();
        notifyStatusChange();
        // ===Tracking====
        DataHelper.trackGA("Reward", "Sorting button clicked", "Expire", null);
    }

    public void sortByLatestClicked(View btn) {
        sorting = 2;
        updateTabbarUILayout();
        notifyStatusChange();
        //===Tracking===========
        DataHelper.trackGA("Reward", "Sorting button clicked", "Latest", null);
    }

    /**
     * Switches to Latest and restyles the tabs without notifying the listener or tracking, so the
     * initial order can be set before user input.
     */
    public void presetSortyByLatest() {
        sorting = 2;
        updateTabbarUILayout();
    }

    /**
     * Sets the text colour and icon of both tabs; the active tab gets the primary colour and its
     * "on" icon.
     */
    public void updateTabbarUILayout() {
        if ( sorting == 1) {
            aq.id(R.id.text_expire_tab_title).textColor(ContextCompat.getColor(act, R.color.app_primary_color1));
            aq.id(R.id.text_latest_tab_title).textColor(ContextCompat.getColor(act, R.color.gray_tab_unselected));
            aq.id(R.id.image_expire_icon).image(R.drawable.rewrads_tabbar_expiresoon_on);
            aq.id(R.id.image_latest_icon).image(R.drawable.rewrads_tabbar_new_off);
        } else {
            aq.id(R.id.text_expire_tab_title).textColor(ContextCompat.getColor(act, R.color.gray_tab_unselected));
            aq.id(R.id.text_latest_tab_title).textColor(ContextCompat.getColor(act, R.color.app_primary_color1));
            aq.id(R.id.image_expire_icon).image(R.drawable.rewrads_tabbar_expiresoon_off);
            aq.id(R.id.image_latest_icon).image(R.drawable.rewrads_tabbar_new_on);
        }
    }

    public interface CuisineSelectionViewListener {
        void cuisineSelectedInHeader(CuisineOption cuisineOption, int sorting);
    }

    //=========================
    //Custom Adapter
    //=========================
    public class CuisinesAdapter extends RecyclerView.Adapter <CuisinesViewHolder> {
        public CuisinesAdapterListener mAdapterListener;
        @Override
        public int getItemCount() {
            // Counts the outer view's option list, so its size and order decide which cell shows
            // at each position.
            return cuisinesOptionList ==null? 0: cuisinesOptionList.size();
        }

        @NonNull
        @Override
        public CuisinesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_cuisine, viewGroup, false);
            CuisinesViewHolder viewHolder =   new CuisinesViewHolder(itemView);
            //Setup listener
            viewHolder.mListener = new CuisinesCellListener() {
                @Override
                public void aCuisinesOptionSelected(CuisineOption cuisineOption) {
                    if (mAdapterListener!=null) {
                        Log.wtf("UUUUUUUUUUUUU", ""+cuisineOption);
                        mAdapterListener.aCuisineIsClickedInAdapter(cuisineOption);
                    }
                }
            };
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull CuisinesViewHolder viewHolder, int i) {
            if (cuisinesOptionList ==null) return;
            if( i >= 0 && i < cuisinesOptionList.size() ) {
                CuisineOption cuisineOption = cuisinesOptionList.get(i);

                if (viewHolder.logo != null) {
                    // Clears the image first, so a recycled cell whose option has no image (id 0
                    // or below) does not keep the previous option's logo.
                    viewHolder.logo.setImageResource(0);
                    int imageId = cuisineOption.getCuisineImage();
                    if (imageId > 0) viewHolder.logo.setImageResource(imageId);
                }

                if (viewHolder.cuisineName!=null) {
                    viewHolder.cuisineName.setText(cuisineOption.getName());
                }

                if (viewHolder.selectedIndicator != null) {
                    // The indicator shows on the cell whose option matches the current selection.
                    if (cuisineOption.isSameOption(selectedCuisine) ) {
                        viewHolder.selectedIndicator.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.selectedIndicator.setVisibility(View.GONE);
                    }
                }

                if (viewHolder.cuisineName != null) {
                    // Only the option named by this literal uses the primary colour; every other
                    // option supplies its own text colour.
                    if ("全部".equals( cuisineOption.getName())) {
                        viewHolder.cuisineName.setTextColor( ContextCompat.getColor(MainApplication.getContext(),  R.color.app_primary_color1));
                    } else {
                        viewHolder.cuisineName.setTextColor( cuisineOption.getCuisineTextColor());
                    }
                }

                if (viewHolder.badgeCount != null ) {
                    // The count is shown only on the "all" cell, formatted as a plain integer.
                    if (cuisineOption.isAllCuisine && totalRewardCount > 0) {
                        viewHolder.badgeCount.setVisibility(View.VISIBLE);
                        viewHolder.badgeCount.setText( String.format("%d", totalRewardCount));
                    } else {
                        viewHolder.badgeCount.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public interface CuisinesAdapterListener {
        void aCuisineIsClickedInAdapter (CuisineOption cuisineOption);
    }

    public class CuisinesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CuisinesCellListener mListener;
        public ImageView logo;
        public TextView cuisineName;
        public RelativeLayout selectedIndicator;
        public TextView badgeCount;

        public CuisinesViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            logo = (ImageView) itemView.findViewById(R.id.image_cuisine_logo);
            cuisineName = itemView.findViewById(R.id.text_cuisine_name);
            selectedIndicator = itemView.findViewById(R.id.layout_cuisine_indicator);
            badgeCount = itemView.findViewById(R.id.text_badgeCount);
        }

        @Override
        public void onClick(View v) {
            // get current position
            int adapterPos = getAdapterPosition();
            // Ignores clicks on a cell that has no adapter position, such as one being removed or
            // awaiting layout.
            if (adapterPos == RecyclerView.NO_POSITION) return;
            CuisineOption cuisineOption = cuisinesOptionList.get(adapterPos);
            // Only options marked as containing rewards, and the "all" option, forward a click;
            // taps on the others do nothing.
            if (cuisineOption.containReward || cuisineOption.isAllCuisine) {
                if (mListener != null) mListener.aCuisinesOptionSelected(cuisineOption);
            }
        }
    }

    public interface CuisinesCellListener {
        void aCuisinesOptionSelected(CuisineOption cuisineOption);
    }

    public class CusisineSelectionLayoutManager extends LinearLayoutManager
    {
        public CusisineSelectionLayoutManager(Context context) {
            super(context);
        }
        public CusisineSelectionLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
        /**
         * Pixel amount used when no positive extra space has been set.
         */
        private static final int DEFAULT_EXTRA_LAYOUT_SPACE = 600;

        /**
         * -1 means unset; any value of zero or less falls back to the default.
         */
        private int extraLayoutSpace = -1;
        public CusisineSelectionLayoutManager(Context context, int extraLayoutSpace)
        {
            super(context);
            this.extraLayoutSpace = extraLayoutSpace;
        }
        public void setExtraLayoutSpace(int extraLayoutSpace)
        {
            this.extraLayoutSpace = extraLayoutSpace;
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state)
        {
            if (extraLayoutSpace > 0)
            {
                return extraLayoutSpace;
            }
            return DEFAULT_EXTRA_LAYOUT_SPACE;
        }
    }

}
