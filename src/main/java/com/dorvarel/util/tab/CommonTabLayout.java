/*
 * Builds a horizontal RadioGroup of equal-width radio buttons, one per label, inside this
 * FrameLayout. The setters only store settings and return this for chaining. Nothing changes on
 * screen until buildViewByLeftRight rebuilds every button from those settings, so settings changed
 * afterwards need another build. The RadioGroup keeps one button checked; clicks are forwarded to
 * the listener by position, while the default index and setChecked check a button through the
 * group.
 */
package com.dorvarel.util.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Segmented switch: a row of radio tabs, the first drawn with the left selector, the last with the
 * right one (others with none). Configure with the setters, then call buildViewByLeftRight().
 * Item height is in dp; text size is in units of 1/360 of the screen width, text being 12 units.
 */
public class CommonTabLayout extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final RadioGroup group;
    private final List<RadioButton> buttons = new ArrayList<>();
    private List<String> data = new ArrayList<>();
    private int textColor;
    private int leftDrawable;
    private int rightDrawable;
    private int defaultIndex;
    private int itemHeight;
    private int textSize;
    private OnItemClickListener listener;

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        addView(group, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public CommonTabLayout setData(List<String> data) { this.data = data; return this; }

    /** A colour resource, usually a state list keyed on state_checked. */
    public CommonTabLayout setTextColor(int colorRes) { textColor = colorRes; return this; }

    public CommonTabLayout setLeftDrawableSelector(int drawableRes) { leftDrawable = drawableRes; return this; }

    public CommonTabLayout setRightDrawableSelector(int drawableRes) { rightDrawable = drawableRes; return this; }

    public CommonTabLayout setDefaultSelectIndex(int index) { defaultIndex = index; return this; }

    public CommonTabLayout setItemHeight(int height) { itemHeight = height; return this; }

    public CommonTabLayout setTextSize(int size) { textSize = size; return this; }

    public CommonTabLayout setOnItemClickListener(OnItemClickListener listener) { this.listener = listener; return this; }

    public void buildViewByLeftRight() {
        group.removeAllViews();
        buttons.clear();
        float density = getResources().getDisplayMetrics().density;
        // A zero or negative item height leaves the buttons wrapping their content; otherwise dp
        // become pixels, so 40 dp at density 2.5 gives 100 px.
        int height = itemHeight > 0 ? (int) (itemHeight * density) : RadioGroup.LayoutParams.WRAP_CONTENT;
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            RadioButton button = new RadioButton(getContext());
            // Each button needs a unique id because RadioGroup.check selects a button by its id.
            button.setId(generateViewId());
            // Removing the button drawable hides the radio circle, so only the text and background
            // show.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setText(data.get(i));
            if (textColor != 0) button.setTextColor(getResources().getColorStateList(textColor));
            // The size is applied in pixels as textSize times 12, so a textSize of 3 gives 36 px.
            if (textSize > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 12);
            // The first button gets leftDrawable, the last gets rightDrawable and the middle ones
            // get none; with a single label only the left drawable applies, because i == 0 is
            // tested first.
            int background = i == 0 ? leftDrawable : i == data.size() - 1 ? rightDrawable : 0;
            if (background != 0) button.setBackgroundResource(background);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if (listener != null) listener.onItemClick(position);
                }
            });
            // A width of 0 with weight 1 splits the row equally among the buttons.
            group.addView(button, new RadioGroup.LayoutParams(0, height, 1));
            buttons.add(button);
        }
        // An out-of-range default index leaves no button checked, and checking through the group
        // does not call the click listener.
        if (defaultIndex >= 0 && defaultIndex < buttons.size()) group.check(buttons.get(defaultIndex).getId());
    }

    /** true makes the tabs clickable, false blocks them. */
    public void disableRadioGroup(boolean enabled) {
        for (RadioButton button : buttons) button.setEnabled(enabled);
    }

    /** Checks a tab without calling the listener. */
    public void setChecked(int position) {
        if (position >= 0 && position < buttons.size()) group.check(buttons.get(position).getId());
    }
}
