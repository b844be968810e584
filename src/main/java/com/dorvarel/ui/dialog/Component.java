/*
 * Section of a BaseDialog: inflated from getLayout, then initView, postInitView and setDialog, in
 * that order.
 */
package com.dorvarel.ui.dialog;

import android.view.View;

public interface Component {

    void initView(View view);

    void postInitView(BaseDialog dialog);

    int getLayout();

    void setDialog(BaseDialog dialog);
}
