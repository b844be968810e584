package com.dorvarel.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.RewardQRMemberFragment;
import com.dorvarel.fragment.RewardQRScannerFragment;

/**
 * The member QR card; ScanQRActivity shows the receipt scanner in its place.
 */
public class RewardQRActivity extends BaseActivity {

    protected boolean isScanner() {
        return false;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        boolean scanner = isScanner();
        initAppBar(R.id.toolbar, getString(scanner ? R.string.scanner_scan_qr_code : R.string.nav_member_qr), this);
        Fragment f = scanner ? RewardQRScannerFragment.newInstance() : RewardQRMemberFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commit();
    }

    /**
     * Target of the member QR card's scan button.
     */
    public void scanClicked(View v) {
        ScanQRActivity.start(this);
    }

    /**
     * After a receipt is recorded the spending history is shown.
     */
    public void redirectToSpendRecordPage() {
        finish();
        RecordListActivity.start(this, RecordListActivity.RecordType.SPEND);
    }

    /**
     * The scanner asks for the camera through the activity, so the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (f != null) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
