/*
 * Thin static wrappers over android.util.Log; the one-argument forms log under the fixed tag
 * xLogger, while d(tag, msg) uses the caller's tag.
 */
package com.aliyun.identity.base.log;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public class xLogger {
    private static final String TAG = "xLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
