/*
 * Draws a tiled, tilted text watermark, lays one bitmap over another and rounds a bitmap's
 * corners, each into a new ARGB_8888 bitmap. The watermark is made at a card's size so that
 * mergeBitmap can stretch it over that card. Inputs are left untouched, and callers own the
 * bitmaps returned.
 */
package com.aliyun.identity.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap helpers of the result page: the text watermark, merging it onto a card, rounding corners.
 */
public class MiscUtils {

    /**
     * A transparent bitmap of the given size with the text written across it, rotated, in rows.
     * Null for an empty size.
     */
    public static Bitmap createTextMarkBitmap(String text, int width, int height, int textSize, int color, int alpha) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap mark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mark);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        // The text size is at least 1, so a zero or negative size still draws and the row step
        // below stays positive.
        paint.setTextSize(Math.max(textSize, 1));
        // Rotating about the centre tilts every row by 30 degrees. Rows start above the bitmap,
        // end below it and begin at minus half the width, so the tilted text still reaches the
        // corners.
        canvas.rotate(-30, width / 2f, height / 2f);
        float step = Math.max(textSize, 1) * 4f;
        // Example: height 400 and text size 20 give a step of 80, so rows fall at -400, -320 and
        // on up to 720, fifteen in all.
        for (float y = -height; y < height * 2; y += step) {
            canvas.drawText(text, -width / 2f, y, paint);
        }
        return mark;
    }

    /** A copy of the base with the overlay drawn over it, stretched to the base's size. */
    public static Bitmap mergeBitmap(Bitmap base, Bitmap overlay) {
        if (base == null || overlay == null) {
            return null;
        }
        // A mutable copy is made, so the base bitmap itself is not drawn on.
        Bitmap merged = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(merged);
        // A null source rectangle takes the whole overlay, which is then scaled to fill the copy.
        canvas.drawBitmap(overlay, null, new RectF(0, 0, merged.getWidth(), merged.getHeight()), null);
        return merged;
    }

    /** The bitmap stretched to width x height with corners rounded by radius pixels. */
    public static Bitmap createRoundBitmap(Bitmap bitmap, int width, int height, int radius) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Example: a 200x100 bitmap drawn at 400x300 scales by 2 across and 3 down. CLAMP repeats
        // the edge pixels past the scaled image.
        matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Only the rounded rectangle is painted, so the cut-off corners stay transparent.
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return rounded;
    }
}
