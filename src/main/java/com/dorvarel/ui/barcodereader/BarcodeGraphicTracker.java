package com.dorvarel.ui.barcodereader;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker for a single barcode. Remembers the last read value and hands it to the listener
 * when the barcode goes away; in debug mode it also shows a graphic for the barcode on the
 * overlay, updates it as the barcode changes and removes it when the barcode is gone.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    /**
     * Listener notified when a barcode has been read.
     */
    public interface BarcodeTrackerListener {
        public void barcodeDectectedInTracker(final Barcode barcode);
    }

    public Boolean mIsDebugMode = false;
    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;

    private BarcodeTrackerListener mTheListener;
    private Barcode sacnnResult;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mOverlay = overlay;
        mGraphic = graphic;
    }

    public void setBarcodeTrackerListener(BarcodeTrackerListener listener) {
        mTheListener = listener;
    }


    /**
     * Does nothing when no listener has been set.
     */
    private void barcodeDectectedInTracker(final Barcode barcode) {
        if (mTheListener != null) {
            mTheListener.barcodeDectectedInTracker(barcode);
        }
    }

    public void setDebugMode(boolean set) {
        mIsDebugMode = set;
    }

    /**
     * Start tracking a newly detected item; clears any previous result.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // Reset so that onDone reports only a value read for this item.
        sacnnResult = null;
        // Without debug mode the graphic and overlay are never touched.
        if (!mIsDebugMode) return;
        mGraphic.setId(id);
    }

    /**
     * Remember the latest value of the item and, in debug mode, update its graphic.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        if (mIsDebugMode) {
            // Re-added on every update because onMissing removes it while the barcode is briefly
            // hidden.
            mOverlay.add(mGraphic);
            mGraphic.updateItem(item);
        }
        // Stored in every mode; the listener gets only the last value, from onDone.
        sacnnResult = item;
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        if (!mIsDebugMode) return;
        mOverlay.remove(mGraphic);
    }

    /**
     * Called when the item is assumed to be gone for good. Reports the last read value and
     * removes the graphic annotation from the overlay.
     */
    @Override
    public void onDone() {
        // The listener is called only if onUpdate stored a value, so nothing is sent while the
        // barcode is still in view.
        if (sacnnResult != null) {
            // Cleared first: the listener detaches the processor, whose release calls onDone again.
            Barcode result = sacnnResult;
            sacnnResult = null;
            barcodeDectectedInTracker(result);
        }

        if (!mIsDebugMode) return;
        mOverlay.remove(mGraphic);
    }
}
