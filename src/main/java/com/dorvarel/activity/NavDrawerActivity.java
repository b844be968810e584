/*
 * Runs the app's main screen: a toolbar with a drawer button, one page fragment in the central
 * frame chosen from Page, and a BottomToolbarFragment below it. Every intent, whether from a start
 * method, a tapped push or onNewIntent, goes through handleIntent. handleIntent picks the page,
 * handles a ticket push, links a Facebook account and then clears the extras. onResume rebuilds
 * the drawer rows from MenuData. For a signed-in member it also refreshes the profile, and the
 * profile callback writes counts onto the drawer rows and the bottom toolbar. Drawer taps and
 * bottom toolbar buttons both route through showFragment, which also hands the one-shot
 * pendingAction to the new fragment.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Profile;
import com.dorvarel.data.ProfileMeta;
import com.dorvarel.fragment.BottomToolbarFragment;
import com.dorvarel.fragment.FrequencyFragment;
import com.dorvarel.fragment.InviteFriendsFragment;
import com.dorvarel.fragment.MIRewardsListFragment;
import com.dorvarel.fragment.MessageListFragment;
import com.dorvarel.fragment.NewHomeFragment;
import com.dorvarel.fragment.PreOrderBrandGridFragment;
import com.dorvarel.fragment.ReservationListFragment;
import com.dorvarel.fragment.RewardQRMemberFragment;
import com.dorvarel.fragment.TicketListFragment;
import com.dorvarel.interfaces.DeepLinkHelper;
import com.dorvarel.manager.DeepLinkManager;
import com.dorvarel.ui.DrawerMenuItem;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.elvovia.util.PrefUtility;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main screen: one page at a time above the bottom toolbar, and a drawer with the member's
 * other screens.
 */
