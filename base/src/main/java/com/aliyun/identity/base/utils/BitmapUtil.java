/*
 * Decodes NV21 frames to ARGB bitmaps using integer arithmetic only.
 */
package com.aliyun.identity.base.utils;

import android.graphics.Bitmap;

/**
 * Camera frame conversions.
 */
public class BitmapUtil {
    public static final int MODE_NV21 = 0;

    /**
     * Converts a frame to an ARGB bitmap of its size. Mode 0 is NV21 (a Y plane, then interleaved
     * V and U at half resolution); any other mode, or too little data, gives null.
     */
    public static Bitmap bytes2Bitmap(byte[] data, int width, int height, int mode) {
        int frameSize = width * height;
        // Chroma needs one V,U pair per 2x2 block, rounded up: 640x480 needs 307200 + 153600 =
        // 460800 bytes, and 5x3 needs 15 + 12 = 27.
        if (mode != MODE_NV21 || data == null || width <= 0 || height <= 0
                || data.length < frameSize + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
            return null;
        }
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Rows j and j+1 share one chroma row, whose length is the width rounded up to even;
            // odd columns reuse the pair read at the even column before them.
            int uvp = frameSize + (j >> 1) * ((width + 1) / 2) * 2;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((0xff & data[j * width + i]) - 16, 0);
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                // Products carry 10 fractional bits; clamp keeps 18 bits and the shifts move bits
                // 10 to 17 into each channel's byte. Y=235 with U=V=128 gives 1192*219 = 261048,
                // so each channel is 254.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
