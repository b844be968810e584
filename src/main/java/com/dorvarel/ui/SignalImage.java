package com.dorvarel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;

/**
 * ImageView whose start and stop act on its background, when that background is an
 * AnimationDrawable.
 */
public class SignalImage extends ImageView {
	AnimationDrawable frameByFrame;
	private boolean animating = false;
	
	public SignalImage(Context context) {
		super(context);
	}
	
	public SignalImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SignalImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			// Re-read on every draw. A background that is not an AnimationDrawable logs the cast
			// error and keeps the earlier reference.
			frameByFrame = (AnimationDrawable) getBackground();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		try {
			frameByFrame = (AnimationDrawable) getBackground();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}
	
	public void startAnimation()
	{
		try {
			// The flag blocks repeat starts. It is set after start(), so a failed start can be
			// tried again. A background set by the layout is only read here or at the first draw.
			if(animating)
			{
				return;
			}
			if (frameByFrame == null) {
				frameByFrame = (AnimationDrawable) getBackground();
			}
			frameByFrame.start();
			animating = true;
		} catch (Exception e) {
			AQUtility.debug(e);
		}
	}
	
	public boolean isAnimating()
	{
		return animating;
	}
	
	public void stopAnimation()
	{
		try {
			animating = false;
			frameByFrame.stop();
		} catch (Exception e) {
			AQUtility.debug(e);
		}
	}
	private void init(){
		
	}
}
