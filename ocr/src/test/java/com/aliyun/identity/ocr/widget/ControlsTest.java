/*
 * Robolectric tests that build each control from the application context and inspect what it draws
 * or lays out. The trap view test reads the drawn path through Robolectric's legacy canvas and
 * path shadows. The preview test checks the image views' layout params, and the symbol test checks
 * its inflated child.
 */
package com.aliyun.identity.ocr.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.aliyun.identity.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

import java.util.List;

/** The controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTrapViewDrawsTheOutlineThroughItsPointsWithoutCrossing() {
        RectMaskTrapView view = new RectMaskTrapView(context);
        // top-left, top-right, bottom-left, bottom-right
        view.setRectPoints(new float[]{10, 10, 100, 12, 8, 60, 102, 62});
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
        // Drawing onto a real 120 by 80 bitmap canvas lets the shadow record the paths painted.
        view.draw(canvas);

        ShadowLegacyCanvas shadowCanvas = Shadow.extract(canvas);
        // Exactly one path is painted for the outline.
        assertEquals(1, shadowCanvas.getPathPaintHistoryCount());
        ShadowLegacyPath path = Shadow.extract(shadowCanvas.getDrawnPath(0));
        List<ShadowPath.Point> points = path.getPoints();
        assertEquals(new ShadowPath.Point(10, 10, ShadowPath.Point.Type.MOVE_TO), points.get(0));
        assertEquals(new ShadowPath.Point(100, 12, ShadowPath.Point.Type.LINE_TO), points.get(1));
        // The third point is bottom-right, not bottom-left: the outline runs top-left, top-right,
        // bottom-right, bottom-left, so its edges never cross. Only the first four points are
        // checked.
        assertEquals(new ShadowPath.Point(102, 62, ShadowPath.Point.Type.LINE_TO), points.get(2));
        assertEquals(new ShadowPath.Point(8, 60, ShadowPath.Point.Type.LINE_TO), points.get(3));
    }

    @Test
    public void bothCardsWithoutABackTakeTheCardsShape() {
        CardPreviewWidget preview = new CardPreviewWidget(context);
        // A null back bitmap still leaves the back view shown and sized like the front.
        preview.showBothCardPreview(Bitmap.createBitmap(420, 265, Bitmap.Config.ARGB_8888), null);

        ImageView front = preview.findViewById(R.id.iv_front_card);
        ImageView back = preview.findViewById(R.id.iv_back_card);
        assertTrue(front.getVisibility() == ImageView.VISIBLE && back.getVisibility() == ImageView.VISIBLE);
        assertEquals(front.getLayoutParams().height, back.getLayoutParams().height);
        // The ratio of height over width must lie between 0.633 and 0.653.
        assertEquals(0.643, (double) front.getLayoutParams().height / front.getLayoutParams().width, 0.01);
    }

    @Test
    public void theAlertSymbolShowsItsLayout() {
        IdentityAlertSymbol symbol = new IdentityAlertSymbol(context);
        // The symbol inflates a single child, an ImageView with a drawable already set.
        assertEquals(1, symbol.getChildCount());
        assertTrue(symbol.getChildAt(0) instanceof ImageView);
        assertTrue(((ImageView) symbol.getChildAt(0)).getDrawable() != null);
    }
}
