/*
 * Extends the library's ExpandableTextView with an optional gradient overlay that follows the
 * expand state. onClick hides the overlay while the text opens. The expand-state listener set in
 * setGradientViewId shows it again once the text collapses.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ExpandableTextView extends com.ms.square.android.expandabletextview.ExpandableTextView
{
    private ImageView gradientView;

    public ExpandableTextView(Context context)
    {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setGradientViewId(int id)
    {
        // Looks the id up among this view's descendants; if nothing matches, gradientView stays
        // null and both gradient steps are skipped.
        gradientView = findViewById(id);

        this.setOnExpandStateChangeListener(new OnExpandStateChangeListener()
        {
            @Override
            public void onExpandStateChanged(TextView textView, boolean expanding)
            {
                // Reacts only when collapsing, making the overlay visible again.
                if(gradientView != null && !expanding) gradientView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * @see {@link com.ms.square.android.expandabletextview.ExpandableTextView.onClick} for method implementation
     */
    @Override
    public void onClick(View v)
    {
        // The library's click handling runs first, then the overlay is checked.
        super.onClick(v);

        // Hides the overlay only while the toggle button is visible and the overlay is showing.
        if (mButton.getVisibility() == View.VISIBLE && gradientView != null && gradientView.getVisibility() == View.VISIBLE)
        {
            gradientView.setVisibility(View.GONE);
        }
    }
}
