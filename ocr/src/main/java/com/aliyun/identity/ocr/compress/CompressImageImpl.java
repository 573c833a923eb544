/*
 * Decodes the source file and encodes it as JPEG at falling quality. If even the lowest quality is
 * too big, it shrinks each side by a fifth and tries again until the bytes fit. The result is
 * written under a new name in the cache's "compress" folder. compress() does this on its own
 * thread and posts exactly one listener call to the main thread.
 */
package com.aliyun.identity.ocr.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compresses an image file into a new JPEG file in the cache of at most the configured size: the
 * quality goes down in steps, and when the lowest is still too big the picture is made smaller.
 * The work runs in the background; the listener hears the result on the main thread.
 */
public class CompressImageImpl implements CompressImage {
    private static final int MIN_QUALITY = 10;
    private final Context context;
    private final CompressConfig config;
    private final String path;
    private final CompressListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CompressImageImpl(Context context, CompressConfig config, String path, CompressListener listener) {
        // Only the application context is kept, so the background thread holds no activity.
        this.context = context.getApplicationContext();
        this.config = config;
        this.path = path;
        this.listener = listener;
    }

    public static CompressImage of(Context context, CompressConfig config, String path, CompressListener listener) {
        return new CompressImageImpl(context, config, path, listener);
    }

    @Override
    public void compress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, including the IOExceptions below, becomes onCompressFailed,
                    // with the source path first and the exception's text second.
                    final String result = compressToFile();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompressSuccess(path, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompressFailed(path, String.valueOf(e));
                        }
                    });
                }
            }
        }, "CompressImage").start();
    }

    private String compressToFile() throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no image at " + path);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        byte[] bytes = encode(bitmap);
        // Each pass cuts both sides to 80 percent with integer division, e.g. 1000x600, then
        // 800x480, then 640x384. A limit of 0 or less is never met, so the sides shrink until one
        // falls below 1 and the IOException ends the job.
        while (bytes.length > config.getMaxSize()) {
            int width = bitmap.getWidth() * 8 / 10;
            int height = bitmap.getHeight() * 8 / 10;
            if (width < 1 || height < 1) {
                throw new IOException("cannot compress to " + config.getMaxSize() + " bytes");
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bytes = encode(bitmap);
        }
        File dir = new File(context.getCacheDir(), "compress");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // createTempFile picks a new name each time, so earlier results are never overwritten.
        File out = File.createTempFile("compress_", ".jpg", dir);
        FileOutputStream stream = new FileOutputStream(out);
        try {
            stream.write(bytes);
        } finally {
            stream.close();
        }
        return out.getAbsolutePath();
    }

    /** The smallest quality step that fits, or the lowest quality. */
    private byte[] encode(Bitmap bitmap) {
        byte[] bytes = null;
        // The qualities tried are 90, 80 and on down to 10. If none fits, the quality-10 bytes
        // come back, and the caller's loop then treats them as too big.
        for (int quality = 90; quality >= MIN_QUALITY; quality -= 10) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            if (bytes.length <= config.getMaxSize()) {
                break;
            }
        }
        return bytes;
    }
}
