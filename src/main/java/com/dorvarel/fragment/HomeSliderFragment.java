/*
 * Shows one ad as a tappable image in the home slider and opens the ad's link when tapped.
 * newInstance places the ad in the arguments under KEY_AD, and init reads the same key from the
 * bundle it receives before building the view. On a tap, the "default" link gives the target URL
 * and an optional "app" link gives a button title and URL. http and https targets open in a web
 * view, mxone targets go to LinkBridge, and any other scheme is ignored.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Ad;
import com.dorvarel.util.LinkBridge;

public class HomeSliderFragment extends BaseFragment {
    private static final String KEY_AD = "key.ad";

    private Ad ad;

    public static HomeSliderFragment newInstance(@NonNull Ad ad) {
        HomeSliderFragment f = new HomeSliderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_AD, ad);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_home_slider;
    }

    @Override
    protected void init(Bundle state) {
        super.init(state);
        ad = (Ad) state.getSerializable(KEY_AD);
        initView();
    }

    private void initView() {
        aq.id(R.id.parent).clicked(this, "adClicked");
        // A missing image or an empty URL shows image(0) instead of loading from the network.
        Image image = ad.getImage();
        String url = null;

        if (image != null) {
            url = image.getUrl();
        }

        if (TextUtils.isEmpty(url)) {
            aq.id(R.id.image_ad).image(0);
        } else {
            aq.id(R.id.image_ad).image(url);
        }
    }

    public void adClicked(View v) {
        Link linkObject = ad.getLink("default");
        String name = ad.getName();

        String url = null;
        String buttonName = null;
        String buttonUrl = null;

        if (linkObject != null) {
            url = linkObject.getUrl();
        }
        Link buttonObject = ad.getLink("app");
        if (buttonObject != null) {
            buttonName = buttonObject.getTitle();
            buttonUrl = buttonObject.getUrl();
        }

        AQUtility.debug("urlurlurl", url);
        AQUtility.debug("namenamename", name);
        AQUtility.debug("buttonUrlbuttonUrl", buttonUrl);
        AQUtility.debug("buttonNamebuttonName", buttonName);

        // The button data is passed on only when there is a target URL and an "app" link;
        // otherwise a plain page is opened.
        if (TextUtils.isEmpty(url) || buttonObject == null) {
            handleUrl(url, name);
        } else {
            handleUrl(url, name, buttonName, buttonUrl);
        }

        track("Banner", "Home Banner Clicked", name, null);
    }

    private void handleUrl(String url, String name) {
        handleUrl(url, name, null, null);
    }

    private void handleUrl(String url, String name, String buttonName, String buttonUrl) {
        // A null URL does nothing. An empty or unknown-scheme URL matches no branch below and also
        // does nothing.
        if (url == null) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // The plain web view is chosen only when both button fields are null; a link with only
            // one of them still takes the button variant.
            if(buttonUrl == null && buttonName == null)
                WebviewActivity.start(act, url, name);
            else
                WebviewActivity.start(act, url, name, buttonName, buttonUrl);
        } else if (url.startsWith("mxone://")) {
            handleLinksUrl(url);
        }
    }

    private void handleLinksUrl(String url) {
        LinkBridge linkBridge = new LinkBridge(url, "");
        // The host activity is cast to BaseActivity, so this fragment must be hosted by one.
        linkBridge.action((BaseActivity) act);
    }
}
