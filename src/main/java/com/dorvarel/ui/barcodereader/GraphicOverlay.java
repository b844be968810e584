/*
 * Keeps a set of graphics and draws them over the camera preview, converting coordinates from the
 * preview frame to view pixels. setCameraInfo stores the frame size and mirroring under a shared
 * lock. Each onDraw recomputes the width and height scales from the current view size and then has
 * every graphic draw while still holding that lock, so add, remove and clear from other threads
 * cannot change the set during a draw. Graphics read the scales back through scaleX, scaleY and
 * translateX, which flips x when the image is mirrored.
 */
package com.dorvarel.ui.barcodereader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View laid over the camera preview that draws graphics for detected items. Preview coordinates
 * are scaled to the view by the graphics through scaleX/scaleY/translateX/translateY.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();
    private final Set<T> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private boolean mirrored;

    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float x) { return x * overlay.widthScale; }

        public float scaleY(float y) { return y * overlay.heightScale; }

        public float translateX(float x) {
            // Mirroring reflects the scaled x about the view width: with a view width of 1080 and
            // scaleX(x) of 200, the point lands at 880.
            return overlay.mirrored ? overlay.getWidth() - scaleX(x) : scaleX(x);
        }

        public float translateY(float y) { return scaleY(y); }

        public void postInvalidate() { overlay.postInvalidate(); }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) { graphics.add(graphic); }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) { graphics.remove(graphic); }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) { graphics.clear(); }
        postInvalidate();
    }

    /** Size of the frames the detector sees, and whether the front camera mirrors them. */
    public void setCameraInfo(int previewWidth, int previewHeight, boolean mirrored) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.mirrored = mirrored;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Before setCameraInfo the preview size is zero, so the previous scales, 1.0 at first,
            // are kept rather than dividing by zero.
            if (previewWidth != 0 && previewHeight != 0) {
                // For example, a view 1080 pixels wide over frames 480 pixels wide gives a width
                // scale of 2.25.
                widthScale = (float) getWidth() / previewWidth;
                heightScale = (float) getHeight() / previewHeight;
            }
            for (T graphic : graphics) graphic.draw(canvas);
        }
    }
}
