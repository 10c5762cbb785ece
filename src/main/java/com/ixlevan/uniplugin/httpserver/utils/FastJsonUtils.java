package com.ixlevan.uniplugin.httpserver.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class FastJsonUtils {
    /** A JSON object text as a Map. */
    public static Map<String, Object> jsonToMap(String json) {
        // A fastjson JSONObject is itself a Map<String, Object>, so it is returned as it is.
        return JSON.parseObject(json);
    }
}
