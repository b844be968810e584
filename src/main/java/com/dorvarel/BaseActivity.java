/*
 * Serves as the base for the app's activities. It creates a fresh AuthHandle before the parent
 * onCreate runs, so the stored session is loaded when the activity starts. Screen and event
 * tracking go to the application's analytics tracker, with spaces replaced by underscores and a
 * "_Uat" suffix on dev builds. Flurry sessions open in onStart and close in onStop. Incoming push
 * payloads become a PushMessage; a signed-in user sees a dialog whose OK button either loads a
 * ticket through TicketActivity.LoadHelper or passes the message to an overridable CRM hook.
 * App-bar, keyboard and brightness helpers complete the class.
 */
package com.dorvarel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.Toolbar;

import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.TicketActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.PushMessage;
import com.dorvarel.data.Ticket;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.flurry.android.FlurryAgent;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Locale;

import org.json.JSONObject;

public abstract class BaseActivity extends com.elvovia.base.BaseActivity {

    /**
     * Rebuilt in every onCreate, so it holds the preferences as stored at that moment;
     * handleTicketPush passes it to the ticket loader.
     */
    protected AuthHandle ah;
    /**
     * True between onResume and onPause; exposed through isRunning.
     */
    protected boolean running;

    public void onCreate(Bundle savedInstanceState) {
        ah = new AuthHandle();
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the same user id in two places: the "&uid" field of the tracker from getTracker and the
     * FA tracker of the base application.
     */
    public void setGAUserId(String userId){
        getTracker().set("&uid", userId);
        com.elvovia.base.MainApplication.getFATracker().setUserId(userId);
    }

    @Override
    public void track(String screen) {

        // For example, "Order History" becomes "Order_History", or "Order_History_Uat" when
        // PrefUtility.isDev is true.
        if(screen.contains(" ")){
            screen = screen.replace(" ", "_");
        }
        if(PrefUtility.isDev()){
            screen = screen + "_Uat";
        }

        com.elvovia.base.MainApplication.getFATracker().setCurrentScreen(BaseActivity.this, screen, null);
        AQUtility.debug("tracking page", screen);
    }

    /**
     * Logs one event named "category". Spaces become underscores in category, action and label,
     * and only the category gets the dev suffix. Action and label go into the bundle only when
     * non-empty, and value only when non-null.
     */
    public void track(String category, String action, String label, Long value) {

        if(!TextUtils.isEmpty(category)) {

            if(category.contains(" ")){
                category = category.replace(" ", "_");
            }
            if(PrefUtility.isDev()){
                category = category + "_Uat";
            }
        }

        Bundle b = new Bundle();
        if(!TextUtils.isEmpty(action)) {
            if(action.contains(" ")){
                action = action.replace(" ", "_");
            }
            b.putString("action", action);
        }
        if(!TextUtils.isEmpty(label)) {
            if(label.contains(" ")){
                label = label.replace(" ", "_");
            }
            b.putString("label", label);
        }
        if(value != null) {
            b.putLong("value", value);
        }

        // The category is always put, even when it is empty or null.
        b.putString("category", category);
        com.elvovia.base.MainApplication.getFATracker().logEvent("category", b);
    }


    /**
     * Returns the default locale's toString form, e.g. "en_US".
     */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        running = true;

        // Runs only when a subclass overrides shouldCheckForUpdate to return true; the call is
        // posted 1000 ms after resume.
        if(shouldCheckForUpdate()){
            AQUtility.postDelayed(new Runnable() {

                @Override
                public void run() {
                    checkForUpdates();
                }
            }, 1000);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void onDestroy() {
       super.onDestroy();
    }

    /**
     * Initializes a Branch session; on success calls handleReferral with the referral params.
     */
    protected void checkReferral() {
        // check if launched from referral
        Branch branch = Branch.getInstance();
        // Passes the launching intent's data URI. On error the message is only logged and
        // handleReferral is not called.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject jo, BranchError error) {
                if (error == null) {
                    AQUtility.debug("referral jo", jo);
                    handleReferral(jo);
                } else {
                    AQUtility.debug("MyApp", error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    /**
     * The default ignores the params; activities that use referrals override it.
     */
    protected void handleReferral(JSONObject jo) {
        // implement if uses referral
    }

    /**
     * getCurrentFocus returns null when no view has focus; the catch turns that and any other
     * failure into a debug log.
     */
    public void closeKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
    }

    /**
     * Initialize an app bar with a title from a string resource.
     *
     * @param toolbar the toolbar view id
     * @param title the title string resource id
     */
    protected void initAppBar(@IdRes int toolbar, int title) {
        initAppBar(toolbar, getString(title));
    }


    protected void initAppBar(@IdRes int toolbar, String title) {
        initAppBar(toolbar, title, true);
    }

    /**
     * showUp toggles the up arrow, but no navigation listener is set here. The id-only overload
     * and the Context overload make the navigation icon finish the activity.
     */
    protected void initAppBar(@IdRes int toolbar, String title, boolean showUp) {
        Toolbar toolBar = (Toolbar) aq.id(toolbar).getView();
        toolBar.setTitle(title);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
    }

    /**
     * Uses an empty title, always shows the up arrow, and makes the navigation icon finish this
     * activity.
     */
    protected void initAppBar(@IdRes int toolbar){
        Toolbar toolBar = (Toolbar) aq.id(toolbar).getView();
        toolBar.setTitle("");
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle navigation icon press
                finish();
            }
        });
    }

    /**
     * Behaves like the id-only overload, but sets the given title.
     */
    protected void initAppBar(@IdRes int toolbar, String title, Context context){
        Toolbar toolBar = (Toolbar) aq.id(toolbar).getView();
        toolBar.setTitle(title);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle navigation icon press
                finish();
            }
        });
    }

    public void setAppBarTitle(@IdRes int toolbar, String title) {
        ((Toolbar) aq.id(toolbar).getView()).setTitle(title);
    }

    /**
     * A negative value becomes -1, which Android treats as following the system brightness; values
     * from 0 to 1 override it for this window only.
     */
    public void setBrightness(float brightness) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (brightness >= 0.0f) {
                lp.screenBrightness = brightness;
            } else {
                lp.screenBrightness = -1.0f;
            }
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
    }

    /**
     * true gives full brightness (1.0), and false returns to the system setting through -1.
     */
    public void setBrightness(boolean maxBrightness){
        if(maxBrightness){
            setBrightness(1f);
        }else{
            setBrightness(-1);
        }
    }

    // return true to check for update every time the activity is resumed
    protected boolean shouldCheckForUpdate(){
        return false;
    }

    private void checkForUpdates() {
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean getListenPush() {
        return true;
    }

    @Override
    public void handlePush(String pushData) {
        PushMessage pushMsg = null;
        try {
            JSONObject jo = new JSONObject(pushData);
            pushMsg = Data.transform(PushMessage.class, jo);
        } catch (Exception ex) {
            AQUtility.debug(ex);
        }

        if (pushMsg != null) {
            pushMsg.getAction();
            onReceiveTicketPushMessage(pushMsg);
        }
    }

    /**
     * Shows nothing when no user is signed in or the message is empty. The dialog is not
     * cancelable, so only the OK button closes it.
     */
    protected void onReceiveTicketPushMessage(final PushMessage pushMsg) {
        String msg = pushMsg.getMsg();
        String title = pushMsg.getTitle();
        if (!ProfileManager.getDefault().isSignedIn() || TextUtils.isEmpty(msg)) {
            return;
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessageHeader(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        String action = pushMsg.getAction();
                        // "ticket" opens the ticket; any other action, including a null one,
                        // goes to the CRM hook.
                        switch (action != null ? action : "") {
                            case "ticket":
                                final String ticketId = pushMsg.getTicketId();
                                AQUtility.debug("ticketId", ticketId);
                                // A ticket push without a ticket id only dismisses the dialog.
                                if (!TextUtils.isEmpty(ticketId)) {
                                    handleTicketPush(ticketId);
                                }
                                break;
                            default:
                                onReceiveCRMPushMessage(pushMsg);
                                break;
                        }
                        return true;
                    }
                })
                .setCancelable(false);

        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    protected void onReceiveCRMPushMessage(final PushMessage pushMsg) {
        // override to handle CRM push messages
    }

    protected void onReceivePreOrderPushMessage(PushMessage pushMsg) {
        // override to handle pre-order push messages
    }

    /**
     * Shows a progress dialog, then loads the ticket by id with this activity's AuthHandle. Both
     * listener outcomes dismiss the dialog if it is still showing.
     */
    public void handleTicketPush(String ticketId) {
        final ProgressDialog progressDialog = getProgressDialog();

        TicketActivity.OnLoadTicketListener loadTicketListener = new TicketActivity.OnLoadTicketListener() {
            @Override
            public void onLoaded(Ticket ticket) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null ticket only closes the progress dialog; no screen or message follows.
                if (ticket != null) {
                    String status = ticket.getStatus();
                    boolean isExpired = false;
                    // The ticket counts as expired after 8 hours, which is 8 * 3600 * 1000 =
                    // 28,800,000 ms. For example, a ticket created 9 hours ago gives 32,400,000 ms
                    // and shows the invalid dialog, as does a "cancelled" status.
                    long timeElapsedSinceCreation = System.currentTimeMillis() - ticket.getCreate();
                    if (timeElapsedSinceCreation > (8 * 3600 * 1000)) {
                        isExpired = true;
                    }
                    if (!isExpired && !"cancelled".equals(status)) {
                        TicketActivity.start(BaseActivity.this, ticket);
                    } else {
                        TicketActivity.showInvalidTicketDialog(BaseActivity.this);
                    }

                }

            }

            @Override
            public void onFailed(AjaxStatus status) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertUtil.showAlertError(BaseActivity.this, status);

            }

        };

        TicketActivity.LoadHelper loadHelper = new TicketActivity.LoadHelper(ticketId,
                ah, loadTicketListener);
        // Shown before load starts so that the listener has a visible dialog to dismiss.
        progressDialog.show();
        loadHelper.load(this);
    }
}
