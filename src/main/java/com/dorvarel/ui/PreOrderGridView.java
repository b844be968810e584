package com.dorvarel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PreOrderGridView extends GridView {

	public PreOrderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PreOrderGridView(Context context) {
		super(context);
	}
	
	public PreOrderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Let the grid take as much height as its items need so it can sit inside a scrolling parent
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 // The top two bits of a MeasureSpec hold the mode, so MAX_VALUE >> 2 is the largest size
		 // it can carry. AT_MOST lets every row be measured at full height.
		 int ecpandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		 super.onMeasure(widthMeasureSpec, ecpandSpec);
	}

}
