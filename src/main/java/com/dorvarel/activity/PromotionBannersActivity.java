/*
 * Lists promotional image banners from the startup group and opens the link behind whichever
 * banner is tapped. initView builds the list and its adapter, then udpateAdsContent filters the
 * group's ads into the shared ads list and hands that list to the adapter. A tap goes through
 * adClickedInCell, which reads the ad's default and app links, and then handleUrl routes by URL
 * scheme. Web links open in a web view. mxone links run through LinkBridge, or through the
 * walkthrough first when the user counts as logged out.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.PrefUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Group;
import com.dorvarel.util.LinkBridge;
import com.dorvarel.util.StartupManager;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class PromotionBannersActivity extends BaseActivity {

    private PromotionalBannerAdapter adapter;
    private ListView listView;
    /**
     * Filled only by udpateAdsContent, and each call appends to it.
     */
    private List<Ad> ads= new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.activity_promotional_banners;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PromotionBannersActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.home_bannerTitle));
        initView();
    }

    private void initView() {
        adapter= new PromotionalBannerAdapter();
        listView = (ListView) aq.id(R.id.list).adapter(adapter).getView();
        listView.setAdapter(adapter);

        // The clicked ad is looked up by position in the adapter, so it is whatever the adapter
        // holds at that row when the tap happens.
        aq.id(listView).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Ad ad= adapter.getItem(position);
                adClickedInCell(ad);
            }
        });

        udpateAdsContent();
    }

    /**
     * Keeps ads whose type is "image" and whose stages do not include "welcome". For example, an
     * image ad staged for "welcome" and "home" is dropped, while one staged only for "home" is
     * kept. Nothing changes when the group or its ad list is null.
     */
    public void udpateAdsContent() {
        Group group= StartupManager.getDefault().getGroup();
        if (group != null) {
            List<Ad> groupAds= group.getAds();
            if (groupAds !=null) {
                for (int i=0;i< groupAds.size();i++){
                    if("image".equals(groupAds.get(i).getType())){
                        if(!groupAds.get(i).getStages().contains("welcome")){
                            ads.add(groupAds.get(i));
                        }
                    }
                }
                // The adapter is set and refreshed once, after the whole filter loop.
                adapter.set(ads);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A null ad is ignored, so a click is tracked only when an ad exists.
     */
    public void adClickedInCell(Ad ad){
        if (ad==null){
            return;
        }
        String defaultURL = null;
        Link d_link = ad.getLink("default");
        String adName = ad.getName();
        if(d_link!=null){
            defaultURL = d_link.getUrl();
        }
        String appURL = null;
        String appTitle = null;
        Link a_link = ad.getLink("app");
        if(a_link!=null){
            appTitle = a_link.getTitle();
            appURL = a_link.getUrl();
        }
        // The four-argument route is used only when there is a non-empty default URL and an app
        // link. For example, a default URL with no app link goes through the two-argument path,
        // which passes a null title and a null app URL.
        if (TextUtils.isEmpty(defaultURL)||a_link==null) {
            handleUrl(defaultURL, adName);
        }else{
            handleUrl(defaultURL, adName, appTitle, appURL);
        }

        track("Banner", "Home Banner Clicked", adName, null);
    }

    private void handleUrl(final String url, final String adName) {
        handleUrl(url, adName, null, null);
    }

    private void handleUrl(final String url, final String adName, final String appTitle, final String appURL) {
        Log.wtf("AAAAAAAAA", url);
        Log.wtf("AAAAAAAAA", adName);
        Log.wtf("AAAAAAAAA", appTitle);
        Log.wtf("AAAAAAAAA", appURL);
        if(url==null|| url==""){
            return;
        }
        // URLs with any scheme other than http, https or mxone fall through and nothing happens.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // When both app values are null there is no app link to offer, so the shorter web view
            // start is used. An app link that has only a title still takes the longer form.
            if (appURL==null&&appTitle==null) {
                WebviewActivity.start(this, url, adName, true);
            }else{
                WebviewActivity.start(this, url, adName, appTitle, appURL, true);
            }
        } else if (url.startsWith("mxone://")) {
            // a logged-out user goes through the walkthrough first, except for these public links
            final String isLogout = PrefUtility.get("isLogout", "true");
            // The preference defaults to "true", so a user with no stored flag counts as logged
            // out. Any value other than a case-insensitive "true" parses to false.
            boolean userLoggedOut = Boolean.parseBoolean(isLogout);
            if (userLoggedOut && !("mxone://newprize".equals(url)) && !("mxone://banners".equals(url)) && !("mxone://rewards/list".equals(url))){
                // Stores the jump flag and the pending URL in preferences around starting the
                // walkthrough. The three listed links skip this step and open directly.
                PrefUtility.put("JumpFlagBit", "popupLinkUrl");

                //go to WalkthroughActivity
                WalkthroughActivity.start(PromotionBannersActivity.this);
                PrefUtility.put("popupLinkUrl", url);
            }else{
                handleLinksUrl(url);
            }
        }
    }

    private void handleLinksUrl(final String url) {
        // The bridge gets the URL and an empty string, and acts with this activity as its context.
        LinkBridge bridge = new LinkBridge(url, "");
        bridge.action(PromotionBannersActivity.this);
    }

    /**
     * Each row shows only the ad's image.
     */
    private class PromotionalBannerAdapter extends PageAdapter<Ad> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and a new row is inflated only when none is
            // given.
            if (convertView == null) {
                convertView =
                        aq2.inflate(convertView, R.layout.list_item_promotionbanner, parent);
            }
            Ad ad = getItem(position);
            aq2.recycle(convertView);

            String imageURL=null;
            Image image= ad.getImage();
            if (image!=null) {
                imageURL=image.getUrl();
            }
            // An ad with no image, or with an empty image URL, takes the zero-resource branch
            // instead of a URL load.
            if (TextUtils.isEmpty(imageURL)){
                aq2.id(R.id.image_ad).image(0);
            }else {
                aq2.id(R.id.image_ad).image(imageURL);
            }

            return convertView;
        }
    }

}
