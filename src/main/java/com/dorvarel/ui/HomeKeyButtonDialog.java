/*
 * Full-screen overlay of three shortcut buttons (shop search, queuing and reservation) that fly in
 * when shown and fly back out to close. showHomeKeyButtonDialog creates it, copies the queuing and
 * reservation counts into the public fields and shows it. onCreateView wires the click handlers,
 * onStart stretches the window and sets the count badges, and onResume plays the fly-in. Tapping
 * the background plays the fly-out and dismisses when it ends. A button tap opens its target
 * activity, dismisses at once and later calls the host's onHomeClick.
 */
package com.dorvarel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.elvovia.base.AGQuery;
import com.elvovia.base.BaseActivity;
import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.MyOnlineObjectListActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.android.R;
import com.dorvarel.filter.Feature;
import com.dorvarel.fragment.BottomToolbarFragment;
import com.dorvarel.util.DataHelper;

public class HomeKeyButtonDialog extends DialogFragment
{
    public static int ANIMATION_TIME = 200;
    private Activity act;
    private AGQuery aq;

    /**
     * These counts are set before showing. A positive value shows its badge and sends a logged-in
     * tap to the user's own list instead of store discovery.
     */
    public int mReserveCount = 0;
    public int mQueuingCount = 0;

    public HomeKeyButtonDialog()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutID(), container, false);

        try
        {
            // act is set only when the host is a BaseActivity. The handlers below use it to start
            // activities and as the context for dp conversion.
            Activity actv = getActivity();
            if (actv instanceof BaseActivity)
            {
                act = (BaseActivity) actv;
            }
            aq = new AGQuery(act, view);

        }
        catch (Exception e)
        {
            AQUtility.report(e);
        }

        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        setDialogToFullscreen();

        // Badges are refreshed on every start, so the current field values are what the badges
        // show.
        updateBadgeNumber();
    }

    @Override
    public void onResume() {
        super.onResume();

        // animate views
        playButtonsAnimation(true);
    }

    protected void setDialogToFullscreen() {
        Dialog dialog = getDialog();
        if(dialog != null) {
            // MATCH_PARENT in both directions lets the background layout cover the whole screen
            // and catch taps outside the buttons.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void initView(View view)
    {
        setDialogToFullscreen();

        // Handlers are passed by method name as strings, so these names must match the public
        // methods below exactly, including the capital L in queuingBtnCLicked.
        aq.id(R.id.layout_dialogBg).clicked(this, "backgroundClicked");
        aq.id(R.id.layout_searchShop).clicked(this, "searchShopBtnClicked");
        aq.id(R.id.layout_queuing).clicked(this, "queuingBtnCLicked");
        aq.id(R.id.layout_reservation).clicked(this, "reservationBtnClicked");

    }

    public void backgroundClicked(View v)
    {
        // This only starts the fly-out; the dismiss happens in the animation listener once the
        // fly-out finishes.
        playButtonsAnimation(false);
    }

    public void dismissDialog()
    {
        dismiss();
    }

    public void showHomeFragmentAfterDismiss()
    {
        // A Handler created here posts to the calling thread's looper, which is the main thread
        // for click handlers. The runnable runs 350 ms later and reaches onHomeClick only if the
        // activity implements the listener.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(act instanceof BottomToolbarFragment.ButtonClickListener) {
                    ((BottomToolbarFragment.ButtonClickListener) act).onHomeClick();
                }
            }
        }, 350);
    }

    public void searchShopBtnClicked(View v)
    {
        StoreDiscoverActivity.start(act, Feature.none);
        DataHelper.trackGA("Lets-Eat", "Search button clicked", null, null);
        dismissDialog();
        showHomeFragmentAfterDismiss();
    }

    public void queuingBtnCLicked(View v)
    {
        // Login state is read from the "isLogout" preference, which defaults to "true", so a
        // missing value counts as logged out. In that case "queuing" is stored under JumpFlagBit
        // and the walkthrough opens instead, with no analytics event.
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true")))
        {
            PrefUtility.put("JumpFlagBit", "queuing");
            WalkthroughActivity.start(act);
        }
        else
        {
            // go my online activity
            if(mQueuingCount > 0) {
                MyOnlineObjectListActivity.start(act, MyOnlineObjectListActivity.QUEUING);
            }
            else {
                StoreDiscoverActivity.start(act, Feature.queuing);
            }
            DataHelper.trackGA("Lets-Eat", "Queuing button clicked", null, null);
        }
        dismissDialog();
        showHomeFragmentAfterDismiss();
    }

    public void reservationBtnClicked(View v)
    {
        // Same flow as queuing, keyed to reservation and mReserveCount.
        if(Boolean.parseBoolean(PrefUtility.get("isLogout", "true")))
        {
            PrefUtility.put("JumpFlagBit", "reservation");
            WalkthroughActivity.start(act);
        }
        else
        {
            // go my online activity
            if(mReserveCount > 0) {
                MyOnlineObjectListActivity.start(act, MyOnlineObjectListActivity.RESERVATION);
            }
            else {
                StoreDiscoverActivity.start(act, Feature.reservation);
            }
            DataHelper.trackGA("Lets-Eat", "Reservation button clicked", null, null);
        }
        dismissDialog();
        showHomeFragmentAfterDismiss();
    }

    public void showDialog(FragmentActivity activity) {
        if (activity == null)
            return;

        // STYLE_NO_FRAME with theme 0 drops the dialog frame so the layout draws its own
        // background. setStyle has to come before show to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        // The framework fragment manager is used because this class extends
        // android.app.DialogFragment.
        show(activity.getFragmentManager(), "Dialog");
    }

    public void updateBadgeNumber() {
        // update quening and reservation number
        if(mReserveCount <= 0) {
            aq.id(R.id.text_reservationBadge).gone();
        } else {
            aq.id(R.id.text_reservationBadge).visible();
            aq.id(R.id.text_reservationBadge).text(String.format("%d", mReserveCount));
        }

        if(mQueuingCount <= 0) {
            aq.id(R.id.text_queuingBadge).gone();
        } else {
            aq.id(R.id.text_queuingBadge).visible();
            aq.id(R.id.text_queuingBadge).text(String.format("%d", mQueuingCount));
        }
    }

    public static void showHomeKeyButtonDialog(Activity activity, int mQueuingCount, int mReserveCount) {
        HomeKeyButtonDialog dialog = new HomeKeyButtonDialog();
        dialog.mReserveCount = mReserveCount;
        dialog.mQueuingCount = mQueuingCount;
        // The cast requires the caller to be a FragmentActivity; a null activity makes showDialog
        // return without showing anything.
        dialog.showDialog((FragmentActivity) activity);
    }

    public void playButtonsAnimation(boolean flyIn) {
        RelativeLayout mSearchBtn = (RelativeLayout) aq.id(R.id.layout_searchShop).getView();
        RelativeLayout mQueueingBtn = (RelativeLayout) aq.id(R.id.layout_queuing).getView();
        RelativeLayout mReservationBtn = (RelativeLayout) aq.id(R.id.layout_reservation).getView();

        // Offsets are in dp. The search button comes from 120 right and 80 down, queuing from 120
        // straight down, and reservation from 120 left and 80 down, each ending at its laid-out
        // place.
        playAnimationForView(mSearchBtn, 120, 80, flyIn);
        playAnimationForView(mQueueingBtn, 0, 120, flyIn);
        playAnimationForView(mReservationBtn, -120, 80, flyIn);
    }

    public void playAnimationForView(View view, int fromXDelta, int fromYDelta, final boolean flyIn) {
        if(view == null) {
            return;
        }

        AnimationSet aniAnimationSet = new AnimationSet(true);

        // alpha animation
            float fromAlpha = 1f;
            float toAlpha = 0f;
            if(flyIn) {
                fromAlpha = 0f;
                toAlpha = 1f;
            }
        Animation aniAlpha = new AlphaAnimation(fromAlpha, toAlpha);
        aniAlpha.setRepeatCount(0);
        aniAlpha.setDuration(ANIMATION_TIME);
        aniAnimationSet.addAnimation(aniAlpha);

        // trans animation
        fromXDelta = AQUtility.dip2pixel(act, fromXDelta);
        fromYDelta = AQUtility.dip2pixel(act, fromYDelta);
        int toXDelta = 0;
        int toYDelta = 0;
        // Flying out reverses the path: the view starts at its laid-out place and ends at the
        // offset, matching the fade from 1 to 0.
        if(!flyIn) {
            toXDelta = fromXDelta;
            toYDelta = fromYDelta;
            fromXDelta = 0;
            fromYDelta = 0;
        }

        Animation aniTranslation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        aniTranslation.setDuration(ANIMATION_TIME);
        aniTranslation.setRepeatCount(0);
        aniAnimationSet.addAnimation(aniTranslation);

        aniAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the fly-out closes the dialog, so the fly-in played on resume leaves it
                // open.
                if(!flyIn) {
                    dismissDialog();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(aniAnimationSet);
    }

    public int getLayoutID()
    {
        return R.layout.popup_homekey;
    }
}
