/*
 * Stateless helpers that turn bitmaps into JPEG bytes or into cropped and shrunk copies, encode
 * bytes as Base64, name uploads, parse JSON, and read streams and assets as text.
 */
package com.aliyun.identity.platform.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MiscUtil {

    public static String base64Encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text fits into one JSON string value as it is.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The bitmap as JPEG bytes; null for no bitmap. */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The part of the bitmap inside a rectangle given as fractions of its width and height. */
    public static Bitmap cropBitmap(Bitmap bitmap, RectF rect) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each edge is rounded to pixels and clamped, so the crop lies inside the bitmap and is at
        // least 1 pixel each way. On a 400-wide bitmap, left 0.1 gives 40. Left 1.2 gives 480,
        // which is clamped to 399, and right is then forced to 400.
        int left = clamp(Math.round(rect.left * width), 0, width - 1);
        int top = clamp(Math.round(rect.top * height), 0, height - 1);
        int right = clamp(Math.round(rect.right * width), left + 1, width);
        int bottom = clamp(Math.round(rect.bottom * height), top + 1, height);
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /** The bitmap scaled down, keeping its shape, to maxWidth wide at most. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth) {
        if (bitmap == null || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        // The float cast keeps the fraction until rounding: 1000 by 600 at maxWidth 500 gives
        // round(600 * 500 / 1000) = 300. The floor of 1 keeps a very flat bitmap from reaching
        // height 0.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
    }

    /** A new, unique upload name: prefix, type, a random part and the extension. */
    public static String genOssFileName(String prefix, String type, String extension) {
        // The UUID without hyphens is 32 hex digits: prefix "a/", type "front" and extension "jpg"
        // give "a/front_", then those digits, then ".jpg".
        return prefix + type + "_" + UUID.randomUUID().toString().replace("-", "") + "." + extension;
    }

    /** The JSON text as an object of the class; null when it does not parse. */
    public static Object json2Object(String json, Class<?> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An asset's text; null when there is no such asset. */
    public static String readAssetsFile(Context context, String name) {
        try {
            return readStream(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    /** All of the stream as UTF-8 text, closing it; "" for no stream. */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding only after all bytes are read keeps a UTF-8 character split across two
            // reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
