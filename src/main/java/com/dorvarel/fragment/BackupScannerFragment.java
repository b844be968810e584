/*
 * Runs the QR scanner on a ZXing DecoratedBarcodeView that is limited to the QR_CODE format.
 * Decoding happens only while the base class's mEnableScanning flag is on. onResume and
 * startCameraSource resume the view and ask it for a single decode. The callback passes the
 * decoded text to barCodeDetectedInScanner, which turns scanning off. The view pauses in onPause
 * and whenever setUserVisibleHint reports that the fragment is hidden.
 */
package com.dorvarel.fragment;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.dorvarel.android.R;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class BackupScannerFragment extends BaseQRScannerFragment {

    DecoratedBarcodeView barcodeView;
    /**
     * decodeSingle delivers at most one result, so scanning again needs another startCameraSource
     * call, for example through startScanning after a failed scan. A null text is ignored and no
     * new decode is requested.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            if (result.getText() == null) {
                return;
            }

            barCodeDetectedInScanner(result.getText());

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public BackupScannerFragment() {
    }

    @NonNull
    public static BackupScannerFragment newInstance() {

        BackupScannerFragment fragment = new BackupScannerFragment();

        return fragment;
    }

    @Override
    protected void init(){
        super.init();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        barcodeView = (DecoratedBarcodeView) aq.id(R.id.barcode_view).getView();

        // The intent only carries the formats extra, which restricts decoding to QR codes.
        Intent intent = new Intent();
        intent.putExtra(Intents.Scan.FORMATS, "QR_CODE");
        barcodeView.initializeFromIntent(intent);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_rewardqr_backup_scanner;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can arrive before initView has assigned the view, hence the null
        // check.
        if(barcodeView != null) {
            if (isVisibleToUser) {
                barcodeView.resume();
            } else {
                barcodeView.pauseAndWait();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        barcodeView.pauseAndWait();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void startCameraSource() throws SecurityException {

        // mEnableScanning stays false until startScanning runs, so onResume does not start the
        // camera while the intro dialog is open or after a scan has been handled.
        if (!mEnableScanning) {
            return;
        }

        if(barcodeView!= null) {
            if (haveCameraPermission()) {
                barcodeView.resume();
                barcodeView.decodeSingle(callback);

            } else {
                // askForCameraPermission prompts at most once per startScanning call, because the
                // base class sets mRequestedPermission after the first request.
                askForCameraPermission();
            }
        }

    }

    @Override
    protected void createCameraSource(boolean autoFocus, boolean useFlash) {
        //Not used in this case
    }
}
