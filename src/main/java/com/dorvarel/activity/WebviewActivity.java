package com.dorvarel.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.ui.BadgeActionProvider;
import com.dorvarel.util.LinkBridge;
import com.dorvarel.util.StartupManager;

public class WebviewActivity extends BaseActivity {
    private WebView webView;

    /**
     * Extra keys shared by the start overloads and init.
     */
    public static final String URL_KEY = "url.key";
    public static final String TITLE_KEY = "title.key";

    public static final String BUTTON_NAME = "button.name";
    public static final String BUTTON_URL = "button.url";

    public static final String LINK_TYPE = "link.type";

    public static final String SHOW_QRCODE = "show.QRcode"; //show QR code return
    public static final String TITLE_SIZE = "title.size";

    private String url;
    private String title;
    private String buttonName;
    private String buttonUrl;
    private Boolean titleSize;

    private BadgeActionProvider mActionProvider;

    /**
     * Controls whether the options menu is shown (onCreateOptionsMenu returns it) and changes how
     * handleUrl opens web links that come with a button.
     */
    private boolean showQRcode = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this overload be called from a context that is not an Activity.
     */
    public static void start(Context context, String url, String title, StartupManager.LinkType linkType) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (linkType != null)
            intent.putExtra(LINK_TYPE, linkType);
        context.startActivity(intent);
    }

    public static void start(Context context, String url, String title, StartupManager.LinkType linkType, boolean titleSize) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(TITLE_SIZE, titleSize);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (linkType != null)
            intent.putExtra(LINK_TYPE, linkType);
        context.startActivity(intent);
    }

    /**
     * Unlike the overloads that set FLAG_ACTIVITY_NEW_TASK, this one needs a context that can
     * start activities without that flag, such as an Activity.
     */
    public static void start(Context context, String url, String title, String name, String buttonUrl) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(BUTTON_NAME, name);
        intent.putExtra(BUTTON_URL, buttonUrl);
        context.startActivity(intent);
    }

    /**
     * Starts the page with a button, optionally showing the QR code.
     *
     * @param context
     * @param url
     * @param title
     * @param name
     * @param buttonUrl
     * @param showQRcode
     */
    public static void start(Context context, String url, String title, String name, String buttonUrl, boolean showQRcode) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(BUTTON_NAME, name);
        intent.putExtra(BUTTON_URL, buttonUrl);
        intent.putExtra(SHOW_QRCODE, showQRcode);
        context.startActivity(intent);
    }

    /**
     * Passes a null link type, so init does no page tracking.
     */
    public static void start(Context context, String url, String title) {
        start(context, url, title, null);
    }

    public static void start(Context context, String url, String title, boolean showQRcode) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SHOW_QRCODE, showQRcode);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Every start overload puts the URL and title extras, so a bundle is present when the page
        // is opened through them.
        url = getIntent().getExtras().getString(URL_KEY);
        title = getIntent().getExtras().getString(TITLE_KEY);
        buttonName = getIntent().getExtras().getString(BUTTON_NAME);
        buttonUrl = getIntent().getExtras().getString(BUTTON_URL);
        // Both flags default to false when the extras are absent, e.g. from the overloads that
        // take no flag.
        showQRcode = getIntent().getBooleanExtra(SHOW_QRCODE, false);
        titleSize = getIntent().getBooleanExtra(TITLE_SIZE, false);

        // The button is shown only when both name and URL are non-null and the URL is non-empty.
        // AQuery binds the click to buttonClicked by its name, so renaming that method breaks the
        // button.
        if (buttonUrl != null && buttonName != null && !TextUtils.isEmpty(buttonUrl)) {
            aq.id(R.id.b_web_submit).visible().text(buttonName).clicked(this, "buttonClicked");
        }

        // The link type's page name, when present and non-empty, is sent to track.
        StartupManager.LinkType linkType = get(StartupManager.LinkType.class, LINK_TYPE);
        if (linkType != null) {
            String p = linkType.getPageName();
            if (!TextUtils.isEmpty(p))
                track(p);
        }

        // A missing URL falls back to a fixed default host, and a missing title falls back to the
        // "back" string.
        if (url == null) {
            url = "www.caterer.example";
        }
        if (title == null) {
            title = getString(R.string.back);
        }

        initAppBar(R.id.tb_webview, title, this);

        if (!url.contains("http")) {
            url = "http://" + url;
        }

        webView = (WebView) findViewById(R.id.wv_detail);

        // Passing true also deletes cached files on disk, so each page load starts without cached
        // content.
        webView.clearCache(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);

        // Routes navigation and error callbacks through CustomWebViewClient and the handle hooks
        // below.
        webView.setWebViewClient(new CustomWebViewClient());
        webView.loadUrl(url);
    }

    /**
     * Empty or log-only hooks that subclasses override to react to page starts and load errors.
     */
    protected void handleOnPageStarted(WebView view, String url, Bitmap favicon) {

    }

    protected void handleOnReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AQUtility.debug("handle on received error");
    }

    /**
     * Pre-API 23 form of the error callback; both forms are forwarded by CustomWebViewClient.
     */
    protected void handleOnReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AQUtility.debug("handle on received error");
    }

    protected void handleOnReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        AQUtility.debug("handle on received http error");
    }

    @Override
    protected int getMenu() {
        return R.menu.newhome_menu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenu(), menu);
        // The scan item's action provider handles clicks. Logged-in users go to the rewards card
        // view. Logged-out users get a JumpFlagBit set and are sent to the walkthrough.
        MenuItem item = menu.findItem(R.id.menu_scan);
        mActionProvider = (BadgeActionProvider) MenuItemCompat.getActionProvider(item);
        mActionProvider.setOnClickListener(0, new BadgeActionProvider.OnClickListener() {
            @Override
            public void onClick(int id) {
                // A missing isLogout preference defaults to "true", so an unset flag counts as
                // logged out.
                boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
                if (!isLogout) {
                    NavDrawerActivity.start(WebviewActivity.this, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
                } else {
                    PrefUtility.put("JumpFlagBit", "RewardQRActivity");
                    WalkthroughActivity.start(WebviewActivity.this);
                }
            }
        });
        // Returning false keeps the inflated menu from being shown, so the scan button appears
        // only when showQRcode is true.
        return showQRcode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mitem1 = menu.findItem(R.id.menu_scan);
        MenuItem mitem2 = menu.findItem(R.id.menu_inboxMsg);
        // The scan item shows the scan icon on a clear background with its badge hidden.
        if (mitem1 != null) {
            View view = mitem1.getActionView();
            TextView tv = view.findViewById(R.id.tv_badge1);
            ImageView iv = view.findViewById(R.id.iv_icon);
            iv.setImageResource(R.drawable.ic_appbar_scan);
            iv.setBackgroundResource(R.color.clear_color);  // show qr box
            tv.setVisibility(View.GONE);
        }

        // The inbox item stays in the menu but its icon and badge are both hidden.
        if (mitem2 != null) {
            View view = mitem2.getActionView();
            TextView tv = view.findViewById(R.id.tv_badge1);
            ImageView iv = view.findViewById(R.id.iv_icon);
            tv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Trace: buttonClicked calls handleUrl(buttonUrl, null), which calls the four-argument form
     * with name and buttonUrl null. A web URL therefore always goes to LinkBridge.
     */
    public void buttonClicked() {
        if (!TextUtils.isEmpty(buttonUrl) && buttonUrl != null) {
            handleUrl(buttonUrl, null);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_webview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The last URL that reached shouldOverrideUrlLoading; protected so subclasses can read it.
     */
    protected String currentUrl;

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            currentUrl = url;
            // Returning false lets the WebView load http and https itself; returning true means
            // the link was handled here.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            } else {
                // The intent's component and selector are cleared and only BROWSABLE handlers are
                // allowed, so the target app is chosen from the action and URI alone.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AQUtility.debug("no app for url", url);
                }
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            handleOnPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            AQUtility.debug("request", request);
            super.onReceivedClientCertRequest(view, request);
        }

        /**
         * The request-based error callbacks exist from API 23; older versions get only the
         * four-argument onReceivedError.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            handleOnReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleOnReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Qualified with the outer class so the activity's hook is called, not a method of
            // this client.
            WebviewActivity.this.handleOnReceivedHttpError(view, request, errorResponse);
        }
    }

    private void handleUrl(String url, String title) {
        handleUrl(url, title, null, null);
    }

    private void handleUrl(String url, String title, String name, String buttonUrl) {
        if (url == null || url == "") {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (buttonUrl == null && name == null){
               new LinkBridge(url, "", false).action(this);
            }else {
                if (showQRcode)
                    new LinkBridge(url, "", false).action(this);
                else
                    start(this, url, title, name, buttonUrl);
            }
        } else if (url.startsWith("mxone://")) {
            // The home link is always allowed, whatever the login state.
            if ("mxone://home".equals(url)) {
                handleLinksUrl(url);
            } else {
                boolean isLogout = Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
                if (isLogout) {
                    // While logged out, only these three links are opened directly.
                    if("mxone://newprize".equals(url) ||
                            "mxone://banners".equals(url) ||
                            "mxone://rewards/list".equals(url)) {
                        handleLinksUrl(url);
                    } else {
                        // Any other link starts the walkthrough. JumpFlagBit and the pending URL
                        // are stored in preferences under the keys shown.
                        PrefUtility.put("JumpFlagBit", "popupLinkUrl");
                        WalkthroughActivity.start(this);
                        PrefUtility.put("popupLinkUrl", url);
                    }
                } else {
                    handleLinksUrl(url);
                }
            }
        }
    }

    /**
     * Uses LinkBridge's two-argument constructor, unlike the three-argument one used for web
     * links.
     */
    private void handleLinksUrl(String url) {
        new LinkBridge(url, "").action(this);
    }
}
