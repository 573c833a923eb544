/*
 * Stand-in for the JSON library's JSONObject: a map whose toString is its JSON text, by Gson.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

/**
 * Keys keep insertion order here. The library's JSONObject, backed by default by a HashMap, does
 * not.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    @Override
    public String toString() {
        return JSON.GSON.toJson(this);
    }
}
