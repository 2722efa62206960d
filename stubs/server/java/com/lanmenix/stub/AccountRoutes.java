// Part of the replacement server (see ReplacementServer): answers computed from the server's state.
// The mine tab, personal info, versions and account security (grxxpz): bound phone and mail,
// security questions, password change and the login records. Captchas go to the state's "outbox".
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.newToken;
import static com.lanmenix.stub.ReplacementServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

final class AccountRoutes {
    private static final String APP_USER = "/eusp-unify-terminal/app-user/";
    private static final String GRXXPZ = "/eusp-terminal-user-center/grxxpz/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    interface UserRoute {
        Object answer(JSONObject account, JSONObject profile, ReplacementServer.Request r) throws Exception;
    }

    static void add(ReplacementServer s) {
        s.routes.put(APP_USER + "userImg", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONObject avatars = s.state.getJSONObject("avatars");
            return ok(new JSONObject().put("zp", avatars.optString(account.getString("xykh"), account.optString("zp"))));
        });
        s.routes.put("/eusp-terminal-management/wdfwsz/v2/serviceByXykh", r -> {
            // no token: the rows for everyone; a user's token: also the rows for that user's role
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null && !r.get("loginToken").isEmpty()) return fail("100041", "登录已失效，请重新登录");
            JSONArray all = s.state.getJSONArray("mineServices");
            JSONArray list = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (ServiceRoutes.forRole(all.getJSONObject(i), account)) list.put(all.getJSONObject(i));
            }
            return ok(list);
        });
        s.routes.put(APP_USER + "getTgt", r -> s.loginTokens.get(r.get("loginToken")) == null
                ? fail("100041", "登录已失效，请重新登录") : ok(new JSONObject().put("tgt", "TGT-" + newToken())));
        s.routes.put(APP_USER + "logout", r -> {
            if (s.loginTokens.remove(r.get("loginToken")) == null) return fail("100041", "登录已失效，请重新登录");
            if (r.token != null) s.gatewayTokens.remove(r.token);
            return ok(null);
        });
        s.routes.put("/eusp-terminal-common-management/ent-tterminal-version/getLastTerminalVersion", r -> {
            int count;
            try {
                count = Integer.parseInt(r.get("count"));
            } catch (NumberFormatException e) {
                return fail("1", "参数错误");
            }
            JSONArray versions = s.state.getJSONArray("versions");
            JSONArray last = new JSONArray();
            for (int i = versions.length() - 1; i >= 0 && last.length() < count; i--) {
                JSONObject v = versions.getJSONObject(i);
                last.put(new JSONObject().put("versionCode", v.getString("versionCode")).put("versionInfo", v.getString("versionInfo")));
            }
            return ok(last);
        });
        user(s, "/eusp-terminal-user-center/grdljl/latelyLogRecord", (account, profile, r) -> {
            JSONArray records = s.state.getJSONArray("loginRecords");
            JSONArray last = new JSONArray();
            int size = Integer.parseInt(r.get("size"));
            for (int i = records.length() - 1; i >= 0 && last.length() < size; i--) {
                JSONObject record = records.getJSONObject(i);
                if (record.getString("xykh").equals(account.getString("xykh"))) last.put(record);
            }
            return ok(new JSONObject().put("data", last));
        });
        user(s, GRXXPZ + "getGrxxpz", (account, profile, r) -> {
            JSONArray answers = profile.getJSONArray("mbda");
            return ok(new JSONObject().put("sjh", profile.getString("sjh")).put("xwyx", profile.getString("xwyx"))
                    .put("mbwt", answers.length() == 0 ? "" : question(s, answers.getJSONObject(0).getString("mbxbh"))));
        });
        user(s, GRXXPZ + "checkNowPwd", (account, profile, r) ->
                account.getString("password").equals(r.get("nowPsd")) ? ok(null) : fail("1", "密码错误"));
        user(s, GRXXPZ + "sendPhoneCaptcha", (account, profile, r) ->
                r.get("phone").matches("1\\d{10}") ? send(s, account, r.get("phone")) : fail("1", "手机号格式不正确"));
        user(s, GRXXPZ + "sendMailCaptcha", (account, profile, r) ->
                r.get("mail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? send(s, account, r.get("mail")) : fail("1", "邮箱格式不正确"));
        user(s, GRXXPZ + "bindPhone", (account, profile, r) -> bind(s, account, profile, r, "sjh", r.get("phone"), r.get("phoneCaptcha")));
        user(s, GRXXPZ + "bindMail", (account, profile, r) -> bind(s, account, profile, r, "xwyx", r.get("mail"), r.get("mailCaptcha")));
        user(s, GRXXPZ + "setPassWord", (account, profile, r) -> {
            if (!account.getString("password").equals(r.get("nowPsd"))) return fail("1", "原密码错误");
            if (r.get("psd").length() < 6) return fail("1", "新密码至少6位");
            if (!r.get("psd").equals(r.get("confirmPsd"))) return fail("1", "两次输入的新密码不一致");
            account.put("password", r.get("psd"));
            return ok(null);
        });
        s.routes.put(GRXXPZ + "questionList", r -> ok(s.state.getJSONArray("securityQuestions")));
        user(s, GRXXPZ + "setSecurityAnswer", (account, profile, r) -> {
            JSONArray answers = r.json.getJSONArray("mbda");
            if (answers.length() != 3) return fail("1", "请设置3个密保问题");
            Set<String> picked = new HashSet<>();
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (question(s, answer.optString("mbxbh")).isEmpty() || !picked.add(answer.getString("mbxbh"))) {
                    return fail("1", "密保问题不能重复");
                }
                if (answer.optString("mbda").length() < 2) return fail("1", "密保答案至少2个字");
            }
            if (profile.getJSONArray("mbda").length() > 0 && !account.getString("password").equals(r.get("now_pwd"))) {
                return fail("1", "当前密码错误");
            }
            profile.put("mbda", answers);
            return ok(null);
        });
    }

    /** A route for the gateway token's user: none or an unknown token gives "10004". */
    private static void user(ReplacementServer s, String path, UserRoute route) {
        s.routes.put(path, r -> {
            JSONObject account = s.user(r);
            if (account == null) return fail("10004", "网关令牌已失效");
            JSONArray profiles = s.state.getJSONArray("securityProfiles");
            JSONObject profile = null;
            for (int i = 0; i < profiles.length() && profile == null; i++) {
                if (profiles.getJSONObject(i).getString("xykh").equals(account.getString("xykh"))) profile = profiles.getJSONObject(i);
            }
            return route.answer(account, profile, r);
        });
    }

    private static String question(ReplacementServer s, String bh) throws Exception {
        JSONArray questions = s.state.getJSONArray("securityQuestions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("bh").equals(bh)) return questions.getJSONObject(i).getString("mbwt");
        }
        return "";
    }

    /** Puts a fresh code for the address into the outbox (and the server's log). */
    private static Object send(ReplacementServer s, JSONObject account, String to) throws Exception {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.state.getJSONArray("outbox").put(new JSONObject().put("xykh", account.getString("xykh")).put("to", to).put("code", code));
        System.out.println("replacement server: captcha " + code + " sent to " + to);
        return ok(null);
    }

    /** Binds the address when the code is the last one sent to it; a bound one needs the password too. */
    private static Object bind(ReplacementServer s, JSONObject account, JSONObject profile, ReplacementServer.Request r,
                               String field, String to, String code) throws Exception {
        JSONArray outbox = s.state.getJSONArray("outbox");
        int last = -1;
        for (int i = 0; i < outbox.length(); i++) {
            JSONObject sent = outbox.getJSONObject(i);
            if (sent.getString("xykh").equals(account.getString("xykh")) && sent.getString("to").equals(to)) last = i;
        }
        if (last < 0 || outbox.getJSONObject(last).optBoolean("used") || !outbox.getJSONObject(last).getString("code").equals(code)) {
            return fail("1", "验证码错误");
        }
        if (!profile.getString(field).isEmpty() && !account.getString("password").equals(r.get("nowPsd"))) {
            return fail("1", "当前密码错误");
        }
        outbox.getJSONObject(last).put("used", true);
        profile.put(field, to);
        return ok(null);
    }
}
