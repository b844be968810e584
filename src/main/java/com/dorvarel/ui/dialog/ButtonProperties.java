package com.dorvarel.ui.dialog;

import android.content.DialogInterface;

/**
 * Text, style and click listener of a dialog button (see ButtonFooter).
 */
public class ButtonProperties {

    public enum Style { RED, WHITE, GRAY }

    public interface OnClickListener {
        /** @return true to dismiss the dialog */
        boolean onClick(DialogInterface dialog, int which);
    }

    private String text;
    private Style style;
    private OnClickListener onClickListener;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Style getStyle() { return style; }

    public void setStyle(Style style) { this.style = style; }

    public OnClickListener getOnClickListener() { return onClickListener; }

    public void setOnClickListener(OnClickListener onClickListener) { this.onClickListener = onClickListener; }
}
