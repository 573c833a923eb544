/*
 * Converts dp to pixels with rounding: 15 dp at density 1.5 gives 23.
 */
package com.aliyun.identity.platform.utils;

import android.content.Context;

public class MobileUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
