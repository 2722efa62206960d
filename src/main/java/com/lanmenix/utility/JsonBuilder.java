/*
 * Builds JSON strings for JavaScript callbacks. The flat objects go through object, which takes
 * alternating key and value arguments and writes null values as empty strings. Image lists add a
 * Base64 copy of each picked file through ImageHelper.toBase64, and accountJson reads the last NFC
 * card result.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.net.Uri;

import com.lzy.imagepicker.bean.ImageItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import app.nfc.NfcCardReader;

/**
 * 组装交给网页（JS 回调）的 JSON 文本。
 */
public final class JsonBuilder {

    private JsonBuilder() {
    }

    public static String deviceJson(String width, String height, String brand, String model, String osVersion,
                                    String networkType, String operator) {
        return object("screenWidth", width, "screenHeight", height, "brand", brand, "model", model,
                "osVersion", osVersion, "networkType", networkType, "operator", operator);
    }

    public static String qrJson(String result) {
        return object("result", result);
    }

    public static String locationJson(String longitude, String latitude, String name) {
        return object("longitude", longitude, "latitude", latitude, "name", name);
    }

    /**
     * [{"path":..,"base64":..}]，items 为图片选择器返回的 ImageItem
     */
    public static String imageItemsJson(Context context, ArrayList items) {
        JSONArray array = new JSONArray();
        for (Object o : items) {
            // Every element must be an ImageItem; any other type throws ClassCastException, which
            // the JSONException catch does not stop.
            ImageItem item = (ImageItem) o;
            try {
                JSONObject json = new JSONObject();
                json.put("path", item.path);
                json.put("base64", ImageHelper.toBase64(context, Uri.fromFile(new File(item.path))));
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * 最近一次 NFC 读卡结果 {"cardId":..,"cardType":..}
     */
    public static String accountJson() {
        return object("cardId", NfcCardReader.getCardId(), "cardType", NfcCardReader.getCardType());
    }

    private static String object(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read two at a time, so an odd count makes pairs[i + 1] throw
            // ArrayIndexOutOfBoundsException. Example: object("a", null) yields {"a":""}.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSON error, the pairs already added are kept.
            e.printStackTrace();
        }
        return json.toString();
    }
}
