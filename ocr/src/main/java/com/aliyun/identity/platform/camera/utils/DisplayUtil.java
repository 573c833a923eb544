/*
 * Reads the screen size from the context's resource display metrics and returns it as a Point,
 * with x holding the width and y the height.
 */
package com.aliyun.identity.platform.camera.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /** The screen's size in pixels. */
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
