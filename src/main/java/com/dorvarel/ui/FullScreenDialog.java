/*
 * Dialog whose window fills the screen, without a title, on the app's primary colour. Subclasses
 * give the content either as a ready View through getView or as a layout id through getLayout.
 */
package com.dorvarel.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dorvarel.android.R;

public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getView and getLayout run inside this superclass constructor, before subclass fields are
        // set, so overrides must not depend on them.
        View contentView = getView();
        if (contentView == null) {
            int layoutId = getLayout();
            if (layoutId != 0) contentView = LayoutInflater.from(context).inflate(layoutId, null);
        }
        // Thrown when getView returns null and getLayout returns 0.
        if (contentView == null) throw new IllegalStateException("ContentView can't null");
        setContentView(contentView);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.primary)));
    }

    protected View getView() {
        return null;
    }

    protected int getLayout() {
        return 0;
    }
}
