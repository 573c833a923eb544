/*
 * Stand-in for the JSON library's JSON class: only the calls the SDK makes, handed on to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;

public class JSON {
    static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}
