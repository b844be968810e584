/*
 * The Builder sets facing, preview size, frame rate, focus and flash before build. start opens the
 * first camera with that facing, picks the supported size and fps range nearest the request, works
 * out rotation from the display and camera orientation, and starts a preview whose callback posts
 * frames to a HandlerThread. stop frees the camera and ends that thread; release also frees the
 * detector.
 */
package com.dorvarel.ui.barcodereader;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs an android.hardware.Camera preview and hands its frames, one at a time, to a vision
 * Detector on a worker thread. Frames that arrive while the detector is busy are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Rotation in quarter turns (0-3); it is passed to each Frame and used by getFrameSize.
     */
    private int rotation;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Set in the preview callback and cleared on the worker after detection; it is volatile
     * because both threads use it.
     */
    private volatile boolean busy;
    private int frameId;

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) { source.facing = facing; return this; }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) { source.requestedFps = fps; return this; }

        /** A null mode leaves the camera's default. */
        public Builder setFocusMode(String mode) { source.focusMode = mode; return this; }

        public Builder setFlashMode(String mode) { source.flashMode = mode; return this; }

        public CameraSource build() { return source; }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // Calling start again while running does nothing and keeps the first holder.
        if (camera != null) return this;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) { id = i; break; }
        }
        if (id < 0) throw new IOException("No camera facing " + facing);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera", e);
        }
        Camera.Parameters params = camera.getParameters();
        // When no supported sizes are listed, the camera's current preview size is kept instead.
        previewSize = closest(params.getSupportedPreviewSizes());
        if (previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height);
        else previewSize = params.getPreviewSize();
        int[] range = fpsRange(params.getSupportedPreviewFpsRange());
        if (range != null) params.setPreviewFpsRange(range[0], range[1]);
        params.setPreviewFormat(ImageFormat.NV21);
        // An unsupported focus or flash mode is skipped, so setParameters is never given it.
        if (focusMode != null && params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(focusMode)) params.setFocusMode(focusMode);
        if (flashMode != null && params.getSupportedFlashModes() != null
                && params.getSupportedFlashModes().contains(flashMode)) params.setFlashMode(flashMode);
        try {
            camera.setParameters(params);

            // getRotation returns 0-3 quarter turns, so degrees is 0, 90, 180 or 270.
            int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // For example, a back camera with orientation 90 on a display turned 90 gives angle 0.
            // A front camera with orientation 270 at rotation 0 gives angle 270 and display
            // orientation 90, which undoes the mirroring.
            int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            rotation = angle / 90;
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);

            thread = new HandlerThread("CameraSource");
            thread.start();
            handler = new Handler(thread.getLooper());
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // Drops a frame while a detection is still running, so at most one frame is in
                    // flight; ByteBuffer.wrap shares the preview array without copying it.
                    if (busy || data == null) return;
                    busy = true;
                    final Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                            .setId(frameId++).setTimestampMillis(System.currentTimeMillis())
                            .setRotation(rotation).build();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                detector.receiveFrame(frame);
                            } catch (RuntimeException ignored) {
                            } finally {
                                // Placed in finally so that a throwing detector still frees the
                                // slot; otherwise every later frame would be dropped.
                                busy = false;
                            }
                        }
                    });
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failure after the camera opens releases the camera and thread before rethrowing,
            // so camera is null again and a later start can retry.
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // Clearing the callback stops new frames from being posted to a thread that is about
            // to quit.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (thread != null) {
            // quitSafely lets a detection already queued finish before join returns.
            thread.quitSafely();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** Preview size as the detector sees it (after rotation), or null before start. */
    public int[] getFrameSize() {
        if (previewSize == null) return null;
        // An odd rotation swaps width and height; for example, 1024x768 at rotation 1 gives
        // 768x1024.
        return rotation % 2 == 1 ? new int[]{previewSize.height, previewSize.width}
                : new int[]{previewSize.width, previewSize.height};
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera.Size closest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) for (Camera.Size s : sizes) {
            // The distance is the sum of the width and height differences; on a tie the earlier
            // size in the list is kept.
            int diff = Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
            if (diff < bestDiff) { best = s; bestDiff = diff; }
        }
        return best;
    }

    private int[] fpsRange(List<int[]> ranges) {
        // Camera fps ranges are scaled by 1000, so 30 fps becomes 30000; the range whose two ends
        // have the smallest total gap to it wins, and the first one wins a tie.
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) for (int[] r : ranges) {
            int diff = Math.abs(fps - r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) { best = r; bestDiff = diff; }
        }
        return best;
    }
}