public class NavDrawerActivity extends BaseActivity implements BottomToolbarFragment.ButtonClickListener,
        ProfileManager.ProfileListener, DeepLinkManager.OnCheckActionListener {

    /**
     * Extra keys shared by the start methods, handleIntent and bindFacebook; the ticket and
     * message extras read in handleIntent use literal keys instead.
     */
    private static final String INTENT_PAGE = "intent.page";
    private static final String INTENT_ACTION = "intent.action";
    private static final String INTENT_FB_ID = "intent.fb.id";
    private static final String INTENT_FB_TOKEN = "intent.fb.token";

    /**
     * Pages shown in the central frame; title is the string resource for the app bar, and 0 (only
     * HOME) gives an empty title.
     */
    public enum Page {
        HOME(0), MY_REWARDS_CARD_VIEW(R.string.nav_member_qr), MY_REWARDS_LIST_VIEW(R.string.my_offer),
        FREQUENCY(R.string.frequency_dialog_title), MY_PRE_ORDERS(R.string.pre_order), MY_TICKETS(R.string.my_tickets),
        MY_RESERVATIONS(R.string.my_reservations), INVITE_FRIENDS(R.string.nav_invite_friends), MESSAGES(R.string.notification);

        private final int title;

        Page(int title) {
            this.title = title;
        }
    }

    /**
     * One-shot action passed to the next page's fragment through its mPendingAction.
     */
    public enum IntentAction {
        HOME_CLICKLUCKYDRAW, REWARED_LATEST
    }

    /**
     * A drawer row: title, icon, the page it shows (null for another screen) and, for rows that
     * need a member, the JumpFlagBit that brings the user back after signing in.
     */
    public enum MenuData {
        /**
         * Declaration order is the drawer order, and setQuantity finds a row by ordinal, so this
         * order must match the positions buildMenu creates by adding values() in turn.
         */
        HOME(R.string.home, android.R.drawable.ic_menu_view, Page.HOME, null),
        MEMBER_QR(R.string.nav_member_qr, android.R.drawable.ic_menu_camera, Page.MY_REWARDS_CARD_VIEW, "RewardQRActivity"),
        MY_REWARDS(R.string.my_offer, android.R.drawable.btn_star, Page.MY_REWARDS_LIST_VIEW, "NavDrawerActivity_MY_REWARDS_CARD_VIEW"),
        FREQUENCY(R.string.frequency_dialog_title, android.R.drawable.ic_menu_agenda, Page.FREQUENCY, "NavDrawerActivity_FREQUENCY"),
        MY_TICKETS(R.string.my_tickets, android.R.drawable.ic_menu_recent_history, Page.MY_TICKETS, "queuing"),
        MY_RESERVATIONS(R.string.my_reservations, android.R.drawable.ic_menu_my_calendar, Page.MY_RESERVATIONS, "reservation"),
        MY_PRE_ORDERS(R.string.pre_order, android.R.drawable.ic_menu_today, null, null),
        INBOX(R.string.notification, android.R.drawable.ic_dialog_email, Page.MESSAGES, "InboxActivity"),
        INVITE_FRIENDS(R.string.nav_invite_friends, android.R.drawable.ic_menu_share, Page.INVITE_FRIENDS, "InviteFriendsFragment"),
        PROFILE(R.string.profile, android.R.drawable.ic_menu_myplaces, null, "ProfileActivity"),
        REWARD_RECORD(R.string.reward_record, android.R.drawable.ic_menu_info_details, null, "RecordListActivity_REWARD"),
        SPENDING_RECORD(R.string.spending_record, android.R.drawable.ic_menu_sort_by_size, null, "RecordListActivity_SPEND"),
        BOOKMARKS(R.string.favorite_stores, android.R.drawable.star_off, null, "BookmarkListActivity"),
        NEARBY_STORES(R.string.nearby_store, android.R.drawable.ic_menu_mylocation, null, null),
        /**
         * An empty jump still sends a signed-out user to the walkthrough, but menuItemClicked
         * saves no JumpFlagBit for it.
         */
        ACTIVITY_LOG(R.string.activity_log, android.R.drawable.ic_menu_month, null, ""),
        SETTINGS(R.string.android_setting, android.R.drawable.ic_menu_preferences, null, null),
        /**
         * buildMenu swaps its title for the sign-in string when no member is signed in; its click
         * either signs out or opens the walkthrough.
         */
        SIGN_IN_OUT(R.string.nav_sign_out, android.R.drawable.ic_lock_power_off, null, null);

        private final int title, icon;
        private final Page page;
        /**
         * A null jump means the row works without a member; any non-null value, even empty, makes
         * the row member-only.
         */
        private final String jump;

        MenuData(int title, int icon, Page page, String jump) {
            this.title = title;
            this.icon = icon;
            this.page = page;
            this.jump = jump;
        }
    }

    private DrawerLayout drawer;
    private ArrayAdapter<DrawerMenuItem> menuAdapter;
    private BottomToolbarFragment bottomToolbar;
    /**
     * The page now in the frame; onBackPressed returns to HOME from any other page, and onResume
     * recolours the bottom toolbar for it.
     */
    private Page current = Page.HOME;
    /**
     * Set from the intent and cleared by the next showFragment, so only the first fragment shown
     * after an intent receives it.
     */
    private IntentAction pendingAction;
    /**
     * True while the inbox is in delete mode; only then may the message list consume a back press.
     */
    private boolean editing;

    public static void start(Context context) {
        context.startActivity(intent(context));
    }

    public static void start(Context context, Page page) {
        context.startActivity(intent(context).putExtra(INTENT_PAGE, page));
    }

    public static void start(Context context, Page page, IntentAction action) {
        context.startActivity(intent(context).putExtra(INTENT_PAGE, page).putExtra(INTENT_ACTION, action));
    }

    /**
     * Opens the main screen and links the Facebook account to the member just signed in.
     */
    public static void start(Context context, String fbId, String fbToken) {
        context.startActivity(intent(context).putExtra(INTENT_FB_ID, fbId).putExtra(INTENT_FB_TOKEN, fbToken));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running instance, which then gets onNewIntent, and drops
     * activities above it. NEW_TASK is added only for a non-Activity context, where Android
     * requires it.
     */
    private static Intent intent(Context context) {
        Intent i = new Intent(context, NavDrawerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_nav_drawer;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        drawer = (DrawerLayout) aq.id(R.id.drawer_layout).getView();
        initAppBar(R.id.toolbar, "", false);
        Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        // Replaces the navigation icon with the drawer arrow; tapping it opens the drawer from the
        // start edge.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        // Each row is a single TextView with its icon on the left. A count is appended only when
        // the item is flagged to show it, so a quantity of 3 gives the title followed by "  (3)".
        menuAdapter = new ArrayAdapter<DrawerMenuItem>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                DrawerMenuItem item = getItem(position);
                row.setText(item.isShowQuantity() ? item.getTitle() + "  (" + item.getQuantity() + ")" : item.getTitle());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
                // 16dp between icon and text, converted to pixels for this screen's density.
                row.setCompoundDrawablePadding(AQUtility.dip2pixel(getContext(), 16));
                return row;
            }
        };
        // AQuery dispatches clicks by method name, so menuItemClicked must stay public with this
        // exact signature.
        aq.id(R.id.list_drawer).adapter(menuAdapter).itemClicked(this, "menuItemClicked");

        bottomToolbar = new BottomToolbarFragment();
        // commit is asynchronous, so the toolbar's view is not there yet; bar() returns null until
        // it is.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_bottom, bottomToolbar).commit();
        // Runs after the toolbar fragment is added, because showFragment shows or hides
        // frame_bottom.
        handleIntent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes the new intent current, since handleIntent ends by clearing the extras of
        // getIntent().
        setIntent(intent);
        handleIntent();
    }

    /**
     * Shows the page asked for (home by default) and acts on the extras of a tapped push.
     */
    private void handleIntent() {
        // Read before showFragment below, which hands it to the new page and then clears it.
        pendingAction = get(IntentAction.class, INTENT_ACTION);
        Page page = get(Page.class, INTENT_PAGE);
        String ticketId = getString("intent.ticket.id", null);
        // A message push overrides any page extra.
        if (getBoolean("intent.show.message", false)) {
            page = Page.MESSAGES;
        }
        // No page extra falls back to HOME.
        showFragment(page == null ? Page.HOME : page);
        if (!TextUtils.isEmpty(ticketId)) {
            handleTicketPush(ticketId);
        }
        // Does nothing unless both Facebook extras are present.
        bindFacebook();
        // Clearing the extras keeps the same page, action, push or Facebook link from being
        // handled a second time.
        getIntent().replaceExtras((Bundle) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the sign-in row and the counts follow a sign-in or sign-out
        // made on another screen.
        buildMenu();
        if (bar() != null) {
            bar().requestUpdateColor(current);
        }
        if (ProfileManager.getDefault().isSignedIn()) {
            // This activity is the listener, so the new profile arrives in profileCallback.
            ProfileManager.getDefault().refresh(this);
            MainApplication.getApp().registerPush();
            // A saved app link (share, gift, store) is opened once the member is signed in.
            new DeepLinkManager(this).checkAction(this);
        }
    }

    /**
     * Builds a new fragment for the page on every call; HOME and any page not listed get the home
     * fragment. It hands over the pending action, leaves edit mode, swaps the frame and updates
     * the title, the toolbar visibility and its colour.
     */
    public void showFragment(Page page) {
        BaseFragment f;
        switch (page) {
            case MY_REWARDS_CARD_VIEW:
                f = RewardQRMemberFragment.newInstance();
                break;
            case MY_REWARDS_LIST_VIEW:
                f = MIRewardsListFragment.newInstance();
                break;
            case FREQUENCY:
                f = FrequencyFragment.newInstance();
                break;
            case MY_PRE_ORDERS:
                f = PreOrderBrandGridFragment.newInstance();
                break;
            case MY_TICKETS:
                f = TicketListFragment.newInstance();
                break;
            case MY_RESERVATIONS:
                f = ReservationListFragment.newInstance();
                break;
            case INVITE_FRIENDS:
                f = InviteFriendsFragment.newInstance();
                break;
            case MESSAGES:
                f = MessageListFragment.newInstance();
                break;
            default:
                f = NewHomeFragment.newInstance();
        }
        f.mPendingAction = pendingAction;
        // Consumed here so a later page change does not replay the action.
        pendingAction = null;
        current = page;
        // Any page change leaves inbox edit mode and hides the delete button.
        switchMode(false);
        // Allows the switch after state is saved, e.g. from onNewIntent or a network callback;
        // such a change may be lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commitAllowingStateLoss();
        setAppBarTitle(R.id.toolbar, page.title == 0 ? "" : getString(page.title));
        // The invite page has its own share bar in place of the bottom toolbar.
        aq.id(R.id.frame_bottom).visibility(page == Page.INVITE_FRIENDS ? View.GONE : View.VISIBLE);
        if (bar() != null) {
            bar().requestUpdateColor(page);
        }
    }

    /**
     * Lets a page bring back the bottom toolbar that showFragment hides on the invite page.
     */
    public void showBottomToolbarFragment() {
        aq.id(R.id.frame_bottom).visible();
    }

    private void buildMenu() {
        // Member state comes from the "isLogout" preference, which defaults to "true" (signed
        // out); only "false" means signed in.
        boolean member = !Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
        // Clearing first keeps each row's position equal to its MenuData ordinal.
        menuAdapter.clear();
        for (MenuData m : MenuData.values()) {
            int title = m == MenuData.SIGN_IN_OUT && !member ? R.string.signin_title : m.title;
            menuAdapter.add(new DrawerMenuItem(m.icon, getString(title), m));
        }
        Profile profile = ProfileManager.getDefault().getProfile();
        // Counts from the cached profile appear at once instead of waiting for the refresh.
        if (member && profile != null) {
            profileCallback(profile, null);
        }
    }

    /**
     * Checks run in priority order. A member-only row tapped while signed out sends the user to
     * the walkthrough, saving the jump as a return point. Rows with a page switch the frame, and
     * the rest open their own screens. Example: a signed-out tap on FREQUENCY saves
     * "NavDrawerActivity_FREQUENCY" as JumpFlagBit and opens the walkthrough.
     */
    public void menuItemClicked(AdapterView<?> parent, View view, int position, long id) {
        drawer.closeDrawers();
        MenuData m = menuAdapter.getItem(position).getMenuData();
        boolean member = !Boolean.parseBoolean(PrefUtility.get("isLogout", "true"));
        if (m.jump != null && !member) {
            // An empty jump gates the row without saving a return point.
            if (!m.jump.isEmpty()) {
                PrefUtility.put("JumpFlagBit", m.jump);
            }
            WalkthroughActivity.start(this);
        } else if (m.page != null) {
            showFragment(m.page);
        } else if (m == MenuData.MY_PRE_ORDERS) {
            MyOnlineObjectListActivity.start(this, MyOnlineObjectListActivity.PRE_ORDER);
        } else if (m == MenuData.PROFILE) {
            ProfileActivity.start(this);
        } else if (m == MenuData.REWARD_RECORD) {
            RecordListActivity.start(this, RecordListActivity.RecordType.REWARD);
        } else if (m == MenuData.SPENDING_RECORD) {
            RecordListActivity.start(this, RecordListActivity.RecordType.SPEND);
        } else if (m == MenuData.BOOKMARKS) {
            BookmarkListActivity.start(this);
        } else if (m == MenuData.NEARBY_STORES) {
            NearbyStoreListActivity.start(this);
        } else if (m == MenuData.ACTIVITY_LOG) {
            LogActivity.start(this);
        } else if (m == MenuData.SETTINGS) {
            SettingsActivity.start(this);
        } else if (member) {
            signOut();
        } else {
            WalkthroughActivity.start(this, true);
        }
    }

    /**
     * Clears the member and the "isLogout" flag read by buildMenu and menuItemClicked, then
     * replaces this screen with the launch screen.
     */
    private void signOut() {
        ProfileManager.getDefault().logout();
        PrefUtility.put("isLogout", "true");
        // A failed Facebook logout is only logged, so sign-out still completes.
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            AQUtility.debug(e);
        }
        finish();
        LaunchActivity.start(this);
    }

    /**
     * Links the Facebook account to the signed-in member on the server; AQuery delivers the answer
     * to ajaxFbConnectCb by name.
     */
    private void bindFacebook() {
        String fbId = getString(INTENT_FB_ID, null);
        String token = getString(INTENT_FB_TOKEN, null);
        if (!TextUtils.isEmpty(fbId) && !TextUtils.isEmpty(token)) {
            String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/connect.json");
            Map<String, Object> params = new HashMap<>();
            params.put("facebookId", fbId);
            params.put("token", token);
            params.put("action", "connect");
            aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxFbConnectCb");
        }
    }

    public void ajaxFbConnectCb(String url, JSONObject json, AjaxStatus status) {
        // A null json means the request failed; on success the profile is refreshed to pick up the
        // link.
        if (json != null) {
            ProfileManager.getDefault().refresh(this);
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    @Override
    public void profileCallback(Profile profile, AjaxStatus status) {
        // A null profile changes neither the toolbar nor the counts.
        if (profile == null) {
            return;
        }
        if (bar() != null) {
            bar().notifyUpdate(profile);
        }
        ProfileMeta meta = profile.getMeta();
        if (meta != null) {
            // Each count goes to its drawer row; setQuantity hides the number when it is 0.
            setQuantity(MenuData.MY_TICKETS, meta.getTicketCount());
            setQuantity(MenuData.MY_RESERVATIONS, meta.getReservationCount());
            setQuantity(MenuData.MY_PRE_ORDERS, meta.getOrderCount());
        }
    }

    @Override
    public void onActionSuccess(DeepLinkHelper helper) {
        // When a helper is given, it runs the saved link's action against this activity.
        if (helper != null) {
            helper.receivedAction(this);
        }
    }

    @Override
    public void onActionFailed(AjaxStatus status) {
        AlertUtil.showAlertError(this, status, null);
    }

    @Override
    public void onNoAction() {
    }

    /**
     * The bottom toolbar, once its views exist.
     */
    private BottomToolbarFragment bar() {
        // Every toolbar call goes through this, so calls made before the fragment's view exists
        // are skipped.
        return bottomToolbar != null && bottomToolbar.getView() != null ? bottomToolbar : null;
    }

    /**
     * Finds the row by MenuData ordinal, which matches the adapter position. Before buildMenu has
     * run the adapter is empty and the update is skipped. A count above 0 is shown, e.g. 3 shows
     * "(3)", while 0 or less hides it.
     */
    private void setQuantity(MenuData m, int count) {
        if (menuAdapter.getCount() > m.ordinal()) {
            DrawerMenuItem item = menuAdapter.getItem(m.ordinal());
            item.setQuantity(count);
            item.setShowQuantity(count > 0);
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pages report fresh counts here so the bottom toolbar badge and the drawer row stay in
     * agreement.
     */
    public void requestUpdateTicketCount(int count) {
        if (bar() != null) {
            bar().notifyUpdateTicketCount(count);
        }
        setQuantity(MenuData.MY_TICKETS, count);
    }

    public void requestUpdateReservationCount(int count) {
        if (bar() != null) {
            bar().notifyUpdateReservationCount(count);
        }
        setQuantity(MenuData.MY_RESERVATIONS, count);
    }

    public void requestUpdateOrderCount(int count) {
        if (bar() != null) {
            bar().notifyUpdateOrderCount(count);
        }
        setQuantity(MenuData.MY_PRE_ORDERS, count);
    }

    public void requestUpdateMessageCount(int count) {
        if (bar() != null) {
            bar().notifyUpdateNotificationCount(count);
        }
        // Message counts belong to the INBOX row.
        setQuantity(MenuData.INBOX, count);
    }

    public void requestUpdateDeleteColor(boolean hasSelected) {
        if (bar() != null) {
            bar().updateDeleteColor(hasSelected);
        }
    }

    /**
     * Inbox edit mode: the bottom toolbar shows its delete button.
     */
    public void switchMode(boolean edit) {
        // The click handler is bound by name on each call; deleteClicked forwards the tap to the
        // current page.
        editing = edit;
        aq.id(R.id.buttom_detele).visibility(edit ? View.VISIBLE : View.GONE).clicked(this, "deleteClicked");
    }

    public void deleteClicked(View v) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
        // Only a page implementing the delete listener reacts; elsewhere the tap does nothing.
        if (f instanceof BottomToolbarFragment.DeleteClickListener) {
            ((BottomToolbarFragment.DeleteClickListener) f).onDeleteClick();
        }
    }

    /**
     * Target of the member QR card's scan button.
     */
    public void scanClicked(View v) {
        ScanQRActivity.start(this);
    }

    /**
     * Order matters. An open drawer closes first. Next, the inbox in edit mode may consume the
     * press when its own onBackPressed returns true. Then any page other than HOME returns home,
     * and only on HOME does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (editing && f instanceof MessageListFragment && ((MessageListFragment) f).onBackPressed()) {
            return;
        } else if (current != Page.HOME) {
            showFragment(Page.HOME);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onHomeClick() {
        // Each bottom toolbar button maps onto one page through showFragment.
        showFragment(Page.HOME);
    }

    @Override
    public void onQueuingClick() {
        showFragment(Page.MY_TICKETS);
    }

    @Override
    public void onReservationClick() {
        showFragment(Page.MY_RESERVATIONS);
    }

    @Override
    public void onNotificationClick() {
        showFragment(Page.MESSAGES);
    }

    @Override
    public void onRewardClick() {
        showFragment(Page.MY_REWARDS_CARD_VIEW);
    }

    @Override
    public void onFrequencyClick() {
        showFragment(Page.FREQUENCY);
    }

    @Override
    public void onPreOrderClick() {
        showFragment(Page.MY_PRE_ORDERS);
    }
}
