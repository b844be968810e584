/*
 * A bottom-aligned pull-to-refresh header for CustomSwipeRefreshLayout that shows a character
 * image and can hold three frame animations. The constructor inflates the header layout and shows
 * the first frame as a still image. playReadyToRefreshAnimation stops the current animations and,
 * after JUMPUP_ANIMATIONTIME ms, runs playMAXIWaveHandAnimation, which tells mListener that a
 * refresh can start. finishRefreshAnimation goes on to the jump-down step. setUpMAXIAnimation
 * builds an animation from drawable frames.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvarel.android.R;
import com.dorvarel.util.ImageUtil;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;

public class MaxiPullToRefreshHeadView extends LinearLayout implements CustomSwipeRefreshLayout.CustomSwipeRefreshHeadLayout {
	
	public static interface MaxiPullToRefreshListener {
	    void maxiPullIsReadyToRefresh();
	}
	
	/**
	 * Delay in ms before the wave-hand step and the listener call. It is static and not final, so
	 * changing it affects every header.
	 */
	public static int JUMPUP_ANIMATIONTIME = 600;
	public static int JUMPDOWN_ANIMATIONTIME = 600;
	
	/**
	 * May be null; the ready callback is then skipped.
	 */
	public MaxiPullToRefreshListener mListener;
	
	private static final boolean DEBUG = false;

	/**
	 * Shared by all instances. Each constructor puts the same four keys again, so the map is
	 * overwritten rather than grown.
	 */
	private static final SparseArray<String> STATE_MAP = new SparseArray<String>();

	private ViewGroup mContainer;

	/**
	 * Stays -1 until the first onStateChange.
	 */
	private int mState = -1;
	private Context mContext;
	
	//MAXI JUMPUP
	AnimationDrawable mMAXIJumpAnimation; 
	
	//MAXI WAVE HAND (AWAITING FOR REFRESH) 
	AnimationDrawable mMAXIWaveHandAnimation;
	
	//MAXIJUMPDOWN (RETURN TO RESTING POSITION)
	AnimationDrawable mMAXIJumpDownAnimation;
	
	public CustomSwipeRefreshLayout mSwipeView;
	ImageView mMAXIIcon;
	
	public MaxiPullToRefreshHeadView(Context context) {
		super(context);
		STATE_MAP.put(CustomSwipeRefreshLayout.State.STATE_NORMAL, "STATE_NORMAL");
		STATE_MAP.put(CustomSwipeRefreshLayout.State.STATE_READY, "STATE_READY");
		STATE_MAP.put(CustomSwipeRefreshLayout.State.STATE_REFRESHING, "STATE_REFRESHING");
		STATE_MAP.put(CustomSwipeRefreshLayout.State.STATE_COMPLETE, "STATE_COMPLETE");
		setupLayout(context);
	}
	
	/**
	 * Each field is null-checked because the animation may not have been built yet.
	 */
	public void stopAllAnimations() {
		if (mMAXIJumpAnimation != null) {
			 mMAXIJumpAnimation.stop();
		 }
		if (mMAXIWaveHandAnimation != null) {
			mMAXIWaveHandAnimation.stop();
		}
		if (mMAXIJumpDownAnimation != null) {
			mMAXIJumpDownAnimation.stop();
		}
	}
	
	/**
	 * The layout is inflated with no parent, so its root layout params are replaced by lp, which
	 * fills this view. Bottom gravity places the inflated content at this view's bottom edge.
	 */
	private void setupLayout(Context context) {
		mContext = context;
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
		mContainer = (ViewGroup) ((LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header_maxipulltorefresh, null);
		addView(mContainer,lp);
		setGravity(Gravity.BOTTOM);
		
		mMAXIIcon = (ImageView)findViewById(R.id.imageview_maxi_animating_header);
		
		mMAXIIcon.setImageDrawable(getResources().getDrawable(R.drawable.maxi_refresh_ani_00));
		
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread such
	 * as the UI thread. stopAllAnimations does not cancel the posted Runnable, so the wave-hand
	 * step still fires after the delay.
	 */
	public void playReadyToRefreshAnimation() {
		
		stopAllAnimations();
		
		final AnimationDrawable animation = mMAXIJumpAnimation;
		
		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
		    public void run()
		    {
		    	playMAXIWaveHandAnimation();
		    }
		}, MaxiPullToRefreshHeadView.JUMPUP_ANIMATIONTIME);

	}
	
	public void playMAXIWaveHandAnimation() {
		
		stopAllAnimations();
		
		final AnimationDrawable animation = mMAXIWaveHandAnimation;
		
		if (mListener != null) {
			mListener.maxiPullIsReadyToRefresh();
		}
		
	}
	
	public void finishRefreshAnimation() {
		playMAXJumpDownAnimation();
		
	}
	
	public void playMAXJumpDownAnimation() {
		
		stopAllAnimations();
		
		final AnimationDrawable animation = mMAXIJumpDownAnimation;
		
	}

	/**
	 * Only the previous state's refresh code is kept in mState; the new state and the percent are
	 * read but not stored.
	 */
	@Override
	public void onStateChange(CustomSwipeRefreshLayout.State lastState, CustomSwipeRefreshLayout.State currentState) {
		int status = lastState.getRefreshState();
		int newStatus = currentState.getRefreshState();
		float headHeightPixels = lastState.getPercent();
		
		mState = status;
	}
	
	/**
	 * Case 1 gives frames 00 to 09 at 60 ms each, played once: 10 × 60 = 600 ms, the default
	 * jump-up delay. Case 2 loops frames 10 to 13 at 100 ms, a 400 ms cycle. Case 3 plays frames
	 * 14 to 20 once at 100 ms, 700 ms in all. Any other value leaves frames empty and returns an
	 * animation with no frames.
	 */
	public AnimationDrawable setUpMAXIAnimation( int currentAnimation) {
		AnimationDrawable animation = new AnimationDrawable();
		
		int frames[] = {};
		int milliseconds = 60;
		
		switch (currentAnimation) {
			case 1: 
				int f1[] = {R.drawable.maxi_refresh_ani_00,R.drawable.maxi_refresh_ani_01,R.drawable.maxi_refresh_ani_02,R.drawable.maxi_refresh_ani_03,R.drawable.maxi_refresh_ani_04,R.drawable.maxi_refresh_ani_05,R.drawable.maxi_refresh_ani_06,R.drawable.maxi_refresh_ani_07,R.drawable.maxi_refresh_ani_08,R.drawable.maxi_refresh_ani_09};
				frames = f1;
				animation.setOneShot(true);
				break;
			case 2:
				int f2[] = {R.drawable.maxi_refresh_ani_10,R.drawable.maxi_refresh_ani_11,R.drawable.maxi_refresh_ani_12,R.drawable.maxi_refresh_ani_13};
				frames = f2;
				animation.setOneShot(false);
				milliseconds = 100;
				break;
			case 3:
				int f3[] = {R.drawable.maxi_refresh_ani_14,R.drawable.maxi_refresh_ani_15,R.drawable.maxi_refresh_ani_16,R.drawable.maxi_refresh_ani_17,R.drawable.maxi_refresh_ani_18,R.drawable.maxi_refresh_ani_19,R.drawable.maxi_refresh_ani_20};
				frames = f3;
				animation.setOneShot(true);
				milliseconds = 100;
				break;
		}
		
		for (int frame : frames) {
		    // Each call decodes fresh bitmaps through ImageUtil at a requested 134 by 100, so
		    // repeated calls do not share frames.
		    Bitmap bitmap = ImageUtil.decodeSampledBitmapFromResource(mContext.getResources(), frame, 134, 100);
		    BitmapDrawable frameBitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
		    animation.addFrame(frameBitmapDrawable, milliseconds);  
		}
		
		return animation;
	}
	
}
