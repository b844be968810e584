/*
 * Builds a cancelable dialog showing a fixed frequency layout with one confirm button.
 */
package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dorvarel.MainApplication;
import com.dorvarel.android.R;

public class FrequencyDialog {

    /**
     * Create dialog.
     *
     * @return The dialog created
     */
    public static Dialog createDialog(Context context, ButtonProperties.OnClickListener listener) {

        // Screens 1280 pixels tall or less get the scrollable base layout; the height is read
        // through the application context, not the context passed in.
        int resId = MainApplication.getContext().getResources().getDisplayMetrics().heightPixels <= 1280 ?
                R.layout.dialog_base_scrollable : R.layout.dialog_base_v2;

        BaseDialog.Builder builder = new BaseDialog.Builder(context);
        // No header is set, so create uses DefaultHeader. The single positive button gets the lone
        // red style, and the listener's boolean result decides whether a tap dismisses the dialog.
        builder.setContent(new Body())
                .setContentViewId(resId)
                .setCancelable(true)
                .setPositiveButton(R.string.frequency_dialog_comfirm, listener);

        return builder.create();
    }

    /**
     * Body of the frequency dialog
     */
    private static class Body implements Component {

        public Body() {
        }

        /**
         * Nothing to set up; the layout alone supplies the content.
         */
        @Override
        public void initView(View view) {
        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return R.layout.dialog_frequency_body;
        }

        @Override
        public void setDialog(BaseDialog dialog) {
        }
    }
}
