/*
 * Hosts a single SurfaceView child stretched over the whole view and starts a CameraSource into it
 * only when two flags both hold: start() has asked for it and the surface callback has reported
 * the surface as created. Whichever of the two comes second calls startIfReady. That method starts
 * the camera, gives the overlay the frame size and facing, and clears the request flag, so a later
 * re-creation of the surface does not restart the camera by itself. stop() halts the camera but
 * keeps the reference for a later start. release() frees the camera and drops the reference.
 */
package com.dorvarel.ui.barcodereader;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview in a SurfaceView filling this view, and tells the overlay the
 * frame size. The camera starts once both start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // The callback cannot throw, so a failed start here is only logged, whereas
                    // start() passes the same IOException on to its caller.
                    startIfReady();
                } catch (IOException e) {
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        // A null source stops the current camera before the field is overwritten, so the old
        // source is not left running without a reference.
        if (cameraSource == null) stop();
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            int[] size = cameraSource.getFrameSize();
            // Overlay setup is skipped when no overlay was given or the source reports no frame
            // size; the camera keeps running either way.
            if (overlay != null && size != null) {
                overlay.setCameraInfo(size[0], size[1],
                        cameraSource.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
                overlay.clear();
            }
            // Clearing the request means a surface destroyed and re-created later will not start
            // the camera until start() is called again.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
