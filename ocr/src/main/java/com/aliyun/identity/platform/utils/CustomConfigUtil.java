/*
 * Holds one shared OcrConfig whose colour getters resolve the resource id they are passed, so the
 * colour returned is always that default. init must run before any getter, since resources is set
 * only there and stays null until then. The picture and dialog getters always return null, and
 * applyDialogConfig does nothing.
 */
package com.aliyun.identity.platform.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.aliyun.identity.platform.IdentityAlertOverlay;

/**
 * The screens' look. No custom look is configured in this SDK, so every value is the default: the
 * colour resources the screens name, their own pictures and dialog texts.
 */
public class CustomConfigUtil {
    public static final OcrConfig ocrConfig = new OcrConfig();

    public static class OcrConfig {
        private Resources resources;

        private int color(int colorRes) {
            // Throws for an id that names no colour, since Resources.getColor does.
            return resources.getColor(colorRes);
        }

        public int getOcrBorderColor(int defaultColorRes) {
            return color(defaultColorRes);
        }

        public int getOcrTitleColor(int defaultColorRes) {
            return color(defaultColorRes);
        }

        public int getOcrSubmitTitleColor(int defaultColorRes) {
            return color(defaultColorRes);
        }

        public int getOcrLoadingColor(int defaultColorRes) {
            return color(defaultColorRes);
        }
    }

    /** A dialog's custom texts; none are configured. */
    public static class DialogConfig {
    }

    /** Gives the look its resources; the screens' base activity calls it. */
    public static void init(Context context) {
        // The application context's resources are kept, so this static field holds no activity.
        ocrConfig.resources = context.getApplicationContext().getResources();
    }

    public static Bitmap getCustomOCRExitBitmap() {
        return null;
    }

    public static Bitmap getCustomOCRTakePhotoBitmap() {
        return null;
    }

    public static Bitmap getCustomOCRSubBitmap() {
        return null;
    }

    public static Bitmap getCustomOCRAlbumBitmap() {
        return null;
    }

    public static DialogConfig getOCrDialogConfig(String code) {
        return null;
    }

    public static void applyDialogConfig(IdentityAlertOverlay overlay, DialogConfig config) {
    }
}
