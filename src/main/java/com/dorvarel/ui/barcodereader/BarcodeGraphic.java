/*
 * Keeps the latest detected barcode and, on each overlay draw, outlines its bounding box in view
 * coordinates and writes its raw value at the box's bottom left. The field is volatile and
 * updateItem uses postInvalidate, so draw sees updates made on a detector thread.
 */
package com.dorvarel.ui.barcodereader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box and value of one detected barcode on a GraphicOverlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = {Color.BLUE, Color.CYAN, Color.GREEN};
    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<BarcodeGraphic> overlay) {
        super(overlay);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);
        textPaint.setTextSize(36.0f);
        setId(0);
    }

    public void setId(int id) {
        // Picks one of three colours by id; for example, id 4 or -4 gives CYAN.
        int color = COLORS[Math.abs(id) % COLORS.length];
        rectPaint.setColor(color);
        textPaint.setColor(color);
    }

    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once so that a concurrent updateItem cannot swap the barcode partway
        // through the draw.
        Barcode b = barcode;
        if (b == null) return;
        RectF rect = new RectF(b.getBoundingBox());
        float left = translateX(rect.left), right = translateX(rect.right);
        // Min and max put left before right again when translateX mirrors the x axis.
        rect.set(Math.min(left, right), translateY(rect.top), Math.max(left, right), translateY(rect.bottom));
        canvas.drawRect(rect, rectPaint);
        canvas.drawText(b.rawValue, rect.left, rect.bottom, textPaint);
    }
}
