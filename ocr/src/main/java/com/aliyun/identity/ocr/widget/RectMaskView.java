/*
 * Draws the outlined rectangle given through setRect and hands its values back through the
 * getters, so other code can read where the hole lies.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outlines the scan view's hole and reports its rectangle, in the scan view's coordinates.
 */
public class RectMaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rectLeft;
    private float rectTop;
    private float rectWidth;
    private float rectHeight;

    public RectMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
    }

    /**
     * Stores the rectangle and its colour, then invalidates so the next draw uses them. All four
     * values start at 0.
     */
    public void setRect(float left, float top, float width, float height, int color) {
        rectLeft = left;
        rectTop = top;
        rectWidth = width;
        rectHeight = height;
        paint.setColor(color);
        invalidate();
    }

    public float getRectLeft() {
        return rectLeft;
    }

    public float getRectTop() {
        return rectTop;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public float getRectHeigth() {
        return rectHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 4-pixel stroke is centred on the edges, so it reaches 2 pixels inside and 2 outside
        // the rectangle.
        canvas.drawRect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight, paint);
    }
}
