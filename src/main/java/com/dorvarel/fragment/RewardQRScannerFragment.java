/*
 * Runs the back camera through a QR-only barcode detector and hands the first decoded value to
 * barCodeDetectedInScanner on the main thread. onResume calls startCameraSource, which, when
 * camera permission is granted, builds the detector, listener and camera source on first use,
 * attaches a fresh tracking processor, and starts the preview. The listener detaches the processor
 * after one hit, so each start arms detection for a single result. The inherited mEnableScanning
 * flag gates both starting and delivering results; stopScanning clears it and detaches the
 * processor. onPause stops the preview and onDestroy releases it.
 */
package com.dorvarel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dorvarel.android.R;
import com.dorvarel.ui.barcodereader.BarcodeGraphic;
import com.dorvarel.ui.barcodereader.BarcodeGraphicTracker;
import com.dorvarel.ui.barcodereader.BarcodeTrackerFactory;
import com.dorvarel.ui.barcodereader.CameraSource;
import com.dorvarel.ui.barcodereader.CameraSourcePreview;
import com.dorvarel.ui.barcodereader.GraphicOverlay;
import com.facebook.FacebookSdk;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class RewardQRScannerFragment extends BaseQRScannerFragment {

    private static final String TAG = "QRScannerFragment";

    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    /**
     * Built once and kept across camera source rebuilds; swapping its processor turns result
     * delivery on or off.
     */
    private BarcodeDetector mBarcodeDetector;
    /**
     * Null until permission allows building it, and reset to null when the preview fails to start,
     * so the next start rebuilds it.
     */
    private CameraSource mCameraSource;
    /**
     * Created once, so it keeps the activity context from the first createCameraSource call.
     */
    private BarcodeGraphicTracker.BarcodeTrackerListener mTrakcerListener;

    public RewardQRScannerFragment() {
    }


    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the preview is stopped; the camera source stays, so onResume can restart it without
        // rebuilding.
        if (mPreview != null) {
            mPreview.stop();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    public static RewardQRScannerFragment newInstance() {
        return new RewardQRScannerFragment();
    }

    @Override
    protected void init() {
        super.init();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();;
        mPreview = (CameraSourcePreview) aq.id(R.id.camera_preview).getView();

        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) aq.id(R.id.graphicOverlay).getView();

    }

    @Override
    public void stopScanning() {
        // Clearing the flag blocks later starts and drops any result still arriving; detaching the
        // processor halts further tracking.
        mEnableScanning = false;
        if (mBarcodeDetector != null) {
            mBarcodeDetector.setProcessor(null);
        }
    }

    private void prepareCameraSource() {
        // check if we have camera permission. if yes, create camera source, else ask for camera permission
        if (this.haveCameraPermission()) {
            // Continuous-picture autofocus on, torch off.
            createCameraSource(true, false);
        } else {
            // Without permission nothing is created, so startCameraSource finds the detector and
            // camera source null and starts nothing.
            this.askForCameraPermission();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void createCameraSource(boolean autoFocus, boolean useFlash) {
        // The detector and camera source use the application context from the Facebook SDK; the
        // fragment's context is kept only to reach the main looper.
        Context context = FacebookSdk.getApplicationContext();
        final Context activityContext = this.getContext();

        // create the barcode detector only once
        if (mBarcodeDetector == null) {
            mBarcodeDetector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
        }

        // create the tracker listener only once
        if (mTrakcerListener == null) {
            mTrakcerListener = new BarcodeGraphicTracker.BarcodeTrackerListener() {
                @Override
                public void barcodeDectectedInTracker(final Barcode barcodeResult) {
                    // Results are ignored once scanning is disabled, including ones already in
                    // flight.
                    if (barcodeResult == null || !mEnableScanning) {
                        return;
                    }

                    // only detect once
                    mBarcodeDetector.setProcessor(null);
                    // need to post on mainHandler, because this callback is on different thread.
                    Handler mainHandler = new Handler(activityContext.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the raw string reaches the base handler; the barcode's format
                            // and bounds are dropped.
                            barCodeDetectedInScanner(barcodeResult.rawValue);
                        }
                    });
                }
            };
        }

        // back-facing camera
        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(FacebookSdk.getApplicationContext(), mBarcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // When autoFocus is false a null focus mode is passed, just as a null flash mode is
            // passed below when useFlash is false.
            cameraSourceBuilder = cameraSourceBuilder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // A new source is built on every call, replacing any earlier one held in the field.
        mCameraSource = cameraSourceBuilder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        // The hint overlay is hidden as soon as a source exists, before the preview has started.
        if (mCameraSource != null) {
            // hide the hint overlay
            aq.id(R.id.layout_scanner_overlay_background).invisible();
        }
    }


    @Override
    protected void startCameraSource() throws SecurityException {
        // if this fragment is not enabled for scanning, don't start the scanning
        if (!mEnableScanning) {
            return;
        }
        // A first start, or one after a failed preview, builds everything here; this may only
        // request permission and leave both fields null.
        if (mCameraSource == null) {
            prepareCameraSource();
        }

        if (mBarcodeDetector != null) {
            // The old processor is removed and a new one is built around the same listener, which
            // re-arms detection after the listener detached the processor on an earlier hit.
            mBarcodeDetector.setProcessor(null);
            BarcodeTrackerFactory barcodeFactory =  new BarcodeTrackerFactory(mGraphicOverlay, mTrakcerListener,false);
            mBarcodeDetector.setProcessor(
                    new MultiProcessor.Builder<>(barcodeFactory).build());
        }

        if (mCameraSource != null) {
            try {
                // The preview is bound to the same overlay the tracker factory draws into.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // On failure the source is released and dropped, so the next startCameraSource
                // call rebuilds it through prepareCameraSource.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_rewardqr_scanner;
    }

}
