/*
 * Serializes any object to JSON through a single Gson instance shared by all calls.
 */
package com.dalrerix.fastlib.utils;

import com.google.gson.Gson;

/**
 * JSON 工具（Gson）
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
