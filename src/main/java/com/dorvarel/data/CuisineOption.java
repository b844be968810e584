/*
 * Represents one cuisine choice in a filter list: a specific Filter, the "all" option or the
 * "others" option, with containReward choosing bright or dimmed icons and text color. getName,
 * getCuisineImage and getCuisineTextColor test the two special flags first and only then the
 * Filter's value. Equality comes in two forms: isSameOption also matches two "all" or two "others"
 * options, while equals and hashCode go only by the Filter value, ignoring case.
 */
package com.dorvarel.data;

import androidx.core.content.ContextCompat;

import com.elvovia.base.data.Data;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;

public class CuisineOption extends Data implements Cloneable{
    /**
     * Public fields that the factories set directly; each factory sets at most one of isAllCuisine
     * and isOthersCuisine, and if both were true the "all" branch would win in getName and
     * getCuisineImage.
     */
    public Filter cuisine=null;
    public boolean containReward=false;
    public boolean isAllCuisine=false;
    public boolean isOthersCuisine=false;


    public CuisineOption() {

    }

    public CuisineOption(Filter cuisine, boolean containReward) {
        this.cuisine = cuisine;
        this.containReward = containReward;
    }

    /**
     * Takes the label from app string resources for the "all" and "others" options, in that order,
     * otherwise the Filter's display text, and returns an empty string when there is no Filter.
     */
    public String getName() {
        if (isAllCuisine) {
            return MainApplication.getContext().getString(R.string.cuisine_optionAll);
        }
        else if (isOthersCuisine) {
            return MainApplication.getContext().getString(R.string.cuisine_optionOthers);
        }
        if (this.cuisine != null) {
            return this.cuisine.getDisplay();
        }else {
            return "";
        }

    }

    public Filter getCuisine() {
        return cuisine;
    }

    /**
     * Null when no Filter is set; equals, hashCode and getCuisineImage check for that null before
     * using the value.
     */
    public String getCusineValue() {
        if (this.cuisine == null) {
            return null;
        }

        return this.cuisine.getValue();
    }

    public static CuisineOption getOptionAll() {
        CuisineOption value = new CuisineOption();
        value.isAllCuisine=true;
        return value;
    }

    /**
     * Keeps containReward so the "others" icon can be dimmed; getOptionAll leaves it false, which
     * does not matter for text color because isAllCuisine alone selects the on color.
     */
    public static CuisineOption getOptionOthers(boolean containReward) {
        CuisineOption value = new CuisineOption();
        value.isOthersCuisine=true;
        value.containReward = containReward;
        return value;
    }

    /**
     * Checks in order: both "all", both "others", then Filter values compared ignoring case, so
     * values "Western" and "western" match; other must not be null.
     */
    public boolean isSameOption(CuisineOption other) {
        if (this.isAllCuisine && other.isAllCuisine) {
            return true;
        }else if (this.isOthersCuisine && other.isOthersCuisine) {
            return true;
        }else if (this.cuisine != null && other.cuisine != null) {
            if (this.getCusineValue().equalsIgnoreCase(other.getCusineValue())){
                return true;
            }
        }
        return false;
    }

    /**
     * The "all" option uses one fixed mipmap, while "others" and each of the eight known values
     * (matched ignoring case) choose a normal or _dim drawable by containReward; any other value,
     * or no Filter, returns -1, which is not a resource id.
     */
    public int getCuisineImage() {
        if (this.isAllCuisine) {
            return R.mipmap.rewrads_cuisine_tab_all2x;
        } else  if (this.isOthersCuisine) {
            int imageId;
            if (this.containReward) {
                imageId = R.drawable.rewrads_cuisine_tab_products;
            }else {
                imageId = R.drawable.rewrads_cuisine_tab_products_dim;
            }
            return imageId;
        } else {
            String cusineValue = getCusineValue();
            if (cusineValue != null) {
                if (cusineValue.equalsIgnoreCase("cakesandbakery")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_cakes;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_cakes_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("cantonese")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_cantonese;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_cantonese_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("chiuchow")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_chiuchow;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_chiuchow_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("provincial")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_provincial;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_provincial_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("western")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_western;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_western_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("asian")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_asian;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_asian_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("japanese")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_japanese;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_japanese_dim;
                    }
                    return imageId;
                }else if (cusineValue.equalsIgnoreCase("fastfood")) {
                    int imageId;
                    if (this.containReward) {
                        imageId = R.drawable.rewrads_cuisine_tab_fastfood;
                    }else {
                        imageId = R.drawable.rewrads_cuisine_tab_fastfood_dim;
                    }
                    return imageId;
                }
            }
        }
        return -1;
    }

    /**
     * On color when the option has rewards or is "all"; "others" and specific options without
     * rewards get the off color.
     */
    public int getCuisineTextColor() {
        if (this.containReward || this.isAllCuisine) {
            return ContextCompat.getColor(MainApplication.getContext(), R.color.rewards_cuisine_option_on_text);
        }

        return ContextCompat.getColor(MainApplication.getContext(), R.color.rewards_cuisine_option_off_text);
    }

    /**
     * Equal only when the other option's Filter value is non-null and matches this one ignoring
     * case, so two "all" options match under isSameOption but not here.
     */
    @Override
    public boolean equals(Object o) {

        if (o != null && o instanceof CuisineOption) {
            CuisineOption tmp = (CuisineOption) o;
            if ((tmp.getCusineValue() != null) && (tmp.getCusineValue().equalsIgnoreCase(this.getCusineValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same 31-multiplier loop as String.hashCode but with each char folded to lower case through
     * upper then lower case, so values equal ignoring case, such as "Asian" and "asian", get the
     * same hash, as equals needs; an option without a value hashes to 0.
     */
    @Override
    public int hashCode() {
        String value = getCusineValue();
        if (value == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < value.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return h;
    }
}
