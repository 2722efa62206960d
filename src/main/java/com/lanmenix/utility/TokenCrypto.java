/*
 * Builds the scan-login request body as a JSON object holding both tokens, then encrypts its text
 * with AesUtil, passing ActivityHelper.buildPrefix() as the second argument.
 */
package com.lanmenix.utility;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenCrypto {
    private TokenCrypto() {
    }

    //扫码登录请求体：{"login_token","qrcode_token"} 加密
    public static String buildRequestBody(String loginToken, String qrcodeToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("login_token", loginToken);
            json.put("qrcode_token", qrcodeToken);
        } catch (JSONException e) {
            // A JSONException is only printed; the fields already put are still encrypted and
            // returned.
            e.printStackTrace();
        }
        return AesUtil.encrypt(json.toString(), ActivityHelper.buildPrefix());
    }
}
