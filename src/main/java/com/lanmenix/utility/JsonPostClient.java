/*
 * Subclass that only changes the Content-Type used by postJson to JSON; storing, code parsing and
 * LAST_CODE work as in the base class.
 */
package com.lanmenix.utility;

import android.content.Context;

/**
 * 以 JSON 类型发送加密的 JSON 参数，其余同 ApiRequest2.postJsonCode。
 */
public class JsonPostClient extends ApiRequest2 {

    public JsonPostClient(Context context, String base, String path, boolean withToken) {
        super(context, base, path, withToken);
    }

    public boolean postJson(String body) {
        return postJson(body, "application/json; charset=UTF-8");
    }
}
