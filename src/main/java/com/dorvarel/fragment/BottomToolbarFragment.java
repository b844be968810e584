/*
 * Runs a bottom navigation bar: it gives four tab buttons a title, icon and click handler, passes
 * their clicks to act when act implements ButtonClickListener, and shows count badges. Counts come
 * from the stored profile at init, from a whole Profile through notifyUpdate, or one at a time
 * through the notifyUpdate*Count methods. The queue and reservation counts are also kept in two
 * fields. Their sum drives the home-key badge and is passed to the dialog that button opens.
 * initView must run before any count update, because the home-key badge view it looks up is used
 * without a null check.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.util.PrefUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Message;
import com.dorvarel.data.Profile;
import com.dorvarel.data.ProfileMeta;
import com.dorvarel.manager.MessageManager;
import com.dorvarel.ui.HomeKeyButtonDialog;
import com.dorvarel.util.ProfileManager;

import java.util.List;

public class BottomToolbarFragment extends BaseFragment {

    /**
     * Handlers call these on act only when act implements this interface; otherwise a click does
     * nothing.
     */
    public interface ButtonClickListener{
        void onHomeClick();
        void onQueuingClick();
        void onReservationClick();
        void onNotificationClick();
        void onRewardClick();
        void onFrequencyClick();
        void onPreOrderClick();
    }

    public interface DeleteClickListener{
        void onDeleteClick();
    }

    private TextView txtNotificationCount;
    private TextView txtQueueCount;
    private TextView txtReserveCount;
    // Lets-Eat
    private int mReserveBadgeCount = 0;
    private int mQueuingBadgeCount = 0;
    private TextView txtHomeKeyBtnCount;

    private TextView txtPreOrderCount;

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        // Must stay before preloadQuantity, which reaches txtHomeKeyBtnCount through
        // updateHomeKeyBtnQuantity and would throw if that view were still null.
        initView();

        preloadQuantity();
    }

    private void preloadQuantity() {
        Profile profile = ProfileManager.getDefault().getProfile();
        updateProfile(profile);
    }

    /**
     * A null profile here resets the notification, queue, reservation and home-key badges to zero.
     * A null meta or null message list likewise gives zero for its own counts. The pre-order badge
     * is not changed.
     */
    private void updateProfile(Profile profile) {
        int notificationCount = 0;
        int reservationCount = 0;
        int queuingCount = 0;

        if (profile != null) {
            ProfileMeta meta = profile.getMeta();

            if (meta != null) {
                meta.getOrderCount();
                reservationCount = meta.getReservationCount();
                queuingCount = meta.getTicketCount();
            }

            List<Message> messages = profile.getMessages();
            if (messages != null) {
                MessageManager manager = MessageManager.getManager(profile);
                notificationCount = manager.getUnreadCount(messages);
            }
        }

        fillQuantity(txtNotificationCount, notificationCount);
        fillQuantity(txtQueueCount, queuingCount);
        fillQuantity(txtReserveCount, reservationCount);
        mQueuingBadgeCount = queuingCount;
        mReserveBadgeCount = reservationCount;
        updateHomeKeyBtnQuantity();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each tab is an included layout that initButton fills in. Only the pre-order container's
     * badge view is looked up and kept.
     */
    private void initView(){
        initButton(R.id.inc_home, R.drawable.selector_btn_menu_newhome, R.string.home, BottomToolbarFragment.this, "homeClicked");
        initButton(R.id.inc_reward, R.drawable.selector_btn_menu_mireward, R.string.new_du_a_du, BottomToolbarFragment.this, "rewardsClicked");
        initButton(R.id.inc_fp, R.drawable.selector_btn_menu_fp, R.string.frequency_dialog_title, BottomToolbarFragment.this, "frequencyProgrameClicked");
        View incPreodrder = initButton(R.id.inc_pre_order, R.drawable.selector_btn_menu_newpreorder, R.string.pre_order, BottomToolbarFragment.this, "preOrderClicked");

        txtPreOrderCount = (TextView)incPreodrder.findViewById(R.id.tv_menu_quantity);

        txtHomeKeyBtnCount = aq.id(R.id.homeKeyBtn_badge).getTextView();
        aq.id(R.id.iv_homeKeyBtn).clicked(this, "homeKeyBtnClicked");
    }

    /**
     * Logs a tracking event, then opens the dialog with the currently stored queue and reservation
     * counts.
     */
    public void homeKeyBtnClicked(View v){
        track("Lets-Eat", "Tab lets-eat button clicked", null, null);
        HomeKeyButtonDialog.showHomeKeyButtonDialog(act, mQueuingBadgeCount, mReserveBadgeCount);
    }

    /**
     * method names the handler on object to call on click. Each string passed from initView
     * matches a public method of this class that takes a View, so renaming a handler means
     * changing its string too. The container is returned so callers can reach its other children.
     */
    private View initButton(int containerResId, int imageRes, int titleRes, Object object, String method){
        View containerView = aq.id(containerResId).clicked(object, method).getView();
        TextView title = ((TextView)containerView.findViewById(R.id.tv_menu_name));
        title.setText(getString(titleRes));

        ImageView image = (ImageView)containerView.findViewById(R.id.iv_menu);
        image.setImageResource(imageRes);

        return containerView;
    }

    /**
     * Selects at most one of the four tabs. For example, MY_REWARDS_LIST_VIEW selects the reward
     * tab and deselects home, frequency and pre-order. A page outside these five values deselects
     * all four.
     */
    public void requestUpdateColor(NavDrawerActivity.Page page){
        boolean isHome = page == NavDrawerActivity.Page.HOME;
        boolean isRewards = page == NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW || page == NavDrawerActivity.Page.MY_REWARDS_LIST_VIEW;
        boolean isFrequency = page == NavDrawerActivity.Page.FREQUENCY;
        boolean isPreOrder = page == NavDrawerActivity.Page.MY_PRE_ORDERS;
        updateColor(R.id.inc_home, isHome);
        updateColor(R.id.inc_reward, isRewards);
        updateColor(R.id.inc_fp, isFrequency);
        updateColor(R.id.inc_pre_order, isPreOrder);
    }

    private void updateHomeColor(boolean isSelected){
        if (isSelected) {
            aq.id(R.id.iv_home_menu).image(R.drawable.mike_action);
        } else {
            aq.id(R.id.iv_home_menu).image(R.drawable.ic_toolbar_m);
        }
    }

    /**
     * Both the title and the icon get the same selected state, so they change together.
     */
    private void updateColor(int resId, boolean isSelected){
        View container = aq.id(resId).getView();
        ((TextView)container.findViewById(R.id.tv_menu_name)).setSelected(isSelected);
        ((ImageView)container.findViewById(R.id.iv_menu)).setSelected(isSelected);
    }


    public void homeClicked(View v){
        if (act instanceof ButtonClickListener) {
            ((ButtonClickListener) act).onHomeClick();
        }
    }

    /**
     * The isLogout preference defaults to "true", so with nothing stored the user counts as logged
     * out. parseBoolean is true only for "true" in any letter case, so any other stored text takes
     * the listener branch.
     */
    public void rewardsClicked(View v){
        String isLogout = PrefUtility.get("isLogout", "true");
        if (Boolean.parseBoolean(isLogout)) {
            // Stores a marker naming the rewards card page and opens WalkthroughActivity instead
            // of calling the listener.
            PrefUtility.put("JumpFlagBit", "NavDrawerActivity_MY_REWARDS_CARD_VIEW");
            WalkthroughActivity.start(act);
        } else {
            if (act instanceof ButtonClickListener) {
                ((ButtonClickListener) act).onRewardClick();
            }
        }

    }

    /**
     * Same gate as rewardsClicked, but the stored marker names the frequency page.
     */
    public void frequencyProgrameClicked(View v){
        String isLogout = PrefUtility.get("isLogout", "true");
        if (Boolean.parseBoolean(isLogout)) {
            PrefUtility.put("JumpFlagBit", "NavDrawerActivity_FREQUENCY");
            WalkthroughActivity.start(act);
        } else {
            if (act instanceof ButtonClickListener) {
                ((ButtonClickListener) act).onFrequencyClick();
            }
        }
    }

    public void notificationClicked(View v){
        if (act instanceof ButtonClickListener) {
            ((ButtonClickListener) act).onNotificationClick();
        }
    }

    public void queuingClicked(View v){
        if (act instanceof ButtonClickListener) {
            ((ButtonClickListener) act).onQueuingClick();
        }
    }

    public void reserveClicked(View v){
        if (act instanceof ButtonClickListener) {
            ((ButtonClickListener) act).onReservationClick();
        }
    }

    public void preOrderClicked(View v){
        if (act instanceof ButtonClickListener) {
            ((ButtonClickListener) act).onPreOrderClick();
        }
    }

    /**
     * Does nothing for a null profile, so the badges keep their last values. Otherwise it sets the
     * same badges as updateProfile and also leaves the pre-order badge alone.
     */
    public void notifyUpdate(Profile profile){
        if (profile != null) {
            ProfileMeta meta = profile.getMeta();
            List<Message> messages = profile.getMessages();
            MessageManager manager = MessageManager.getManager(profile);

            // With no message list the notification badge shows zero, even though a manager has
            // already been fetched.
            int notificationCount = (messages == null ? 0 : manager.getUnreadCount(messages));
            fillQuantity(txtNotificationCount, notificationCount);

            int queueCount = 0;
            int reservationCount = 0;
            if (meta != null) {
                meta.getOrderCount();
                queueCount = meta.getTicketCount();
                reservationCount = meta.getReservationCount();
            }

            fillQuantity(txtQueueCount, queueCount);
            fillQuantity(txtReserveCount, reservationCount);
            mQueuingBadgeCount = queueCount;
            mReserveBadgeCount = reservationCount;
            updateHomeKeyBtnQuantity();
        }
    }

    public void notifyUpdateNotificationCount(int count){
        fillQuantity(txtNotificationCount, count);
    }

    /**
     * Also refreshes the home-key badge. For example, 2 tickets with a stored reservation count of
     * 3 shows 5.
     */
    public void notifyUpdateTicketCount(int count){
        fillQuantity(txtQueueCount, count);
        mQueuingBadgeCount = count;
        updateHomeKeyBtnQuantity();
    }

    public void notifyUpdateReservationCount(int count){
        fillQuantity(txtReserveCount, count);
        mReserveBadgeCount = count;
        updateHomeKeyBtnQuantity();
    }

    /**
     * The pre-order badge changes only here; neither profile update sets it.
     */
    public void notifyUpdateOrderCount(int count) {
        fillQuantity(txtPreOrderCount, count);
    }

    /**
     * A null view is skipped. A count of zero or below hides the view, but its text is still set,
     * so -1 hides it with the text "-1".
     */
    private void fillQuantity(TextView container, int count){
        if (container != null) {
            container.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            container.setText(String.valueOf(count));
        }
    }

    /**
     * Adds the two stored counts: 2 queued plus 3 reservations shows "5", while 0 plus 0, or any
     * sum at or below zero, hides the badge.
     */
    private void updateHomeKeyBtnQuantity() {
        int number = mQueuingBadgeCount + mReserveBadgeCount;
        if (number <= 0) {
            txtHomeKeyBtnCount.setVisibility(View.GONE);
        } else {
            txtHomeKeyBtnCount.setVisibility(View.VISIBLE);
            txtHomeKeyBtnCount.setText(String.format("%d", number));
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_bottom_toolbar_new;
    }

    /**
     * The delete view's text is red when something is selected and the platform dark gray
     * otherwise.
     */
    public void updateDeleteColor(boolean isHasSelected) {
        aq.id(R.id.buttom_detele).textColorId(isHasSelected ? R.color.alert_red : android.R.color.darker_gray);
    }
}
