package com.dorvarel.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.BackupScannerFragment;
import com.dorvarel.fragment.BaseQRScannerFragment;
import com.dorvarel.fragment.RewardQRMemberFragment;
import com.dorvarel.fragment.RewardQRScannerFragment;
import com.google.android.gms.vision.barcode.BarcodeDetector;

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
        Fragment f = scanner ? scannerFragment() : RewardQRMemberFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commit();
    }

    /**
     * The Vision scanner where its detector is ready on this device, else the ZXing one.
     */
    private BaseQRScannerFragment scannerFragment() {
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        boolean vision = detector.isOperational();
        detector.release();
        return vision ? RewardQRScannerFragment.newInstance() : BackupScannerFragment.newInstance();
    }

    /**
     * Once shown, the scanner starts (after its info dialog unless the user muted it).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (savedInstanceState == null && f instanceof BaseQRScannerFragment) {
            ((BaseQRScannerFragment) f).readyScanner();
        }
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
