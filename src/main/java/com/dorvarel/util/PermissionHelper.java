/*
 * Wraps one runtime permission and its request code. checkPermission asks the system for the
 * permission when it is missing, and handleRequestResult maps the answer the activity later
 * receives to one of three result codes.
 */
package com.dorvarel.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidquery.util.AQUtility;

public class PermissionHelper {

    public static final int RESULT_BLOCKED = -1;
    public static final int RESULT_DENIED = 0;
    public static final int RESULT_GRANTED = 1;
    private String permission;
    private int requestCode;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public PermissionHelper(String permission, int requestCode) {
        this.requestCode = requestCode;
        this.permission = permission;
    }

    public static boolean havePermission(Context context, String permission) {
        boolean result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false, and the outcome arrives later in the activity's result callback
     * with requestCode. Any exception is logged and treated as not granted.
     */
    public boolean checkPermission(Activity activity) {
        try {
            if(!havePermission(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            AQUtility.debug(e);
            return false;
        }
    }

    /**
     * Only the first grant result is read, since one permission is requested. An empty array
     * counts as a refusal. A refusal maps to RESULT_DENIED when a rationale should still be shown,
     * and to RESULT_BLOCKED otherwise.
     */
    public int handleRequestResult(Activity activity, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return RESULT_GRANTED;
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if(shouldShow)
                return RESULT_DENIED;
            else
                return RESULT_BLOCKED;
        }
    }
}
