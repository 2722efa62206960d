// Part of the replacement server (see ReplacementServer): the answers the campus-card tab and the
// H5 pages' bridge ask for, computed from the server's state (GetAccInfoByPercode: PayRoutes).
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.ok;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class H5Routes {
    private H5Routes() {
    }

    static void add(ReplacementServer s) {
        // 网页校验用的人员类别密文：MD5(校园卡号|人员类别码)
        s.routes.put("getClassification", r -> {
            JSONObject account = s.loginTokens.get(r.get("loginToken"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            byte[] digest = MessageDigest.getInstance("MD5").digest((account.getString("xykh") + "|"
                    + account.getString("rylbm")).getBytes(StandardCharsets.UTF_8));
            return ok(new JSONObject().put("encrypt", String.format("%032x", new BigInteger(1, digest))));
        });
    }
}
