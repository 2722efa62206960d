// Part of the replacement server (see ReplacementServer): answers computed from the server's state.
// Messages: categories of kind "1" (notices) and "2" (to-dos), the user's messages in them, the
// gateway token renewal and each message's page. A gateway token listed in the state's
// "expiredGatewayTokens" (or unknown) answers "10004".
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.newToken;
import static com.lanmenix.stub.ReplacementServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class MessageRoutes {
    private static final String COLLECT = "/eusp-terminal-message/message-collect/";

    private MessageRoutes() {
    }

    static void add(ReplacementServer s) throws Exception {
        s.routes.put("/eusp-unify-terminal/app-user/getGatewayToken", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            String token = newToken();
            s.gatewayTokens.put(token, account);
            return ok(token);
        });
        s.routes.put(COLLECT + "messageType", r -> {
            JSONObject account = gatewayUser(s, r);
            if (account == null) return expired();
            JSONArray rows = new JSONArray();
            JSONArray categories = s.state.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                if (!category.getString("kind").equals(r.get("messageType"))) continue;
                List<JSONObject> messages = messages(s, account, category.getString("message_type"), null);
                int unread = 0;
                for (JSONObject m : messages) {
                    if ("2".equals(m.getString("is_read"))) unread++;
                }
                JSONObject latest = messages.isEmpty() ? null : messages.get(0);
                rows.put(new JSONObject().put("message_type", category.getString("message_type"))
                        .put("message_type_name", category.getString("message_type_name"))
                        .put("message_type_img_url", category.getString("message_type_img_url"))
                        .put("first_title", latest == null ? "" : latest.getString("message_title"))
                        .put("firstpush_time", latest == null ? "null" : latest.getString("create_time"))
                        .put("red_count", String.valueOf(unread)));
            }
            return ok(rows);
        });
        s.routes.put(COLLECT + "hadRead", r -> {
            JSONObject account = gatewayUser(s, r);
            if (account == null) return expired();
            String id = r.get("colletId");
            boolean found = false;
            for (JSONObject m : messages(s, account, null, null)) {
                if (id.isEmpty() || id.equals(m.getString("collet_id"))) {
                    m.put("is_read", "1");
                    found = true;
                }
            }
            return found || id.isEmpty() ? ok(null) : fail("1", "消息不存在");
        });
        s.routes.put(COLLECT + "pageFront", r -> {
            JSONObject account = gatewayUser(s, r);
            if (account == null) return expired();
            if (!account.getString("xykh").equals(r.get("campus_card"))) return fail("1", "无权查看该用户的消息");
            int size = r.json.optInt("size", 10);
            int current = r.json.optInt("current", 1);
            if (size < 1 || current < 1) return fail("1", "分页参数错误");
            List<JSONObject> messages = messages(s, account, r.get("app_id"), r.get("message_type"));
            JSONArray records = new JSONArray();
            for (int i = (current - 1) * size; i < Math.min(messages.size(), current * size); i++) {
                JSONObject m = messages.get(i);
                JSONObject record = new JSONObject();
                for (String key : new String[]{"collet_id", "is_read", "handle_status", "message_type", "message_title",
                        "message_info", "dept_name", "create_time", "message_click_target", "need_cas_st", "cas_service"}) {
                    record.put(key, m.optString(key));
                }
                records.put(record);
            }
            return ok(new JSONObject().put("pages", String.valueOf((messages.size() + size - 1) / size))
                    .put("current", String.valueOf(current)).put("total", String.valueOf(messages.size()))
                    .put("records", records));
        });
        // each message's page (its click target), by the target's last path segment
        JSONArray all = s.state.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            String target = all.getJSONObject(i).optString("message_click_target");
            String name = target.substring(target.lastIndexOf('/') + 1);
            s.routes.put(name, r -> page(s, name));
        }
    }

    private static Object page(ReplacementServer s, String name) throws Exception {
        JSONArray all = s.state.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.optString("message_click_target").endsWith("/" + name)) {
                return "<html><head><meta charset=\"utf-8\"><title>" + m.getString("message_title")
                        + "</title></head><body><h3>" + m.getString("message_title") + "</h3><p>"
                        + m.getString("message_info") + "</p><p>" + m.getString("dept_name") + " "
                        + m.getString("create_time") + "</p></body></html>";
            }
        }
        return fail("1", "页面不存在");
    }

    /** The account of a live gateway token, or null when it is missing, unknown or expired. */
    private static JSONObject gatewayUser(ReplacementServer s, ReplacementServer.Request r) {
        return isExpired(s, r) ? null : s.user(r);
    }

    /** Whether the request's gateway token is listed in the state's "expiredGatewayTokens". */
    static boolean isExpired(ReplacementServer s, ReplacementServer.Request r) {
        JSONArray expired = s.state.optJSONArray("expiredGatewayTokens");
        for (int i = 0; expired != null && i < expired.length(); i++) {
            if (expired.optString(i).equals(r.token)) return true;
        }
        return false;
    }

    static JSONObject expired() {
        return fail("10004", "网关令牌已失效");
    }

    /** The account's messages, of one category and kind when given, newest first. */
    private static List<JSONObject> messages(ReplacementServer s, JSONObject account, String appId, String kind)
            throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = s.state.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getString("campus_card").equals(account.getString("xykh"))
                    && (appId == null || appId.equals(m.getString("app_id")))
                    && (kind == null || kind.equals(m.getString("message_type")))) {
                list.add(m);
            }
        }
        list.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
        return list;
    }
}
