// Part of the replacement server (see ReplacementServer): the service catalogue, the users' home
// and recent services, search, banners, update notices and news, computed from the server's state.
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.ok;
import static com.lanmenix.stub.ReplacementServer.xml;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceRoutes {
    private static final String MANAGEMENT = "/eusp-terminal-management/";

    private ServiceRoutes() {
    }

    static void add(ReplacementServer s) {
        s.routes.put(MANAGEMENT + "api/v2/getServiceInfoDetailByTerminalRole", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONArray types = new JSONArray(s.state.getJSONArray("serviceTypes").toString());
            for (int i = 0; i < types.length(); i++) {
                JSONArray infos = types.getJSONObject(i).getJSONArray("service_infos");
                for (int j = infos.length() - 1; j >= 0; j--) {
                    if (!forRole(infos.getJSONObject(j), account)) infos.remove(j);
                }
            }
            return ok(types);
        });
        s.routes.put(MANAGEMENT + "syyysz/v2/getGrszsyyy", r -> ok(services(s, homeIds(s, s.user(r)))));
        s.routes.put(MANAGEMENT + "syyysz/v2/addgrsyyy", r -> {
            JSONObject account = s.loginTokens.get(r.get("login_token"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONArray ids = r.json.getJSONArray("ids");
            if (ids.length() > 11) return fail("1", "首页最多添加11个服务");
            for (int i = 0; i < ids.length(); i++) {
                if (find(s, ids.getString(i)) == null) return fail("1", "服务不存在：" + ids.getString(i));
            }
            s.state.getJSONObject("homeLists").put(account.getString("xykh"), ids);
            return ok(null);
        });
        s.routes.put(MANAGEMENT + "fwjl/v2/grjqfwfwjl", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            return ok(services(s, s.state.getJSONObject("recent").optJSONArray(account.getString("xykh"))));
        });
        s.routes.put(MANAGEMENT + "api/v2/addServiceRecord", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONArray old = s.state.getJSONObject("recent").optJSONArray(account.getString("xykh"));
            JSONArray recent = new JSONArray().put(r.get("serviceId"));
            for (int i = 0; old != null && i < old.length() && recent.length() < 8; i++) {
                if (!old.getString(i).equals(r.get("serviceId"))) recent.put(old.getString(i));
            }
            s.state.getJSONObject("recent").put(account.getString("xykh"), recent);
            return ok(null);
        });
        s.routes.put(MANAGEMENT + "api/v2/selectFroAppSearch", r -> {
            JSONObject account = s.loginTokens.get(r.get("login_token"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONArray hits = new JSONArray();
            forEachService(s, service -> {
                if (!r.get("key_word").isEmpty() && service.getString("service_name").contains(r.get("key_word"))
                        && forRole(service, account)) {
                    hits.put(service);
                }
            });
            return ok(hits);
        });
        s.routes.put("/eusp-terminal-common-management/api/addEventRecord", r -> {
            s.state.getJSONArray("events").put(r.json);
            return ok(null);
        });
        s.routes.put("/eusp-terminal-resource/resources-config/getByResourcesId", r -> {
            JSONArray banners = s.state.getJSONObject("resources").optJSONArray(r.get("resourcesId"));
            return banners == null ? fail("1", "资源不存在") : ok(banners);
        });
        s.routes.put("/eusp-terminal-common-management/zdgxtx/getNewZdgxtx", r -> {
            JSONArray notices = s.state.getJSONArray("notices");
            return ok(notices.length() == 0 ? new JSONObject() : notices.getJSONObject(notices.length() - 1));
        });
        s.routes.put("/eusp-terminal-message/news/get", r -> {
            JSONArray news = s.state.getJSONObject("news").optJSONArray(r.get("key"));
            return ok(news == null ? new JSONArray() : news);
        });
        s.routes.put("xml:PathJump", r -> s.account("etong_acc_no", r.get("AccNum")) == null
                ? xml("1", "账户不存在", "") : xml("0", "成功", "<Url>" + s.state.getString("pathJump") + "</Url>"));
    }

    interface ServiceVisitor {
        void visit(JSONObject service) throws Exception;
    }

    static void forEachService(ReplacementServer s, ServiceVisitor visitor) throws Exception {
        JSONArray types = s.state.getJSONArray("serviceTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONArray infos = types.getJSONObject(i).getJSONArray("service_infos");
            for (int j = 0; j < infos.length(); j++) {
                visitor.visit(infos.getJSONObject(j));
            }
        }
    }

    /** Whether the row is for the account: a row with a "rylbm" is for that person category only. */
    static boolean forRole(JSONObject row, JSONObject account) throws Exception {
        String role = row.optString("rylbm");
        return role.isEmpty() || account != null && role.equals(account.getString("rylbm"));
    }

    static JSONObject find(ReplacementServer s, String id) throws Exception {
        JSONObject[] found = new JSONObject[1];
        forEachService(s, service -> {
            if (service.getString("service_info_id").equals(id)) found[0] = service;
        });
        return found[0];
    }

    /** The user's home list, or the default one when anonymous or never edited. */
    private static JSONArray homeIds(ReplacementServer s, JSONObject account) throws Exception {
        JSONArray own = account == null ? null : s.state.getJSONObject("homeLists").optJSONArray(account.getString("xykh"));
        return own != null ? own : s.state.getJSONArray("defaultHome");
    }

    private static JSONArray services(ReplacementServer s, JSONArray ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject service = find(s, ids.getString(i));
            if (service != null) list.put(service);
        }
        return list;
    }
}
