// Part of the replacement server (see ReplacementServer): the answers of the JSON gateway and
// the XML tcxt_web_app service, computed from the server's state.
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.newToken;
import static com.lanmenix.stub.ReplacementServer.ok;
import static com.lanmenix.stub.ReplacementServer.xml;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class GatewayRoutes {
    private static final String APP_USER = "/eusp-unify-terminal/app-user/";
    private static final String BINDING = "/eusp-terminal-message/message-terminal-campusno/";

    private GatewayRoutes() {
    }

    static void add(ReplacementServer s) {
        s.routes.put("/eusp-unify-terminal/static-resourcre/indexStatic", r -> ok(s.state.getJSONObject("indexStatic")));
        s.routes.put(APP_USER + "login", r -> login(s, r));
        s.routes.put(APP_USER + "userInfo", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            return account == null ? fail("100041", "登录已失效，请重新登录") : ok(userInfo(account));
        });
        s.routes.put(APP_USER + "getSt", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            return ok("ST-" + newToken());
        });
        s.routes.put(BINDING + "bindTerminalCampusNo", r -> {
            if (s.account("xykh", r.get("compus_no")) == null) return fail("1", "校园卡号不存在");
            unbind(s, r.get("compus_no"), r.get("registration_id"));
            s.state.getJSONArray("bindings").put(new JSONObject().put("compus_no", r.get("compus_no"))
                    .put("registration_id", r.get("registration_id")).put("terminal", r.json.optInt("terminal")));
            return ok(null);
        });
        s.routes.put(BINDING + "unbindTerminalCampusNo", r ->
                unbind(s, r.get("compus_no"), r.get("registration_id")) ? ok(null) : fail("1", "未绑定该终端"));
        s.routes.put("/eusp-terminal-common-management/api/addUserInfo", r -> {
            if (s.account("xykh", r.get("campusNo")) == null) return fail("1", "用户不存在");
            s.state.getJSONArray("userInfos").put(r.json);
            return ok(null);
        });
        s.routes.put(APP_USER + "resetPwd", r -> {
            JSONObject account = s.resetTokens.get(r.get("reset_pwd_token"));
            if (account == null) return fail("1", "重置凭证无效，请重新登录");
            if (r.get("pwd").isEmpty() || !r.get("pwd").equals(r.get("pwd2"))) return fail("1", "两次输入的密码不一致");
            account.put("password", r.get("pwd")).put("must_reset", false);
            s.resetTokens.remove(r.get("reset_pwd_token"));
            return ok(null);
        });
        s.routes.put("/eusp-terminal-message/message-collect/messageStatus", r -> {
            JSONObject account = s.user(r);
            boolean tokenSent = r.token != null && !r.token.isEmpty();
            if (MessageRoutes.isExpired(s, r) || tokenSent && account == null) return MessageRoutes.expired();
            int unread = 0, unhandled = 0;
            JSONArray messages = s.state.getJSONArray("messages");
            for (int i = 0; account != null && i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (!m.getString("campus_card").equals(account.getString("xykh"))) continue;
                if ("1".equals(m.getString("message_type")) && "2".equals(m.getString("is_read"))) unread++;
                if ("2".equals(m.getString("message_type")) && "1".equals(m.getString("handle_status"))) unhandled++;
            }
            return ok(new JSONObject().put("no_read_msg_count", String.valueOf(unread))
                    .put("no_handle_msg_count", String.valueOf(unhandled)));
        });
        s.routes.put("/eusp-terminal-common-management/api/getTerminalVersion", r -> {
            JSONArray versions = s.state.getJSONArray("versions");
            JSONObject latest = versions.getJSONObject(versions.length() - 1);
            return ok(new JSONObject().put("versionCode", latest.getString("versionCode"))
                    .put("versionInfo", latest.getString("versionInfo")).put("isForce", latest.getString("isForce"))
                    .put("apkSize", String.valueOf(latest.getInt("apkBytes")))
                    .put("apkUrl", java.net.URLEncoder.encode("https://gateway.school.example/apk/" + latest.getString("apkName"), "UTF-8")));
        });
        s.routes.put("apk", r -> {
            JSONArray versions = s.state.getJSONArray("versions");
            byte[] apk = new byte[versions.getJSONObject(versions.length() - 1).getInt("apkBytes")];
            // The APK body is only a repeating byte count (0, 1, … 255, 0, …) sized to the newest
            // version's "apkBytes", served with the Android package content type. A real APK is a
            // ZIP archive and starts with a ZIP header, so this matches the real file only in
            // length and cannot be parsed or installed.
            for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
            return apk;
        });
        s.routes.put("/eusp-terminal-management/api/getRecommendService", r -> {
            JSONArray recommended = new JSONArray();
            ServiceRoutes.forEachService(s, service -> {
                if (service.optBoolean("recommended")) {
                    recommended.put(new JSONObject().put("service_name", service.getString("service_name")));
                }
            });
            return ok(recommended);
        });
        s.routes.put("xml:IsDealPerson", r -> {
            JSONObject account = s.account("etong_acc_no", r.get("AccNum"));
            if (account == null) return xml("1", "账户不存在", "");
            return account.optBoolean("handler") ? xml("0", "是处理人", "") : xml("2", "不是处理人", "");
        });
    }

    private static Object login(ReplacementServer s, ReplacementServer.Request r) throws Exception {
        JSONObject account = s.account("name", r.get("name"));
        if (account == null || !account.getString("password").equals(r.get("pwd"))) {
            return fail("1", "用户名或密码错误");
        }
        if (account.optBoolean("must_reset")) {
            String resetToken = newToken();
            s.resetTokens.put(resetToken, account);
            return fail("2", "首次登录请重置密码").put("data", new JSONObject().put("reset_pwd_token", resetToken));
        }
        String loginToken = newToken();
        String gatewayToken = newToken();
        s.loginTokens.put(loginToken, account);
        s.gatewayTokens.put(gatewayToken, account);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        s.state.getJSONArray("loginRecords").put(new JSONObject().put("xykh", account.getString("xykh"))
                .put("login_type", "账号密码登录").put("login_time", now).put("login_device", "Android")
                .put("login_ip", "127.0.0.1"));
        return ok(new JSONObject().put("login_token", loginToken).put("gateway_token", gatewayToken)
                .put("need_conf_security", account.optString("need_conf_security", "0")));
    }

    private static JSONObject userInfo(JSONObject account) throws Exception {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"xykh", "xm", "dwmc", "dzxx", "yddh", "csrq", "gxqm", "wxh", "rylb",
                "rylbm", "etong_acc_no"}) {
            info.put(key, account.optString(key));
        }
        return info;
    }

    private static boolean unbind(ReplacementServer s, String campusNo, String registrationId) throws Exception {
        JSONArray bindings = s.state.getJSONArray("bindings");
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject binding = bindings.getJSONObject(i);
            if (binding.getString("compus_no").equals(campusNo)
                    && binding.getString("registration_id").equals(registrationId)) {
                bindings.remove(i);
                return true;
            }
        }
        return false;
    }
}
