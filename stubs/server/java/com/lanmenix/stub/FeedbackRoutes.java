// Part of the replacement server (see ReplacementServer): the XML tcxt_web_app feedback methods,
// computed from the server's feedback records (state key "feedback"). A record's AccNum fields are
// the accounts' etong_acc_no; IsAnonymous keeps the service's own code ("0" = anonymous).
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.xml;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class FeedbackRoutes {
    private static final String[] ROW = {"MessageNum", "Content", "CreateTime", "DoneFlag", "DoneContent", "ScoreFlag", "Score"};
    private static final String[] DETAIL = {"MessageNum", "MessageCategoryName", "Content", "Pics", "IsAnonymous",
            "CreateTime", "DoneFlag", "DoneContent", "ScoreFlag", "Score", "ScoreContent"};

    private FeedbackRoutes() {
    }

    static void add(ReplacementServer s) {
        s.routes.put("xml:GetSpitMessages", r -> page(s, r, f -> f.optString("PublishAccNum").equals(r.get("AccNum"))
                && f.optString("MessageType").equals(r.get("MessageType"))));
        s.routes.put("xml:GetPendingSpitMessages", r -> page(s, r, f -> f.optString("HandleAccNum").equals(r.get("AccNum"))));
        s.routes.put("xml:querySpitMessageByCondition", r -> page(s, r, f -> concerns(f, r.get("AccNum"))
                && f.optString("Content").contains(r.get("QueryCondition"))));
        s.routes.put("xml:QueryPublishedSpitMessage", r -> {
            JSONObject f = record(s, r.get("MessageNum"));
            if (f == null || !concerns(f, r.get("AccNum"))) return xml("1", "反馈不存在", "");
            StringBuilder fields = new StringBuilder();
            for (String key : DETAIL) fields.append(field(key, f.getString(key)));
            if (!f.getString("Voice").isEmpty()) fields.append(field("Voice", f.getString("Voice")));
            fields.append(field("CanBeEvaluated", canBeEvaluated(f) && f.getString("PublishAccNum").equals(r.get("AccNum")) ? "1" : "0"));
            return xml("0", "成功", fields.toString());
        });
        s.routes.put("xml:EvaluateSpitMessage", r -> {
            JSONObject f = record(s, r.get("MessageNum"));
            if (f == null) return xml("1", "反馈不存在", "");
            if (!canBeEvaluated(f)) return xml("2", "该反馈暂不能评价", "");
            if (!r.get("Score").matches("[1-4]")) return xml("3", "请选择评价等级", "");
            f.put("ScoreFlag", "1").put("Score", r.get("Score")).put("ScoreContent", r.get("ScoreContent"));
            return xml("0", "评价成功", "");
        });
        s.routes.put("xml:DoneSpitMessage", r -> {
            JSONObject f = record(s, r.get("MessageNum"));
            if (f == null || !f.getString("HandleAccNum").equals(r.get("AccNum"))) return xml("1", "无权处理该反馈", "");
            if ("1".equals(f.getString("DoneFlag"))) return xml("2", "该反馈已处理", "");
            if (r.get("DoneContent").trim().isEmpty()) return xml("3", "处理结果不能为空", "");
            f.put("DoneFlag", "1").put("DoneContent", r.get("DoneContent"));
            return xml("0", "处理成功", "");
        });
    }

    /** Records 1-based from BeginRecNum (0 = the first) to EndRecNum, newest first, with AllRecSum. */
    private static String page(ReplacementServer s, ReplacementServer.Request r, Predicate<JSONObject> filter) throws Exception {
        if (s.account("etong_acc_no", r.get("AccNum")) == null) return xml("1", "账户不存在", field("AllRecSum", "0"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.state.getJSONArray("feedback");
        for (int i = 0; i < all.length(); i++) {
            if (filter.test(all.getJSONObject(i))) found.add(all.getJSONObject(i));
        }
        found.sort((a, b) -> b.optString("CreateTime").compareTo(a.optString("CreateTime")));
        int begin = Math.max(number(r.get("BeginRecNum")), 1);
        int end = Math.min(number(r.get("EndRecNum")), found.size());
        StringBuilder rows = new StringBuilder(field("AllRecSum", String.valueOf(found.size())));
        for (int i = begin; i <= end; i++) {
            rows.append("<Table>");
            for (String key : ROW) rows.append(field(key, found.get(i - 1).getString(key)));
            rows.append("</Table>");
        }
        return xml("0", found.isEmpty() ? "暂无数据" : "成功", rows.toString());
    }

    private static boolean concerns(JSONObject f, String accNum) {
        return f.optString("PublishAccNum").equals(accNum) || f.optString("HandleAccNum").equals(accNum);
    }

    private static boolean canBeEvaluated(JSONObject f) {
        return "1".equals(f.optString("DoneFlag")) && !"1".equals(f.optString("ScoreFlag"));
    }

    private static JSONObject record(ReplacementServer s, String messageNum) throws Exception {
        JSONArray all = s.state.getJSONArray("feedback");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("MessageNum").equals(messageNum)) return all.getJSONObject(i);
        }
        return null;
    }

    private static int number(String text) {
        return text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }

    private static String field(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }
}
