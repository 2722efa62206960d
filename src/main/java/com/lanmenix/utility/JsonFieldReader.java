/*
 * Reads one field as a string; isNull covers both an absent key and a JSON null. Values that are
 * not strings come back as their text, so a number 5 gives "5".
 */
package com.lanmenix.utility;

import org.json.JSONObject;

/**
 * 读取 JSON 对象的字段，json 无法解析或没有该字段（或为 null）时返回 ""。
 */
public final class JsonFieldReader {

    private JsonFieldReader() {
    }

    public static String getJsonField(String json, String key) {
        try {
            JSONObject object = new JSONObject(json);
            return object.isNull(key) ? "" : object.optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
