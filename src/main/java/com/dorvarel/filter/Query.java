/*
 * Holds a mutable set of search filters and turns them into one search string. The filters are
 * features, keywords, tags, price and distance ranges, a brand, region and cuisine selections, a
 * saved text query and a store location. Callers fill it through the add and set methods or
 * through the lists the getters return, which are the fields themselves, so changes to them land
 * directly in the query. getQueryText then assembles the string, while isEmpty and
 * isOnlyFeatureFiltered check which filters differ from their reset values. clear puts every field
 * back to the values the no-argument constructor sets, apart from the ranges, which it sets to -1.
 */
package com.dorvarel.filter;

import android.text.TextUtils;

import com.dorvarel.data.Location;
import com.dorvarel.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Query implements Serializable {

    /**
     * Holds the same strings that Feature.getString returns, so that isOnlyFeatureFiltered can
     * match an entry by value.
     */
    private List<String> features;
    private List<String>    keywords;
    private List<String>    tags;
    private RangeFilter distance;
    private RangeFilter spending;
    /**
     * A negative value means no brand filter: getQueryText adds a brand clause only when this is 0
     * or more.
     */
    private long brandId;

    // Start location filter params
    private boolean         nearby;
    /**
     * Only getFormattedSelectedRegionCodes and the emptiness checks read these codes, and only
     * while nearby is false; getQueryText never includes them.
     */
    private List<CharSequence>  selectedRegionCodes;
    //end location filter params

    // Start category filter params
    private boolean         allCuisine;
    /**
     * getQueryText includes these codes whatever allCuisine is, but isEmpty and
     * isOnlyFeatureFiltered ignore them while allCuisine is true.
     */
    private List<CharSequence>  selectedCuisineCodes;
    // End category filter params
    private String savedQuery;
    // Start mapview query
    private boolean storeNearby;
    private Location storeLocation;
    //End mapview query

    public Query(boolean nearby) {
        this.features = new ArrayList<>();
        this.keywords = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.distance = new RangeFilter();
        this.spending = new RangeFilter();
        this.brandId = -1;
        this.nearby = nearby;
        this.selectedRegionCodes = new ArrayList<>();
        this.allCuisine = true;
        this.selectedCuisineCodes = new ArrayList<>();
        this.savedQuery = "";
        this.storeNearby = false;
        this.storeLocation = null;
    }

    public Query() {
        this(true);
    }

    public void clear (){
        // -1 is the unset value that isEmpty and isOnlyFeatureFiltered compare against, and it
        // also keeps both price clauses out of getQueryText.
        distance.setMin(-1);
        distance.setMax(-1);
        spending.setMin(-1);
        spending.setMax(-1);
        brandId = -1;
        features.clear();
        keywords.clear();
        nearby = true;
        selectedRegionCodes.clear();
        allCuisine = true;
        selectedCuisineCodes.clear();
        tags.clear();
        savedQuery = "";
        storeNearby = false;
        storeLocation = null;
    }

    public List<String> getFeatures() {
        return features;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getBrandId() {
        return brandId;
    }

    public void setBrandId(long brandId) {
        this.brandId = brandId;
    }

    public RangeFilter getDistanceFilter() {
        return distance;
    }

    public RangeFilter getSpendingFilter() {
        return spending;
    }

    /**
     * Skips null or empty tags and repeated ones, so each tag appears once, in the order it was
     * first added.
     */
    public void addTag(String tag) {
        if(TextUtils.isEmpty(tag)){
            return;
        }
        if(!tags.contains(tag)){
            tags.add(tag);
        }
    }

    public void addFeature(String filterText) {
        if (filterText == null || filterText.isEmpty()) {
            return;
        }
        if(!features.contains(filterText)){
            features.add(filterText);
        }
    }

    /**
     * Uses the same literals as Feature.getString; Feature.none and null match no branch and add
     * nothing.
     */
    public void addFeature(Feature feature) {
        if (feature == Feature.preOrder) {
            addFeature("preorder");
        }
        else if (feature == Feature.queuing) {
            addFeature("queuing");
        }
        else if (feature == Feature.reservation) {
            addFeature("booking");
        }
    }

    public void addKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        if(!keywords.contains(keyword)){
            keywords.add(keyword);
        }
    }

    public void clearKeywords() {
        keywords.clear();
    }

    public List<CharSequence> getSelectedRegionCodes() {
        return selectedRegionCodes;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
     * this query.
     */
    public void setSelectedRegionCodes(List<CharSequence> selectedRegionCodes) {
        this.selectedRegionCodes = selectedRegionCodes;
    }

    public boolean hasSelectedRegions() {
        return selectedRegionCodes != null && selectedRegionCodes.size() > 0;
    }

    public boolean isNearby() {
        return nearby;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public boolean isAllCuisine() {
        return allCuisine;
    }

    public void setAllCuisine(boolean allCuisine) {
        this.allCuisine = allCuisine;
    }

    public List<CharSequence> getSelectedCuisineCodes() {
        return selectedCuisineCodes;
    }

    public void setSelectedCuisineCodes(List<CharSequence> selectedCuisineCodes) {
        this.selectedCuisineCodes = selectedCuisineCodes;
    }

    /**
     * Example: with nearby false and codes ["A","B"] this gives "A,B"; with nearby true it gives
     * "" whatever codes are selected.
     */
    public String getFormattedSelectedRegionCodes(){
        if(!nearby && selectedRegionCodes != null && !selectedRegionCodes.isEmpty()) {
            return StringUtil.join(selectedRegionCodes, ",");
        }else{
            return "";
        }
    }

    public String getSavedQuery() {
        return savedQuery;
    }

    public void setSavedQuery(String savedQuery) {
        this.savedQuery = savedQuery;
    }

    /**
     * The saved query text, or null when there is none.
     */
    public String getQuery() {
        return TextUtils.isEmpty(savedQuery) ? null : savedQuery;
    }

    public Location getStoreLocation() {
        return storeLocation;
    }

    public void setStoreLocation(Location storeLocation) {
        this.storeLocation = storeLocation;
    }

    public boolean isStoreNearby() {
        return storeNearby;
    }

    public void setStoreNearby(boolean storeNearby) {
        this.storeNearby = storeNearby;
    }

    public String getQueryText(){
        return getQueryText(0, 0);
    }

    /**
     * Builds the clauses in a fixed order (features, free text, tags, minimum price, maximum
     * price, brand) and joins them with spaces. Example: features ["preorder"], keywords
     * ["a","b"], cuisine ["c"], tags ["x","y"] and no price or brand gives "feature:(preorder) a
     * OR b tag:((c) AND (x AND y))".
     */
    public String getQueryText(long start, long end) {

        List<String> queryStrings = new ArrayList<>();

        if (features.size() > 0) {
            queryStrings.add("feature:(" + StringUtil.join(features, " OR ") + ")");
        }

        // Keywords and the saved query are ORed into a single clause with no field prefix.
        List<String> textToSearch = new ArrayList<>();
        if (keywords.size() > 0) {

            textToSearch.addAll(keywords);
        }

        if(!TextUtils.isEmpty(savedQuery)){
            textToSearch.add(savedQuery);
        }

        if(textToSearch.size()>0){
            queryStrings.add(StringUtil.join(textToSearch, " OR "));
        }

        boolean hasSelectedCuisine = selectedCuisineCodes!= null && selectedCuisineCodes.size()>0;
        boolean hasSelectedTags = tags!= null && tags.size()>0;

        // Cuisine codes are ORed with each other, tags are ANDed with each other, and the two
        // groups are ANDed inside one tag clause.
        if(hasSelectedCuisine || hasSelectedTags) {

            List<String> searchSelectedCateogres = new ArrayList<>();

            if(hasSelectedCuisine)
                searchSelectedCateogres.add("(" + StringUtil.join(selectedCuisineCodes, " OR ") + ")");
            if(hasSelectedTags)
                searchSelectedCateogres.add("(" + StringUtil.join(tags," AND ") + ")");

            queryStrings.add("tag:(" + StringUtil.join(searchSelectedCateogres, " AND ") + ")");
        }

        // The minimum uses >= 0, so a minimum of 0 still adds "price1>0". The maximum needs > 0,
        // so a maximum of 0 adds nothing, and -1 leaves out both clauses.
        if (spending.getMin() >= 0) {
            queryStrings.add("price1>" + spending.getMin());
        }

        if (spending.getMax() > 0) {
            queryStrings.add("price2<=" + spending.getMax());
        }

        if(brandId >= 0){
            queryStrings.add("brandId:" + brandId);
        }

        // Returns "" rather than null when no clause applies.
        if (queryStrings.isEmpty()) {
            return "";
        }

        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append(StringUtil.join(queryStrings, " "));

        return queryStringBuilder.toString();
    }

    /**
     * Region and cuisine selections count only while nearby or allCuisine is off. Tags, the saved
     * query, storeNearby and storeLocation are not checked here, so a query holding only tags
     * still reports empty.
     */
    public boolean isEmpty() {
        return (allCuisine || selectedCuisineCodes == null || selectedCuisineCodes.isEmpty()) &&
                (nearby || !(selectedRegionCodes != null && !selectedRegionCodes.isEmpty())) &&
                distance.getMax() == -1 &&
                distance.getMin() == -1 &&
                spending.getMax() == -1 &&
                spending.getMin() == -1 &&
                brandId < 0 &&
                (this.features == null || this.features.isEmpty()) &&
                (keywords == null || keywords.isEmpty());

    }

    /**
     * Returns false for null and for Feature.none. Otherwise it needs exactly one feature string
     * equal to feature.getString(), every range at -1, no brand, no keywords and storeNearby off;
     * region and cuisine selections are ignored while nearby or allCuisine is on.
     */
    public boolean isOnlyFeatureFiltered(Feature feature) {
        if (feature == null || feature == Feature.none) {
            return false;
        }

        return (allCuisine || selectedCuisineCodes == null || selectedCuisineCodes.isEmpty()) &&
                (nearby || !(selectedRegionCodes != null && !selectedRegionCodes.isEmpty())) &&
                !storeNearby &&
                distance.getMax() == -1 &&
                distance.getMin() == -1 &&
                spending.getMax() == -1 &&
                spending.getMin() == -1 &&
                brandId < 0 &&
                this.features != null &&
                this.features.size() == 1 &&
                this.features.contains(feature.getString()) &&
                (keywords == null || keywords.isEmpty());
    }
}
