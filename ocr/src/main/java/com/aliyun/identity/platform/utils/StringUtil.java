/*
 * Tells whether a text is null or has no characters; whitespace counts as content.
 */
package com.aliyun.identity.platform.utils;

public class StringUtil {

    public static boolean isNullorEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
