/*
 * Draws the outline of a four-cornered shape, such as a card border, from eight coordinates passed
 * in through setRectPoints. Each call stores the array and invalidates the view, and onDraw then
 * strokes the shape with a thin anti-aliased paint.
 */
package com.aliyun.identity.ocr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.aliyun.identity.ocr.R;

public class RectMaskTrapView extends View {

    private Paint mRectStrokePaint;
    private int strokeWidth = 1;
    /**
     * Coordinates as x,y pairs in the order top-left, top-right, bottom-left, bottom-right. Until
     * set, all zeros give an empty shape at the origin.
     */
    private float[] rectPoints = new float[8];

    public RectMaskTrapView(Context context) {
        this(context, null);
    }

    public RectMaskTrapView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectMaskTrapView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sharedConstructor();
    }

    private void sharedConstructor() {
        mRectStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectStrokePaint.setColor(getResources().getColor(R.color.identity_color_nfc_main_color));
        mRectStrokePaint.setStrokeWidth(strokeWidth);
        mRectStrokePaint.setStyle(Paint.Style.STROKE);
        mRectStrokePaint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Indexes 0 to 7 are read, so an array with fewer than eight values throws here during
        // drawing.
        drawHollowTrapezoidView(canvas,
                rectPoints[0],  rectPoints[1],
                rectPoints[2], rectPoints[3],
                rectPoints[4], rectPoints[5],
                rectPoints[6], rectPoints[7],
                mRectStrokePaint);
    }

    private void drawHollowTrapezoidView(Canvas canvas, float topLeftX, float topLeftY, float topRightX, float topRightY
            , float bottomLeftX, float bottomLeftY, float bottomRightX, float bottomRightY, Paint mRectStrokePaint) {
        Path path = new Path();
        // The path goes from top-left to top-right, then bottom-right, then bottom-left, so the
        // order of the stored pairs does not make the outline cross itself.
        path.moveTo(topLeftX, topLeftY);
        path.lineTo(topRightX, topRightY);
        path.lineTo(bottomRightX, bottomRightY);
        path.lineTo(bottomLeftX, bottomLeftY);
        path.close();
        canvas.drawPath(path, mRectStrokePaint);
    }


    public void setRectPoints(float[] rectPoints) {
        // The array is stored by reference, so changing it later changes what the next draw shows.
        this.rectPoints = rectPoints;
        invalidate();
    }
}
