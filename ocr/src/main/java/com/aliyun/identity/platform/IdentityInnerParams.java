/*
 * Public static fields that any code can change at runtime; readers see whatever was set last.
 */
package com.aliyun.identity.platform;

/**
 * The SDK's inner settings.
 */
public class IdentityInnerParams {
    /** Failed recognitions a side may retry. */
    public static int MAX_ERROR_TIMES = 3;
    /** Per-capture timeout in DURATION_TIME_UNIT steps. */
    public static int CARD_OCR_TIME_OUT_PERIOD = 20;
    /**
     * With the defaults, the per-capture timeout is 20 × 1000 = 20000.
     */
    public static long DURATION_TIME_UNIT = 1000L;
    public static boolean ENABLE_SHOW_ALBUM_ICON = true;
    /** The result page's watermark; empty means the string resource. */
    public static String WATER_MARK_TEXT = "";
}
