/*
 * Dims the screen around a document-shaped hole and fits the mask picture, the scan line and any
 * RectMaskView child to that hole. Callers set the left and top margins and the side's picture,
 * which also picks the shape ratio, then call autoLayout. That derives the hole size from the view
 * width and stores it in the shared hole fields. placeChildren and onDraw both read those fields,
 * so nothing is placed or dimmed correctly until autoLayout has run on a view that already has a
 * width. The scan line is moved up and down the hole by one animator, which can be started,
 * paused, resumed or stopped.
 */
package com.aliyun.identity.ocr;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aliyun.identity.ocr.widget.RectMaskView;

/**
 * The scan screen's mask: the screen dimmed around a card-shaped hole, the side's mask picture in
 * the hole, and a scan line that runs down the hole while scanning. A RectMaskView child outlines
 * the hole and reports its rectangle.
 */
public class IdentityScanView extends FrameLayout {
    /** Height to width of an ID card (85.6 x 54 mm) and of a passport page (125 x 88 mm). */
    static final float CARD_RATIO = 54f / 85.6f;
    /**
     * 88/125 gives 0.704, against about 0.631 for the ID card.
     */
    static final float PASSPORT_RATIO = 88f / 125f;
    /**
     * ARGB with alpha 0xB3, which is 179 of 255: black at about 70 percent opacity.
     */
    private static final int MASK_COLOR = 0xB3000000;

    private final Paint maskPaint = new Paint();
    private final ImageView holePicture;
    private final View scanLine;
    /**
     * Null whenever no animation exists. stopScanAnimation sets it back to null, which lets
     * startScanAnimation tell a paused animator apart from none.
     */
    private ValueAnimator scanAnimator;
    private int holeColor = Color.WHITE;
    /**
     * Starts with the ID card shape until setHolePicture chooses otherwise.
     */
    private float ratio = CARD_RATIO;
    private float holeLeft;
    private float holeTop;
    private float holeWidth;
    private float holeHeight;

    public IdentityScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; this turns it on so the mask gets drawn.
        setWillNotDraw(false);
        maskPaint.setColor(MASK_COLOR);
        holePicture = new ImageView(context);
        holePicture.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts at zero size and is sized by placeChildren.
        addView(holePicture, new LayoutParams(0, 0));
        scanLine = new View(context);
        scanLine.setBackgroundColor(holeColor);
        scanLine.setVisibility(GONE);
        // The line is 4 pixels high, the same 4 the animation subtracts so the line stays inside
        // the hole.
        addView(scanLine, new LayoutParams(0, 4));
    }

    public void setHoleColor(int color) {
        holeColor = color;
        // The new colour reaches the RectMaskView outline only at the next placeChildren.
        scanLine.setBackgroundColor(color);
    }

    /** The side's mask picture; a passport's hole has the passport page's shape. */
    public void setHolePicture(Drawable picture, boolean isFront, boolean isPassport) {
        // Only the ratio changes here; the hole keeps its old size until autoLayout runs again.
        holePicture.setImageDrawable(picture);
        ratio = isPassport ? PASSPORT_RATIO : CARD_RATIO;
    }

    public void setHoleLeft(float left) {
        holeLeft = left;
    }

    public void setHoleTop(float top) {
        holeTop = top;
    }

    /** Sizes the hole to the view's width less the left margin on both sides, in the card's shape. */
    public void autoLayout() {
        // Before the first layout the width is 0, and returning keeps the previous hole unchanged.
        if (getWidth() <= 0) {
            return;
        }
        // Example: a width of 1080 with a left margin of 60 gives a hole 960 wide and, for a card,
        // about 605.6 high.
        holeWidth = getWidth() - 2 * holeLeft;
        holeHeight = holeWidth * ratio;
        placeChildren();
    }

    public void refresh() {
        invalidate();
    }

    /** Lays the hole out again for the side now shown. */
    public void changePreviewRect(OcrType ocrType) {
        // Derives the hole again from the current ratio and margins, then redraws.
        autoLayout();
        refresh();
    }

    public float getHoleLeft() {
        return holeLeft;
    }

    public float getHoleTop() {
        return holeTop;
    }

    public float getHoleWidth() {
        return holeWidth;
    }

    public float getHoleHeight() {
        return holeHeight;
    }

    public void startScanAnimation() {
        // A paused animator carries on from where it stopped instead of restarting at the top.
        if (scanAnimator != null && scanAnimator.isPaused()) {
            scanAnimator.resume();
            return;
        }
        // Cancels any existing animator first so two animators never move the line at once.
        stopScanAnimation();
        scanLine.setVisibility(VISIBLE);
        // Moves from the hole's top to its height less the line's height (605.6 gives 601.6);
        // Math.max keeps the end at 0 while the hole is still unsized.
        scanAnimator = ObjectAnimator.ofFloat(scanLine, View.TRANSLATION_Y, 0, Math.max(holeHeight - 4, 0));
        scanAnimator.setDuration(1500);
        // Goes down in 1500 ms and back up again, repeating until stopped.
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scanAnimator.start();
    }

    public void stopScanAnimation() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
            scanAnimator = null;
        }
        scanLine.setVisibility(GONE);
    }

    /**
     * Keeps the animator object so the next startScanAnimation resumes it.
     */
    public void puaseScanAnimation() {
        if (scanAnimator != null) {
            scanAnimator.pause();
        }
    }

    /** Flashes the view over the given time; the listener hears the end. */
    public void blink(long durationMs, Animator.AnimatorListener listener) {
        // Fades alpha from 1 to 0.2 and back to 1 over the duration; the listener is added before
        // start so it hears the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.2f, 1f);
        animator.setDuration(durationMs);
        animator.addListener(listener);
        animator.start();
    }

    private void placeChildren() {
        LayoutParams pictureParams = (LayoutParams) holePicture.getLayoutParams();
        // Converting float to int truncates, so 605.6 becomes 605.
        pictureParams.width = (int) holeWidth;
        pictureParams.height = (int) holeHeight;
        pictureParams.leftMargin = (int) holeLeft;
        pictureParams.topMargin = (int) holeTop;
        holePicture.setLayoutParams(pictureParams);
        LayoutParams lineParams = (LayoutParams) scanLine.getLayoutParams();
        lineParams.width = (int) holeWidth;
        lineParams.leftMargin = (int) holeLeft;
        lineParams.topMargin = (int) holeTop;
        scanLine.setLayoutParams(lineParams);
        // Every RectMaskView child gets the same hole rectangle and colour.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RectMaskView) {
                ((RectMaskView) getChildAt(i)).setRect(holeLeft, holeTop, holeWidth, holeHeight, holeColor);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dimmed screen around the hole: above, below, left and right of it.
        float holeRight = holeLeft + holeWidth;
        float holeBottom = holeTop + holeHeight;
        canvas.drawRect(0, 0, getWidth(), holeTop, maskPaint);
        canvas.drawRect(0, holeBottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, holeTop, holeLeft, holeBottom, maskPaint);
        canvas.drawRect(holeRight, holeTop, getWidth(), holeBottom, maskPaint);
    }
}
