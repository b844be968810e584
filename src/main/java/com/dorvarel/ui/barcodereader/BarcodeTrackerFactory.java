package com.dorvarel.ui.barcodereader;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private boolean mIsDebugMode = false;

    private BarcodeGraphicTracker.BarcodeTrackerListener mTheListener;
    private GraphicOverlay<BarcodeGraphic>    mGraphicOverlay;

    /**
     * Leaves debug mode off and no listener, so the trackers draw nothing and report to no one.
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
        mGraphicOverlay = barcodeGraphicOverlay;
    }

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay,
                                 BarcodeGraphicTracker.BarcodeTrackerListener listener, boolean debugMode) {
        mGraphicOverlay = barcodeGraphicOverlay;
        mTheListener = listener;
        mIsDebugMode = debugMode;
    }


    /**
     * Called for each newly detected barcode; every tracker gets its own graphic but shares this
     * overlay and listener.
     */
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Create the Graphic for the Overlay
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        // Create the Tracker with both the Graphic and the BarcodeTrackerListner
        BarcodeGraphicTracker tracker = new BarcodeGraphicTracker(mGraphicOverlay, graphic);
        tracker.setBarcodeTrackerListener(mTheListener);
        // Without this the tracker keeps debug mode off and never adds its graphic to the overlay.
        tracker.setDebugMode(mIsDebugMode);

        // Return the tracker to the caller
        return tracker;
    }
}
