/*
 * Attaches a global layout listener to the activity's decor view and compares each new visible
 * window height with the last recorded one. The first layout records the baseline. After that, a
 * drop of more than 200 px reports a show with the size of the drop, a rise of more than 200 px
 * reports a hide with the size of the rise, and either one resets the baseline, while smaller
 * changes are ignored.
 */
package com.dorvarel.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard showing and hiding, seen as the visible height of the activity's
 * root view shrinking or growing by more than 200 px.
 */
public class SoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private final View rootView;
    private int visibleHeight;
    private OnSoftKeyBoardChangeListener listener;

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                if (visibleHeight == 0) {
                    visibleHeight = height;
                } else if (visibleHeight - height > 200) {
                    if (listener != null) listener.keyBoardShow(visibleHeight - height);
                    visibleHeight = height;
                } else if (height - visibleHeight > 200) {
                    if (listener != null) listener.keyBoardHide(height - visibleHeight);
                    visibleHeight = height;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // The layout listener holds the new instance, so no reference needs to be kept; each call
        // adds another listener to the view tree.
        new SoftKeyBoardListener(activity).listener = listener;
    }
}
