/*
 * Fills a store detail screen for one store, taken from the hosting StoreDetailActivity when init
 * runs. init builds four tag and link adapters, attaches them to their RecyclerViews, then fills
 * name, address, city, phone, hours, distance and the tag lists. Brand content (logo, description,
 * note, price range, links) is filled only when updateBrandInfo is called with a Brand. That call
 * needs init to have run first, because it uses the adapters and the store field that init sets.
 * Each adapter keeps the list it is given and redraws everything on each set call.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.elvovia.location.LocationManager;
import com.elvovia.util.IntentUtility;
import com.androidquery.util.AQUtility;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.MapsActivity;
import com.dorvarel.activity.StoreDetailActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Store;
import com.dorvarel.data.Tag;
import com.dorvarel.manager.TagManager;
import com.dorvarel.ui.ExpandableTextView;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.LocationUtil;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoreDetailFragment extends BaseFragment {

    /**
     * Set once in init from the activity; read by the store info, distance, offer and payment
     * updates and by the address and phone click handlers.
     */
    private Store store;

    private StyleTagsAdapter styleTagsAdapter;

    private TagsAdapter offerTagsAdapter;

    private TagsAdapter paymentTagsAdapter;

    private LinksAdapter linksAdapter;

    /**
     * The cast throws ClassCastException if this fragment is hosted by any other activity type.
     */
    private StoreDetailActivity getStoreDetailActivity() {
        return (StoreDetailActivity) act;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // Must come before updateStoreInfo and updateTags, which read this field without a null
        // check in updateStoreInfo.
        store = getStoreDetailActivity().getStore();

        styleTagsAdapter = new StyleTagsAdapter();
        offerTagsAdapter = new TagsAdapter();
        paymentTagsAdapter = new TagsAdapter();
        linksAdapter = new LinksAdapter();

        // Adapters are created above so initView can attach them; updateStoreInfo and updateTags
        // then fill views that already have layout managers.
        initView();
        updateStoreInfo();
        updateTags();

        track("Restaurant Detail page");
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_store_detail;
    }

    private void initView() {
        // Style tags flow as wrapping chips; each chip gets a 10dp right and bottom gap from
        // HorizontalDivider.
        initRecyclerView(R.id.recycler_tags,
                ChipsLayoutManager.newBuilder(act)
                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setRowStrategy(ChipsLayoutManager.STRATEGY_FILL_VIEW)
                .withLastRow(true).build(), styleTagsAdapter).addItemDecoration(new HorizontalDivider());
        // The five-column span here matches the hard-coded 5 in GridDivider, so changing one needs
        // the other changed too.
        initRecyclerView(R.id.recycler_offers_tags, new GridLayoutManager(act, 5), offerTagsAdapter).addItemDecoration(new GridDivider());
        initRecyclerView(R.id.recycler_payment_tags, new GridLayoutManager(act, 5), paymentTagsAdapter);
        initRecyclerView(R.id.recycler_links, new GridLayoutManager(act, 5), linksAdapter);
    }

    private RecyclerView initRecyclerView(int viewId, RecyclerView.LayoutManager lm, RecyclerView.Adapter<?> adapter) {
        // Assumes the id resolves to a RecyclerView in the inflated layout; the view is returned
        // so callers can chain an item decoration.
        RecyclerView rv = (RecyclerView) aq.id(viewId).getView();
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);

        return rv;
    }

    /**
     * The store logo wins over the brand logo when both exist, both taken at icon size 200. If
     * neither has a logo, the image view keeps whatever it showed before. The store parameter may
     * be null and shadows the field; brand must not be null.
     */
    public void updateBrandInfo(Brand brand, Store store) {
        String logoUrl = null;
        Image image = brand.getImage("logo");
        if (image != null) {
            logoUrl = image.getIcon(200);
        }

        if (store != null) {
            image = store.getImage("logo");
            if (image != null) {
                logoUrl = image.getIcon(200);
            }
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            aq.id(R.id.image_brand).image(logoUrl);
        }

        String brandDesc = brand.getDesc();
        AQUtility.debug("brand desc", brandDesc);
        if (TextUtils.isEmpty(brandDesc)) {
            aq.id(R.id.container_brand_desc).gone();
        }
        else {
            aq.id(R.id.container_brand_desc).visible();
            ExpandableTextView etv = (ExpandableTextView) aq.id(R.id.expand_text_view).getView();
            etv.setText(brandDesc);
            etv.setGradientViewId(R.id.image_text_gradient);

            // wait for layout so the expand toggle's visibility is known
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isExpandable = aq.id(R.id.expand_collapse).getView().getVisibility() == View.VISIBLE;
                    AQUtility.debug("expandable?", isExpandable);
                    if (isExpandable) {
                        int height = aq.id(R.id.expandable_text).getTextView().getHeight();
                        aq.id(R.id.image_text_gradient).visible().height(height, false);
                    }
                    else {
                        aq.id(R.id.image_text_gradient).gone();
                    }
                }
            }, 100);
        }


        // updateTags reads the brand from the activity, not this brand parameter, so style tags
        // reflect what the activity holds at this moment.
        updateNote(brand);
        updateApproxPrice(brand);
        updateTags();
        updateLinks(brand);
    }

    /**
     * Each empty value shows "N/A"; click listeners are attached only when an address or phone
     * exists. city starts as "" and the others as null, but TextUtils.isEmpty treats both the
     * same.
     */
    private void updateStoreInfo() {
        aq.id(R.id.text_name).text(store.getName());

        String address = null;
        String phone = null;
        String city = "";
        String open = null;

        Location location = store.getLocation();
        if (location != null) {
            address = location.getFull();
            phone = location.getPhone();
            city = location.getRegion();
            open = location.getHours();
        }

        if (TextUtils.isEmpty(address)) {
            aq.id(R.id.text_address).text("N/A");
        }
        else {
            aq.id(R.id.text_address).text(address);
            aq.id(R.id.container_address).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map is opened with a one-item marker list holding just this store.
                    List<Store> markers = new ArrayList<>();
                    markers.add(store);
                    MapsActivity.start(act, store.getName(), markers, false);
                }
            });
        }

        if (TextUtils.isEmpty(city)) {
            aq.id(R.id.text_city).text("N/A");
        }
        else {
            aq.id(R.id.text_city).text(city);
        }


        if (TextUtils.isEmpty(phone)) {
            aq.id(R.id.text_telephone).text("N/A");
        }
        else {
            aq.id(R.id.text_telephone).text(phone);
            aq.id(R.id.container_telephone).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the phone again from the store at click time instead of the captured
                    // phone local; both match unless the store's location changes in between.
                    call(store.getLocation().getPhone());
                }
            });
        }

        if (TextUtils.isEmpty(open)) {
            aq.id(R.id.text_open_hour).text("N/A");
        }
        else {
            aq.id(R.id.text_open_hour).text(open);
        }

        updateDistance();
    }

    /**
     * Shows a confirmation dialog with the number as its message; only the positive button hands
     * the number to IntentUtility.openPhone, and the negative button has no listener.
     */
    private void call(final String phone) {
        BaseDialog.Builder builder = new BaseDialog.Builder(act);
        builder.setMessage(phone).setPositiveButton(R.string.call, new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                IntentUtility.openPhone(act, phone);
                return true;
            }
        }).setNegativeButton(R.string.cancel, null);

        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    /**
     * Uses aq2, not aq, for the distance view. When location services are unavailable the distance
     * is hidden; when either location is null, the view is left as it was.
     */
    private void updateDistance() {
        LocationManager lm = LocationManager.getInstance();
        boolean ready = lm.isLocationAvailable();
        // ready is only logged; the check below calls isLocationAvailable again.
        AQUtility.debug("updating distance!", ready);
        if (!lm.isLocationAvailable()) {
            aq2.id(R.id.text_distance).gone();
            return;
        }

        android.location.Location myLocation = lm.getLastLocation();
        Location location = store.getLocation();

        if (location != null && myLocation != null) {
            // The distance is rounded up to a whole number and treated as metres by the unit
            // choice below.
            int distance = (int) Math.ceil(LocationUtil.distanceBetween(location.getLatitude(), location.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude()));
            String distText;
            // Above 1000 the km value is integer-divided and so truncated: 2750 gives "2" plus the
            // km string. Exactly 1000 stays in metres as "1000" plus the m string.
            if (distance > 1000) {
                distText = distance / 1000 + getString(R.string.km);
            }
            else {
                distText = distance + getString(R.string.m);
            }
            aq2.id(R.id.text_distance).text(distText);
        }
    }

    private void updateTags() {
        updateStyleTags();
        updateOfferTags();
        updatePaymentTags();
    }

    private void updateStyleTags() {
        // Style tags come from the activity's brand; with no brand, both the adapter and the
        // recommendation margin stay unchanged.
        Brand brand = getStoreDetailActivity().getBrand();
        if (brand != null) {
            List<String> styleTags = brand.getStyles();
            // The result is used without a null check, so getTags is expected to return a list,
            // possibly empty.
            List<Tag> tags = StartupManager.getDefault().getTags(styleTags);
            if (!tags.isEmpty()) {
                // The chef recommendation block sits closer to the chips (5) when tags exist, and
                // further away (15) when the chip list is empty.
                aq.id(R.id.container_chef_recommendation).margin(0, 5, 0, 0);
            }
            else {
                aq.id(R.id.container_chef_recommendation).margin(0, 15, 0, 0);
            }
            styleTagsAdapter.set(tags);
        }
    }

    private void updateOfferTags() {
        if (store != null) {
            List<String> offerTags = store.getTags();
            List<Tag> tags = TagManager.getTags(offerTags);
            // When no offer tags resolve, only the section is hidden; the adapter keeps its
            // previous list.
            if (tags != null && tags.size() > 0) {
                offerTagsAdapter.set(tags);
                aq.id(R.id.ll_offers_tags).visible();
            }
            else {
                aq.id(R.id.ll_offers_tags).gone();
            }
        }
    }

    private void updatePaymentTags() {
        if (store != null) {
            List<String> payments = store.getPayments();
            List<Tag> tags = TagManager.getTags(payments);
            // Unlike offers, the payment list is set even when null or empty and its container is
            // never hidden; the adapter counts a null list as zero items.
            paymentTagsAdapter.set(tags);
        }
    }

    /**
     * Pairs a Link with the drawable id used as its icon in the links grid.
     */
    private class LinkDisplay {
        private Link link;

        private int drawableId;

        public LinkDisplay(Link link, int drawableId) {
            this.link = link;
            this.drawableId = drawableId;
        }

        public Link getLink() {
            return link;
        }

        public void setLink(Link link) {
            this.link = link;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public void setDrawableId(int drawableId) {
            this.drawableId = drawableId;
        }
    }

    /**
     * Builds the icon list with the website first and at most one Facebook entry. A non-empty
     * facebookId builds its own mobile Facebook URL and takes precedence over any "facebook" entry
     * in the brand's link map. Example: facebookId "abc" plus a website link gives [website,
     * facebook with url m.facebook.com/abc/].
     */
    private void updateLinks(Brand brand) {
        List<LinkDisplay> links = new ArrayList<>();
        String facebookId = brand.getFacebookId();
        if (!TextUtils.isEmpty(facebookId)) {
            Link link = new Link();
            link.setAction("facebook");
            link.setUrl("https://m.facebook.com/" + facebookId + "/");

            links.add(new LinkDisplay(link, R.drawable.ic_store_facebook));
        }

        Map<String, Link> brandLinks = brand.getLinks();
        if (brandLinks != null) {
            Link webLink = brandLinks.get("website");
            if (webLink != null) {
                // Inserted at index 0 so the website sits ahead of a Facebook entry that was
                // already added.
                links.add(0, new LinkDisplay(webLink, R.drawable.ic_store_website));
            }
            if (TextUtils.isEmpty(facebookId)) {
                Link link = brandLinks.get("facebook");
                if (link != null) {
                    links.add(new LinkDisplay(link, R.drawable.ic_store_facebook));
                }
            }
        }
        // The section is hidden when neither source supplied a link; the adapter then keeps its
        // previous list.
        if (links.isEmpty()) {
            aq.id(R.id.container_links).gone();
        }
        else {
            aq.id(R.id.container_links).visible();
            linksAdapter.set(links);
        }
    }

    private void updateNote(Brand brand) {
        String note = brand.getNote();
        if (TextUtils.isEmpty(note)) {
            aq.id(R.id.container_chef_recommendation).gone();
        }
        else {
            aq.id(R.id.container_chef_recommendation).visible();
            aq.id(R.id.text_chef_recommendation).text(note);
        }
    }

    /**
     * Both prices are truncated by the int cast, and only positive values count. Example: 12.9 and
     * 30 give "$12 - 30"; 12.9 and 0 give "$12"; 0 and 0 hide the row.
     */
    private void updateApproxPrice(Brand brand) {
        int min = (int) brand.getPrice();
        int max = (int) brand.getPrice2();
        if (min > 0 && max > 0) {
            String price = "$" + min + " - " + max;
            aq.id(R.id.ll_approx_price).visible();
            aq.id(R.id.text_approx_price).text(String.valueOf(price));
        }
        else if (min > 0) {
            String price = "$" + String.valueOf(min);
            aq.id(R.id.ll_approx_price).visible();
            aq.id(R.id.text_approx_price).text(String.valueOf(price));
        }
        else if (max > 0) {
            String price = "$" + String.valueOf(max);
            aq.id(R.id.ll_approx_price).visible();
            aq.id(R.id.text_approx_price).text(String.valueOf(price));
        }
        else {
            aq.id(R.id.ll_approx_price).gone();
        }
    }

    /**
     * Holds the caller's list by reference; set replaces it and redraws all items.
     */
    public static class StyleTagsAdapter extends RecyclerView.Adapter<StyleTagsViewHolder> {

        private List<Tag> tags;

        public void set(List<Tag> tags) {
            this.tags = tags;
            notifyDataSetChanged();
        }

        @Override
        public StyleTagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the item layout's own root layout_ attributes are
            // not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style_tag, null);
            return new StyleTagsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StyleTagsViewHolder holder, int position) {
            Tag tag = tags.get(position);
            holder.textViewTag.setText(tag.getName());
        }

        @Override
        public int getItemCount() {
            // A null list, as before the first set call, gives zero items, so binding never runs
            // on it.
            return tags == null ? 0 : tags.size();
        }
    }

    private static class StyleTagsViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTag;

        public StyleTagsViewHolder(View itemView) {
            super(itemView);

            textViewTag = (TextView) itemView.findViewById(R.id.text_tag);
        }
    }


    /**
     * Shared by the offers and payment grids; each item shows the tag's name and its drawable.
     */
    private class TagsAdapter extends RecyclerView.Adapter<TagsViewHolder> {

        private List<Tag> tags;

        public void set(List<Tag> tags) {
            this.tags = tags;
            notifyDataSetChanged();
        }

        @Override
        public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, null);
            return new TagsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TagsViewHolder holder, int position) {
            Tag tag = tags.get(position);
            holder.textViewTag.setText(tag.getName());
            holder.imageViewTag.setImageResource(tag.getDrawableId());
        }

        @Override
        public int getItemCount() {
            return tags == null ? 0 : tags.size();
        }
    }

    private class TagsViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTag;

        public ImageView imageViewTag;

        public TagsViewHolder(View itemView) {
            super(itemView);

            textViewTag = (TextView) itemView.findViewById(R.id.text_tag);
            imageViewTag = (ImageView) itemView.findViewById(R.id.image_tag);
        }
    }


    /**
     * Reuses the tag item layout, hides the text and keeps only the icon; the Link is stored as
     * the icon's view tag for the click handler.
     */
    private class LinksAdapter extends RecyclerView.Adapter<LinksViewHolder> {

        private List<LinkDisplay> links;

        public void set(List<LinkDisplay> links) {
            this.links = links;
            notifyDataSetChanged();
        }

        @Override
        public LinksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, null);
            return new LinksViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LinksViewHolder holder, int position) {
            LinkDisplay link = links.get(position);
            holder.textViewTag.setVisibility(View.GONE);
            holder.imageViewTag.setImageResource(link.getDrawableId());
            holder.imageViewTag.setTag(link.getLink());
        }

        @Override
        public int getItemCount() {
            return links == null ? 0 : links.size();
        }
    }

    private class LinksViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTag;

        public ImageView imageViewTag;

        public LinksViewHolder(View itemView) {
            super(itemView);

            textViewTag = (TextView) itemView.findViewById(R.id.text_tag);
            imageViewTag = (ImageView) itemView.findViewById(R.id.image_tag);
            // Attached once per holder; the link is read from the view tag at click time, so a
            // recycled holder opens the link it is currently bound to. Clicks do nothing when
            // there is no link or its URL is empty.
            imageViewTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Link link = (Link) v.getTag();
                    if (link != null) {
                        String url = link.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            IntentUtility.openBrowser(act, url);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds a 15dp top gap to every item past the first row of a five-column grid.
     */
    private class GridDivider extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // no top gap for the first row of five
            if (parent.getChildAdapterPosition(view) < 5) {
                // Positions 0 to 4 form the first row. A view with no adapter position (-1) also
                // falls here and gets no gap.
                outRect.top = 0;
            }
            else {
                outRect.top = AQUtility.dip2pixel(act, 15.0f);
            }
        }
    }

    /**
     * Gives every chip, the last one included, a 10dp gap on its right and below.
     */
    private class HorizontalDivider extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = AQUtility.dip2pixel(act, 10.0f);
            outRect.bottom = AQUtility.dip2pixel(act, 10.0f);
        }
    }
}
