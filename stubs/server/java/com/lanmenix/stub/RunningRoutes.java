// Part of the replacement server (see ReplacementServer): the running API (record, initiation, add,
// Trsearch), computed from the server's state "runs": [{trid, cardId, points[]}, and tid for a
// terminal's trip], where points are the rows the app uploads through add.
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class RunningRoutes {
    private RunningRoutes() {
    }

    static void add(ReplacementServer s) {
        s.routes.put("run:initiation", r -> {
            if (s.account("xykh", r.get("cardId")) == null) return fail("1", "校园卡号不存在");
            int trid = 1;
            for (JSONObject run : runs(s, null)) {
                trid = Math.max(trid, run.getInt("trid") + 1);
            }
            s.state.getJSONArray("runs").put(new JSONObject().put("trid", String.valueOf(trid))
                    .put("cardId", r.get("cardId")).put("points", new JSONArray()));
            return ok(new JSONObject().put("trid", String.valueOf(trid)));
        });
        s.routes.put("run:add", r -> {
            JSONObject run = run(s, r.get("cardId"), r.get("trid"));
            JSONArray points = r.json.optJSONArray("points");
            if (run == null) return fail("1", "跑步记录不存在");
            if (points == null || points.length() == 0) return fail("1", "没有轨迹点");
            run.put("points", points);
            return ok(null);
        });
        s.routes.put("run:record", r -> record(s, r.get("cardId"), r.get("year")));
        s.routes.put("run:Trsearch", r -> {
            // the trip (trid) that the terminal (tid) recorded
            JSONObject run = null;
            for (JSONObject each : runs(s, null)) {
                if (r.get("tid").equals(each.optString("tid")) && r.get("trid").equals(each.getString("trid"))) run = each;
            }
            if (run == null) return fail("1", "轨迹不存在");
            JSONArray points = run.getJSONArray("points"), page = new JSONArray();
            int size = Integer.parseInt(r.get("pagesize")), from = (Integer.parseInt(r.get("page")) - 1) * size;
            for (int i = from; i < points.length() && i < from + size; i++) {
                JSONObject p = points.getJSONObject(i);
                page.put(new JSONObject().put("location", p.getString("Longitude") + "," + p.getString("Latitude"))
                        .put("locatetime", p.getString("Time")));
            }
            JSONArray tracks = new JSONArray().put(new JSONObject().put("trid", run.getString("trid"))
                    .put("counts", points.length()).put("points", page));
            return ok(new JSONObject().put("counts", tracks.length()).put("tracks", tracks));
        });
    }

    /** The card's runs that have points (all runs when cardId is null), in upload order. */
    private static List<JSONObject> runs(ReplacementServer s, String cardId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray runs = s.state.getJSONArray("runs");
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (cardId == null || cardId.equals(run.getString("cardId")) && run.getJSONArray("points").length() > 0) {
                list.add(run);
            }
        }
        return list;
    }

    private static JSONObject run(ReplacementServer s, String cardId, String trid) throws Exception {
        for (JSONObject run : runs(s, null)) {
            if (run.getString("cardId").equals(cardId) && run.getString("trid").equals(trid)) return run;
        }
        return null;
    }

    /** A year's totals and its months (latest first), each run summed up by its last point. */
    private static JSONObject record(ReplacementServer s, String cardId, String year) throws Exception {
        if (s.account("xykh", cardId) == null) return fail("1", "校园卡号不存在");
        TreeMap<String, JSONObject> months = new TreeMap<>();
        BigDecimal km = BigDecimal.ZERO;
        int count = 0, seconds = 0;
        for (JSONObject run : runs(s, cardId)) {
            JSONArray points = run.getJSONArray("points");
            JSONObject last = points.getJSONObject(points.length() - 1);
            if (!last.getString("pbsj").startsWith(year + "-")) continue;
            String month = last.getString("pbsj").substring(5, 7);
            JSONObject row = months.get(month);
            if (row == null) {
                row = new JSONObject().put("YF", Integer.parseInt(month)).put("KM", "0").put("ZCS", 0)
                        .put("ZSC", "0").put("seconds", 0).put("list", new JSONArray());
                months.put(month, row);
            }
            String pace = last.getString("pjps").isEmpty() ? "0.00" : last.getString("pjps");
            row.getJSONArray("list").put(new JSONObject().put("pbsj", last.getString("pbsj"))
                    .put("kssj", last.getString("kssj")).put("lc", last.getString("lc"))
                    .put("pbsc", last.getString("pbsc")).put("kll", last.getString("kll"))
                    .put("pjpsS", pace.replace(".", "'") + "''"));
            BigDecimal lc = new BigDecimal(last.getString("lc").isEmpty() ? "0" : last.getString("lc"));
            int time = seconds(last.getString("pbsc"));
            row.put("KM", new BigDecimal(row.getString("KM")).add(lc).setScale(2).toPlainString())
                    .put("ZCS", row.getInt("ZCS") + 1).put("seconds", row.getInt("seconds") + time)
                    .put("ZSC", minutes(row.getInt("seconds")));
            km = km.add(lc);
            count++;
            seconds += time;
        }
        JSONArray monthRecord = new JSONArray();
        for (JSONObject row : months.descendingMap().values()) {
            JSONArray list = row.getJSONArray("list"), latest = new JSONArray();
            for (int i = list.length() - 1; i >= 0; i--) latest.put(list.get(i));
            row.remove("seconds");
            monthRecord.put(row.put("list", latest));
        }
        return ok(new JSONObject().put("totalKm", km.setScale(2).toPlainString()).put("totalFrequency", count)
                .put("totalTime", minutes(seconds))
                .put("averageKm", count == 0 ? "0" : km.divide(new BigDecimal(count), 2, RoundingMode.HALF_UP).toPlainString())
                .put("monthRecord", monthRecord));
    }

    /** The app's duration "m.ss" (minutes.seconds) in seconds. */
    private static int seconds(String duration) {
        String[] parts = duration.split("\\.");
        return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    private static String minutes(int seconds) {
        return new BigDecimal(seconds).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
