/*
 * Shows a progress dialog and forces a profile reload through ProfileManager. The callback
 * dismisses the dialog, then opens the pre-order brand grid on HTTP 200 or shows the error carried
 * by the status.
 */
package com.dorvarel.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.activity.PreOrderBrandGridActivity;
import com.dorvarel.data.Order;
import com.dorvarel.data.Profile;

import java.util.List;

public class PreOrderUtil {

    public static void startPreOrderActivity(final Context context, final ProgressDialog progressDialog) {
        ProfileManager pm = ProfileManager.getDefault();
        progressDialog.show();
        pm.refresh(new ProfileManager.ProfileListener() {
            @Override
            public void profileCallback(Profile profile, AjaxStatus status) {
                // Checked first so that a dialog already closed elsewhere is not dismissed a
                // second time.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (status.getCode() == 200) {
                    List<Order> orders = profile.getOrders();
                    // A null order list counts as zero orders.
                    int size = orders == null ? 0 : orders.size();
                    if (size == 0) {
                        PreOrderBrandGridActivity.start(context);
                    } else {
                        PreOrderBrandGridActivity.start(context);
                    }
                } else {
                    AlertUtil.showAlertError(context, status);
                }
            }
        });
    }
}
