/*
 * Builds request parameter strings for backend calls in one of two forms. The first is URL-encoded
 * key=value pairs joined by '&' (buildQuery). The second is a JSON object (buildJsonParams).
 * Either way, a fixed key array is paired with the values by position. Most public builders pass
 * the result through AesUtil.encrypt, with ActivityHelper.buildPrefix() as the second argument.
 * buildSessionQuery, buildKeyPageQuery, buildServiceParams, buildLogoutQuery, buildRefreshQuery
 * and buildAuthQuery return the plain query instead. The class keeps no state, so each call stands
 * alone.
 */
package com.lanmenix.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类完成对与后台通信的相关字段的构建和加密
 */
public class ApiRequest {

    /**
     *
     * @param phone 当前登陆的电话号
     * @return 加密后的参数
     */
    public static String buildPhoneParams(String phone) {
        // Yields "phone=<URL-encoded phone>" before encryption; a null phone cannot be
        // URL-encoded, so it must be non-null.
        return buildQuery(true, new String[]{"phone"}, phone);
    }

    /**
     * 请求终端的参数集
     * @param terminalId 终端号
     * @return 加密后的参数
     */
    public static String buildTerminalIdParams(int terminalId) {
        // Goes through the JSON path, so terminalId stays a number: for 5 the plaintext is
        // {"terminalId":5}.
        return buildJsonParams(true, new String[]{"terminalId"},
                new ArrayList<Object>(){{add(terminalId);}});
    }

    public static String buildCountParams(String terminalId, String count) {
        // Two keys, two values, in the same order; for "7" and "10" the plaintext is
        // "terminalId=7&count=10".
        return buildQuery(true, new String[]{"terminalId", "count"},
                terminalId, count);
    }

    public static String buildLoginParams(int appOs, String name, String pwd) {
        // appOs is added as an int and so is written unquoted in the JSON, while name and pwd are
        // strings.
        return buildJsonParams(true, new String[]{"app_os", "name", "pwd"},
                new ArrayList<Object>(){{add(appOs); add(name); add(pwd);}});
    }

    public static String buildTokenParams(String loginToken) {
        return buildQuery(true, new String[]{"loginToken"},
                loginToken);
    }

    /**
     *
     * @param nowPwd 原密码
     * @param pwd 新密码
     * @param pwd2 确认密码
     * @return 加密后的参数
     */
    public static String buildChangePwdParams(String nowPwd,
                                              String pwd,
                                              String pwd2) {
        // The key names differ from the parameter names; the three values are matched to nowPsd,
        // psd and confirmPsd by position only.
        return buildQuery(true,
                new String[]{"nowPsd", "psd", "confirmPsd"},
                nowPwd, pwd, pwd2);
    }

    public static String buildCollectParams(String collectId) {
        return buildQuery(true,
                new String[]{"colletId"}, collectId);
    }

    public static String buildResetPwdParams(String pwd, String pwd2, String resetToken) {
        // Each value is added in the same order as its key, since buildJsonParams pairs them by
        // index.
        return buildJsonParams(true,
                new String[]{"pwd", "pwd2", "reset_pwd_token"},
                new ArrayList<Object>(){{add(pwd); add(pwd2); add(resetToken);}});
    }

    public static String buildSearchParams(String keyWord, String terminalId, String loginToken) {
        // terminalId is a String here, so it is written quoted in the JSON, unlike
        // buildTerminalIdParams.
        return buildJsonParams(true,
                new String[]{"key_word", "terminal_id", "login_token"},
                new ArrayList<Object>(){{add(keyWord); add(terminalId); add(loginToken);}});
    }

