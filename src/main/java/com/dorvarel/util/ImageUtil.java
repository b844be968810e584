/*
 * Decodes resource bitmaps at a reduced sample size and builds repeating frame animations whose
 * frames are painted in code rather than loaded. Each animation method supplies a FramePainter.
 * build creates one square bitmap per frame at the requested size in dp, lets the painter draw
 * frame i onto it, and adds it to an AnimationDrawable with a fixed duration for every frame.
 */
package com.dorvarel.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap decoding and the small frame animations of the home and cake screens, drawn in code.
 */
public class ImageUtil {

    /**
     * Draws frame number frame onto a blank square canvas whose side is size pixels, using a fresh
     * anti-aliased paint each time.
     */
    private interface FramePainter {
        void paint(Canvas canvas, Paint paint, int frame, float size);
    }

    /** Decodes a resource with the largest power-of-two sample size that keeps it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the image dimensions into options and decodes no pixels.
        BitmapFactory.decodeResource(res, resId, options);
        int sample = 1;
        // The sample doubles while the halved image still meets both sizes. For a 2000x1600 image
        // and a 400x400 request, 1000x800 passes (sample 2) and 500x400 passes (sample 4), but
        // 250x200 fails, so the image is decoded at sample 4 as 500x400.
        while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** A red heart that beats twice and rests, repeated. */
    public static AnimationDrawable getHeartBeatAnimation(Resources res) {
        // Six frames at 120 ms make a 720 ms cycle: small, full, slightly shrunk, full, then two
        // frames resting small.
        final float[] scales = {0.85f, 1.0f, 0.9f, 1.0f, 0.85f, 0.85f};
        return build(res, 24, scales.length, 120, new FramePainter() {
            @Override
            public void paint(Canvas c, Paint p, int frame, float size) {
                // s is half the scaled size, and the two cubic curves mirror each other about cx
                // to form the left and right lobes that meet at the bottom point.
                float s = size * scales[frame] / 2, cx = size / 2, cy = size / 2;
                Path heart = new Path();
                heart.moveTo(cx, cy + s * 0.8f);
                heart.cubicTo(cx - s * 1.2f, cy - s * 0.1f, cx - s * 0.5f, cy - s * 0.9f, cx, cy - s * 0.35f);
                heart.cubicTo(cx + s * 0.5f, cy - s * 0.9f, cx + s * 1.2f, cy - s * 0.1f, cx, cy + s * 0.8f);
                p.setColor(Color.rgb(0xE6, 0x00, 0x12));
                c.drawPath(heart, p);
            }
        });
    }

    /** A light ring with a bright arc running round it, repeated. */
    public static AnimationDrawable getHomeCircleAnimation(Resources res) {
        return build(res, 200, 12, 80, new FramePainter() {
            @Override
            public void paint(Canvas c, Paint p, int frame, float size) {
                // The stroke width is a fortieth of the size, and the oval is inset by that amount
                // so the stroke stays inside the bitmap.
                float w = size / 40;
                RectF oval = new RectF(w, w, size - w, size - w);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(w);
                p.setColor(Color.argb(60, 255, 255, 255));
                c.drawOval(oval, p);
                p.setColor(Color.argb(200, 255, 255, 255));
                // Each of the 12 frames moves the 60-degree arc on by 30 degrees, starting at -90
                // (the top), so one 960 ms cycle covers the full 360 degrees.
                c.drawArc(oval, frame * 30 - 90, 60, false, p);
            }
        });
    }

    /** A down chevron that slides down and fades, repeated. */
    public static AnimationDrawable getScrollTipsAnimation(Resources res) {
        return build(res, 32, 6, 120, new FramePainter() {
            @Override
            public void paint(Canvas c, Paint p, int frame, float size) {
                float y = size * (0.3f + frame * 0.06f), h = size / 5;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(size / 12);
                p.setStrokeCap(Paint.Cap.ROUND);
                // Alpha falls by 35 per frame, from 255 down to 80 at frame 5, while y moves down
                // by 6% of the size each frame.
                p.setColor(Color.argb(255 - frame * 35, 128, 128, 128));
                Path chevron = new Path();
                chevron.moveTo(size * 0.25f, y);
                chevron.lineTo(size / 2, y + h);
                chevron.lineTo(size * 0.75f, y);
                c.drawPath(chevron, p);
            }
        });
    }

    private static AnimationDrawable build(Resources res, int sizeDp, int frames, int duration, FramePainter painter) {
        // The dp size is converted to pixels with the display density and kept at least 1 so
        // createBitmap gets a positive size; for example, 24 dp at density 3 gives 72 px.
        int size = Math.max(1, (int) (sizeDp * res.getDisplayMetrics().density));
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < frames; i++) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            painter.paint(new Canvas(bitmap), new Paint(Paint.ANTI_ALIAS_FLAG), i, size);
            animation.addFrame(new BitmapDrawable(res, bitmap), duration);
        }
        return animation;
    }
}
