/*
 * Single helper that streams an asset out to internal storage in 8 KB chunks and returns where the
 * copy went.
 */
package com.aliyun.identity.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies an asset into the app's files folder under the same name. Returns the copy's path, or
     * null when the asset cannot be read or written.
     */
    public static String copyAssetToLocalFile(Context context, String assetName) {
        // An existing file of that name is overwritten, since FileOutputStream truncates it.
        File file = new File(context.getFilesDir(), assetName);
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // Both streams are closed even when a read or write throws, and an IOException
                    // from either close also makes the method return null.
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
