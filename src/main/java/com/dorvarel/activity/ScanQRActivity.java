package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Scans a receipt QR code to record the member's spending.
 */
public class ScanQRActivity extends RewardQRActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ScanQRActivity.class));
    }

    @Override
    protected boolean isScanner() {
        return true;
    }
}