    /**
     * Sends a list of records under one key. The plaintext is
     * {"<name>":[{...},{...}],"now_pwd":"<nowPwd>"}. The result is always encrypted and bypasses
     * the flag of the shared helpers.
     */
    public static String buildJsonArrayParams (String name, ArrayList<HashMap<String, String>> mapList,
                                               String nowPwd) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each map becomes one JSON object with its entries as string members; an empty
            // mapList gives an empty array.
            for (HashMap<String, String> map: mapList)
                jsonArray.put(new JSONObject(map));
            jsonObject.put(name, jsonArray);
            jsonObject.put("now_pwd", nowPwd);
        }  catch (JSONException e) {
            // On a JSONException the members added so far are kept and the partial object is still
            // encrypted and returned.
            e.printStackTrace();
        }
        return AesUtil.encrypt(jsonObject.toString(), ActivityHelper.buildPrefix());
    }

    public static String buildRegisterParams(String campusId, String registrationId, int terminal) {
        // Produces the same keys in the same order as buildRegistrationInfoParams.
        return buildJsonParams(true, new String[]{"compus_no", "registration_id", "terminal"},
                new ArrayList<Object>(){{add(campusId); add(registrationId); add(terminal);}});
    }

    public static String encryptParams(String params) {
        // Encrypts an already built string with the same key argument as the builders, for
        // payloads this class does not assemble.
        return AesUtil.encrypt(params, ActivityHelper.buildPrefix());
    }

    public static String buildHeaderParams(String appVersionCode,
                                           String campusNo,
                                           String ipAddress,
                                           String serviceId,
                                           String terminalId,
                                           String terminalModel,
                                           String terminalSystem,
                                           String udid,
                                           String loginToken) {
        // Nine keys matched to the nine arguments by position; all are URL-encoded, so every
        // argument must be non-null.
        return buildQuery(true, new String[]{
                        "appVersionCode", "campusNo",
                        "ipAddress", "serviceId",
                        "terminalId", "terminalModel",
                        "terminalSystem", "udid",
                        "loginToken"
                }, appVersionCode, campusNo, ipAddress,
                serviceId, terminalId, terminalModel,
                terminalSystem, udid, loginToken
        );

    }

    public static String buildEventParams(String appVersionCode,
                                          String campusNo,
                                          String emailNo,
                                          String eventCode,
                                          String eventName,
                                          String ipAddress,
                                          String phoneNo,
                                          String terminalId,
                                          String terminalModel,
                                          String terminalSystem,
                                          String udid,
                                          String userName,
                                          String userType,
                                          String userTypeStr) {
        // Fourteen keys; the list below must keep exactly this order, since a swapped add would
        // send a value under the wrong key.
        return buildJsonParams(true, new String[]{
                "appVersionCode",
                "campusNo",
                "emailNo",
                "eventCode",
                "eventName",
                "ipAddress",
                "phoneNo",
                "terminalId",
                "terminalModel",
                "terminalSystem",
                "udid",
                "userName",
                "userType",
                "userTypeStr"
        }, new ArrayList<Object>(){{
            // The positions of these adds must line up one-to-one with the key array above.
            add(appVersionCode);
            add(campusNo);
            add(emailNo);
            add(eventCode);
            add(eventName);
            add(ipAddress);
            add(phoneNo);
            add(terminalId);
            add(terminalModel);
            add(terminalSystem);
            add(udid);
            add(userName);
            add(userType);
            add(userTypeStr);
        }});
    }

    public static String buildUserParams(String campusNo, String emailNo, String phoneNo,
                                         String userName, String userType) {
        return buildJsonParams(true, new String[]{"campusNo", "emailNo", "phoneNo", "userName",
                        "userType"},
                new ArrayList<Object>() {{add(campusNo); add(emailNo); add(phoneNo); add(userName); add(userType);}});
    }

    public static String buildRegistrationInfoParams(
            String campusNo,
            String regId,
            int terminal
    ) {
        return buildJsonParams(true,
                new String[]{
                        "compus_no",
                        "registration_id",
                        "terminal"
                }, new ArrayList<Object>(){{
            add(campusNo);
            add(regId);
            add(terminal);
        }});
    }

    public static String buildMailResetParams(String mail, String mailCaptcha, String nowPwd) {
        return buildQuery(true,
                new String[]{"mail", "mailCaptcha", "nowPsd"},
                mail, mailCaptcha, nowPwd);
    }

    public static String buildPhoneResetParams(String phone, String phoneCaptcha, String nowPwd) {
        return buildQuery(true,
                new String[]{"phone", "phoneCaptcha", "nowPsd"},
                phone, phoneCaptcha, nowPwd);
    }

    public static String buildPasswordParams(String nowPwd) {
        return buildQuery(true,
                new String[]{"nowPsd"},
                nowPwd);
    }

    /**
     * keys decides how many pairs are written. values must hold at least as many entries, and any
     * extra values are ignored. keys must be non-empty, because the leading '&' is removed by
     * deleting index 0.
     */
    private static String buildQuery(boolean encryptable, String[] keys, String... values) {
        String[] valuesCopy = new String[values.length];
        // The loop reads only this copy, by index.
        System.arraycopy(values, 0, valuesCopy, 0, values.length);
        // key1=value1&key2=value2
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            try {
                // Only values are URL-encoded, not keys. For keys {"terminalId","count"} and
                // values {"7","a b"} the builder holds "&terminalId=7&count=a+b".
                stringBuilder.append(
                        "&" +
                                keys[i] + "=" +
                                URLEncoder.encode(valuesCopy[i], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If the encoding fails, that pair is left out and the remaining pairs are still
                // joined.
                e.printStackTrace();
            }
        }
        // Removes the '&' written before the first pair, turning "&terminalId=7&count=a+b" into
        // "terminalId=7&count=a+b".
        stringBuilder.deleteCharAt(0);

        String result = stringBuilder.toString();
        // With encryptable false, the plain query is returned, as the session, logout, refresh,
        // auth, key/page and service builders use.
        return encryptable ? AesUtil.encrypt(result, ActivityHelper.buildPrefix()) : result;
    }

    /**
     * values is read by index i for each key, so it must be at least as long as keys. Numbers,
     * booleans and JSONArrays keep their JSON type.
     */
    private static String buildJsonParams(boolean encryptable, String[] keys,
                                          List<Object> values) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                // org.json removes a key whose put value is null, so null arguments are absent
                // from the output rather than written as null.
                jsonObject.put(keys[i], values.get(i));
            }
        }  catch (JSONException e) {
            // A failing put stops the loop; keys already put are still serialized and returned.
            e.printStackTrace();
        }
        String result = jsonObject.toString();
        return encryptable ? AesUtil.encrypt(result, ActivityHelper.buildPrefix()) : result;
    }

    public static String buildSessionQuery(String loginToken) {
        // Not encrypted; the caller gets "loginToken=<encoded token>" as is.
        return buildQuery(false, new String[]{"loginToken"}, loginToken);
    }

    public static String buildSizeParams(String size) {
        return buildQuery(true, new String[]{"size"}, size);
    }

    public static String buildMailParams(String mail) {
        return buildQuery(true, new String[]{"mail"}, mail);
    }

    public static String buildMessageTypeParams(String messageType) {
        return buildQuery(true, new String[]{"messageType"}, messageType);
    }

    public static String buildPageParams(String campusCard, String appId,
                                         int current, int size, int messageType) {
        // orders is a nested JSON array, not a string, so the output contains
        // "orders":[{"asc":false,"column":"create_time"}].
        return buildJsonParams(true, new String[]{"orders","campus_card", "app_id",
                "current", "size", "message_type"},
                new ArrayList<Object>(){{add(buildOrderArray()); add(campusCard);
                    add(appId); add(current); add(size); add(messageType);
                }});
    }

    /**
     * Builds a one-element sort list: descending on create_time.
     */
    private static JSONArray buildOrderArray() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("asc", false);
            jsonObject.put("column","create_time");
        } catch (JSONException e) {
            // Only put can throw here; the array still receives the object with whatever was set.
            e.printStackTrace();
        }

        jsonArray.put(jsonObject);
        return jsonArray;
    }

    public static String buildTerminalTokenParams(String terminalId, String loginToken) {
        // Has the same keys, order and encryption as buildTerminalSessionParams and
        // buildTerminalAuthParams.
        return buildQuery(true, new String[]{"terminalId", "loginToken"}, terminalId, loginToken);
    }

    public static String buildKeyPageQuery(String key, String page) {
        return buildQuery(false, new String[]{"key", "page"}, key, page);
    }

    public static String buildTerminalOnlyParams(String terminalId) {
        return buildQuery(true, new String[] {"terminalId"}, terminalId);
    }

    public static String buildResourceParams(String resourceId) {
        // The key is "resourcesId", spelled as written here, regardless of the parameter name.
        return buildQuery(true, new String[] {"resourcesId"}, resourceId);
    }

    public static String buildTerminalSessionParams(String terminalId, String loginToken) {
        return buildQuery(true, new String[] {"terminalId", "loginToken"}, terminalId, loginToken);
    }

    public static String buildTerminalQueryParams(String identifier) {
        // Sends identifier under the key terminalId.
        return buildQuery(true, new String[]{"terminalId"}, identifier);
    }

    public static String buildTerminalAuthParams(String identifier, String loginToken) {
        return buildQuery(true, new String[] {"terminalId","loginToken"}, identifier, loginToken);
    }

    public static String buildServiceParams(String loginToken, String serviceId, String service) {
        // Unencrypted three-pair query; all three values must be non-null for URL-encoding.
        return buildQuery(false, new String[] {"loginToken", "serviceId", "service"},
                loginToken, serviceId, service);
    }

    public static String buildLogoutQuery(String loginToken) {
        return buildQuery(false, new String[]{"loginToken"}, loginToken);
    }

    public static String buildRefreshQuery(String loginToken) {
        return buildQuery(false, new String[]{"loginToken"}, loginToken);
    }

    public static String buildAuthQuery(String loginToken) {
        return buildQuery(false, new String[]{"loginToken"}, loginToken);
    }
}
