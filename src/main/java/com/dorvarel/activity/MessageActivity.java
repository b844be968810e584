/*
 * Shows one notification message passed in the launch intent and marks it as read in the default
 * profile's MessageManager as soon as it opens. initView fills in the image, the title, the body
 * (as plain text or as HTML in a WebView) and the delivery date, and shows an action button only
 * for "link" or "cake" actions that have a label. The button calls messageClicked, which opens a
 * cake order confirmation, a browser page or a LinkBridge route, depending on the action and URL.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.util.IntentUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Action;
import com.dorvarel.data.Message;
import com.dorvarel.manager.MessageManager;
import com.dorvarel.util.LinkBridge;
import com.dorvarel.util.ProfileManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageActivity extends BaseActivity {

    private static final String INTENT_MESSAGE = "intent.message";

    /**
     * A shared static formatter with a fixed US locale, so the day/month/year layout does not
     * change with the device locale.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private Message message;
    private Action action;

    public static void start(Context context, Message message) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.notification);

        // The action read from the message drives both the button in initView and the branch taken
        // in messageClicked.
        message = get(Message.class, INTENT_MESSAGE);
        action = message.getAction();
        MessageManager manager = MessageManager.getManager(ProfileManager.getDefaultProfile());
        // The message is marked as read as soon as the screen opens, before anything is drawn.
        manager.read(message.getId());

        initView();
    }

    private void initView(){
        String imageurl = null;
        if (message.getImage() != null){
            imageurl = message.getImage().getUrl();
        }
        // A missing image or an empty URL hides the image view and clears it with resource 0.
        if (TextUtils.isEmpty(imageurl)){
            aq.id(R.id.iv_notif).gone().image(0);
        }
        else{
            aq.id(R.id.iv_notif).visible().image(imageurl);
        }

        aq.id(R.id.tv_notif_title).text(message.getTitle());
        String mime = message.getMime();
        // Only the mime value "html" renders in the WebView; any other value, including null,
        // shows the body as plain text.
        if ("html".equals(mime)){
            String html = message.getBody();
            AQUtility.debug("show body html", html);

            aq.id(R.id.tv_notif_desc).gone();
            WebView webview = aq.id(R.id.webview).visible().getWebView();
            webview.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AQUtility.debug("override url loading", url);
                    // Returning true cancels every navigation from inside the HTML, so tapped
                    // links are only logged and the page stays where it is.
                    return true;
                }

            });
            WebSettings settings = webview.getSettings();
            if (settings != null){
                settings.setDefaultTextEncodingName("utf-8");
            }
            // A null base URL with an explicit UTF-8 charset, matching the default encoding set
            // above.
            webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
        }
        else{
            aq.id(R.id.tv_notif_desc).text(message.getBody()).visible();
        }

        //action
        if ("link".equals(action.getAction()) || "cake".equals(action.getAction())) {
            String button = action.getButton();
            if (!TextUtils.isEmpty(button)) {
                aq.id(R.id.btn_action).text(button).visible().clicked(this, "messageClicked");
            }
        }
        
        Date date = new Date();
        // getDelivery is used as epoch milliseconds.
        date.setTime(message.getDelivery());
        aq.id(R.id.tv_notif_date).text(dateFormat.format(date));
    }

    public void messageClicked() {
        // Cake actions open the order confirmation only when an order id is present; every other
        // action uses the url.
        if ("cake".equals(action.getAction())){
             String orderId = action.getOrderId();
             if (!TextUtils.isEmpty(orderId)){

                 CakeConfirmationActivity.start(this, orderId, false, true);
             }
        }
        
        else{
            String url = action.getUrl();

            if (!TextUtils.isEmpty(url)){
                if (url.startsWith("http://") || url.startsWith("https://")){
                    IntentUtility.openBrowser(this, url);
                }
                else if (url.startsWith("mxone://")) {
                    LinkBridge linkBridge = new LinkBridge(url, "");
                    linkBridge.action(this);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes back and reports the item as handled; other items fall through to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_notification_detail;
    }
}
