/*
 * Draws a single arc that shows current progress toward a reward total. setCurrent turns current
 * and total into a sweep angle of up to 334 degrees and invalidates. onDraw strokes that sweep
 * from 103 degrees. setTotal does not recompute the angle, so it must be called before setCurrent.
 * The view is a fixed square of size dp, whatever its layout specs.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvovia.util.MathUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;

public class RewardDashBoard extends View {
	private static final int STROKE_WIDTH = 24;
	private static final int IMAGE_ANGLE = 26;
	private static final int START_ANGLE_POINT = 103;
	
	/**
	 * Side length in dp. It is used by onMeasure and by the arc bounds.
	 */
	private int size = 210;
	private float angle;
	
	private double total;
	private double current;

	private final Paint paint = new Paint();

    private RectF rect;
    
    private static final float END_ANGLE_POINT = 334;

    public RewardDashBoard(Context context) {
        this(context, null);
    }
    
    public RewardDashBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getCurrent() {
		return current;
	}

	/**
	 * Progress wraps modulo total. For example, with total 100, current 250 gives mod 50 and a 167
	 * degree sweep, while current 200 gives mod 0 and a full 334. A negative current gives a
	 * negative mod and falls through to 0, as does any total of 0 or below. An exact match uses
	 * MathUtility.equals and draws the full arc.
	 */
	public void setCurrent(double current) {
		this.current = current;
		
		if(MathUtility.equals(current, total)){
			angle = END_ANGLE_POINT;
		}
		else{
			if(total > 0){
				double mod = current % total;
				if(mod > 0){
					angle = (float) (END_ANGLE_POINT * (mod / total));
				}
				else if(current > 0){
					angle = END_ANGLE_POINT;
				}
				else{
					angle = 0;
				}
			}
			else{
				angle = 0;
			}
		}
		
		invalidate();
	}

	public RewardDashBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The bounds are inset by half the stroke so the whole stroke width stays inside the
        // square. For example, a 48 px stroke in a 420 px square gives a rect from 24 to 396.
        float stroke = AQUtility.dip2pixel(context, STROKE_WIDTH);
        paint.setStrokeWidth(stroke);
        paint.setColor(context.getResources().getColor(R.color.app_primary_color));
        
        float size = AQUtility.dip2pixel(context, this.size);
        rect = new RectF(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
    }
	
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored and the view always reports size dp converted to pixels.
		int size = AQUtility.dip2pixel(getContext(), this.size);
		setMeasuredDimension(size, size);
	}
	
	public void setColor(int color){
		paint.setColor(color);
	}
	
	/**
	 * strokeWidth is applied as pixels, but size is in dp and converted. This calls neither
	 * invalidate nor requestLayout, so the change shows at the next measure and draw.
	 */
	public void setSmallSize(float strokeWidth, float size){
		paint.setStrokeWidth(strokeWidth);
		this.size = (int) size;
		
		float sizeP = AQUtility.dip2pixel(getContext(), size);
		rect = new RectF(strokeWidth / 2, strokeWidth / 2, sizeP - strokeWidth / 2, sizeP - strokeWidth / 2);
	}

}
