/*
 * Footer section that shows up to two buttons in a BaseDialog and routes their clicks. Each
 * button's properties are stored through setButtonProperties before the dialog is built. initView,
 * run from the BaseDialog constructor, then shows or hides each button and styles it by whether
 * one or both are present. setDialog, called afterwards by the builder, gives onClick the dialog
 * to dismiss.
 */
package com.dorvarel.ui.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.dorvarel.android.R;

/**
 * Footer component for BaseDialog
 * Provide buttons for dialog
 */
public class ButtonFooter implements Component, View.OnClickListener {

    /**
     * Null until setDialog; while null, a click still runs its listener but the dialog is not
     * dismissed.
     */
    private BaseDialog dialog;
    private ButtonProperties positiveProperties;
    private ButtonProperties negativeProperties;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    public void initView(View view) {
        // The left button is the negative one and the right is the positive one; these locals
        // shadow the fields, which are assigned only after both buttons are set up.
        final Button negativeButton = (Button) view.findViewById(R.id.btn_dialog_left);
        final Button positiveButton = (Button) view.findViewById(R.id.btn_dialog_right);
        // Styling depends on this flag: when only one button has properties, that button gets the
        // single red style, even if it is the negative one.
        final boolean isTwoButtons = positiveProperties != null && negativeProperties != null;
        if(positiveProperties != null) {
            positiveButton.setVisibility(View.VISIBLE);
            initButton(isTwoButtons, DialogInterface.BUTTON_POSITIVE, positiveButton, positiveProperties);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        if(negativeProperties != null) {
            negativeButton.setVisibility(View.VISIBLE);
            initButton(isTwoButtons, DialogInterface.BUTTON_NEGATIVE, negativeButton, negativeProperties);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        this.negativeButton = negativeButton;
        this.positiveButton = positiveButton;
    }

    /**
     * Picks the background and text color from the button's position, then lets a GRAY style
     * override the color. Example: with two buttons, the negative one gets the white left selector
     * and the primary-color text; a lone negative button gets the red selector and white text
     * instead.
     */
    private void initButton(boolean twoButtons, int whichButton, Button button, ButtonProperties properties) {


        int background = 0;
        int textColor = 0;
        if(twoButtons) {
            if(whichButton == DialogInterface.BUTTON_POSITIVE) {
                background = R.drawable.selector_dialog_red_right_button;
                textColor = button.getContext().getResources().getColor(android.R.color.white);
            } else {
                background = R.drawable.selector_dialog_white_left_button;
                textColor = button.getContext().getResources().getColor(R.color.app_primary_color1);
            }
        } else {
            background = R.drawable.selector_dialog_red_button;
            textColor = button.getContext().getResources().getColor(android.R.color.white);
        }

        // GRAY forces white text and clears the activated state; any other style keeps the color
        // chosen above and sets activated.
        if( properties.getStyle() == ButtonProperties.Style.GRAY ) {
            textColor = button.getContext().getResources().getColor(android.R.color.white);
            button.setActivated(false);
        } else button.setActivated(true);

        button.setText(properties.getText());
        button.setBackgroundResource(background);
        // Both buttons share this one listener, and onClick tells them apart by view id.
        button.setOnClickListener(this);
        button.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        // The button listener's boolean result decides whether to dismiss; with no listener the
        // dialog is dismissed.
        boolean dismiss = true;
        switch (v.getId()) {
            case R.id.btn_dialog_left:
                ButtonProperties.OnClickListener listener = negativeProperties.getOnClickListener();
                if(listener != null) {
                    dismiss = listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            case R.id.btn_dialog_right:
                listener = positiveProperties.getOnClickListener();
                if(listener != null) {
                    dismiss = listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                break;
        }
        if(dialog != null && dismiss) {
            dialog.dismiss();
        }
    }

    /**
     * Set for button
     *
     * @param whichButton Which button {@link android.content.DialogInterface#BUTTON_POSITIVE} or {@link android.content.DialogInterface#BUTTON_NEGATIVE}
     * @param text Text of button
     * @param listener Click listener
     */
    public void setButtonProperties(int whichButton, String text, ButtonProperties.OnClickListener listener) {
        // Builds properties without setting a style, then stores them through the overload below.
        ButtonProperties properties = new ButtonProperties();
        properties.setText(text);
        properties.setOnClickListener(listener);
        setButtonProperties(whichButton, properties);
    }

    /**
     * Set for button
     *
     * @param whichButton Which button {@link android.content.DialogInterface#BUTTON_POSITIVE} or {@link android.content.DialogInterface#BUTTON_NEGATIVE}
     * @param properties Properties of button
     */
    public void setButtonProperties(int whichButton, ButtonProperties properties) {
        // Any value other than BUTTON_POSITIVE fills the negative slot, and a second call for the
        // same slot replaces the first. This must happen before initView runs for the button to
        // appear.
        if(whichButton == DialogInterface.BUTTON_POSITIVE) {
            positiveProperties = properties;
        } else {
            negativeProperties = properties;
        }
    }

    @Override
    public void postInitView(BaseDialog dialog) {

    }

    @Override
    public int getLayout() {
        return R.layout.dialog_button_footer;
    }

    @Override
    public void setDialog(BaseDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Both getters return null until initView has run.
     */
    public Button getNegativeButton() {
        return negativeButton;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }
}
