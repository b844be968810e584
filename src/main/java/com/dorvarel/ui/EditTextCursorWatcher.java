/*
 * EditText that passes every cursor or selection change to an optional listener, with the same
 * start and end values the widget gets.
 */
package com.dorvarel.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextCursorWatcher extends AppCompatEditText {

    // create interface
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    // create instance
    private OnSelectionChangedListener onSelectionChangedListener;

    public OnSelectionChangedListener getOnSelectionChangedListener() {
        return onSelectionChangedListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    // constructor
    public EditTextCursorWatcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextCursorWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCursorWatcher(Context context) {
        super(context);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called after the superclass has handled the change; the null check also covers selection
        // changes made before any listener is set.
        if(onSelectionChangedListener!=null) onSelectionChangedListener.onSelectionChanged(selStart, selEnd);
    }
}
