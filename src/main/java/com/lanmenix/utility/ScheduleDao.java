/*
 * Single access point to the app's SQLite database, opened lazily through DatabaseHelper on first
 * use and reopened after closeDatabase. Every public method is synchronized on the singleton, so
 * the one shared connection is never used by two threads at once. It offers key/value reads and
 * upserts, table clearing, a running-trace table that is filled point by point and turned into one
 * upload JSON, and schedule rows read into string maps.
 */
package com.lanmenix.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 本地数据库（easyTongDB）访问，单例；方法均加锁，可在界面线程和工作线程调用。
 */
public class ScheduleDao {

    private static final ScheduleDao instance = new ScheduleDao();
    // runningTrace 中上传的列（TraceID 单独作为 trid）
    private static final String[] TRACE_COLUMNS = {"Latitude", "Longitude", "Time", "pbsj", "kssj",
            "jssj", "pbsc", "pjps", "lc", "kll", "bs"};
    private static final String[] SCHEDULE_COLUMNS = {"ScheduleId", "Title", "StartTime", "EndTime",
            "RemindTime", "Location"};

    /**
     * Both are created by open and reset by closeDatabase, and they are only touched while the
     * instance lock is held.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    private ScheduleDao() {
    }

    public static ScheduleDao getInstance() {
        return instance;
    }

    private SQLiteDatabase open(Context context) {
        // Reopens when the database has been closed, reusing the cached helper if there is one.
        if (db == null || !db.isOpen()) {
            if (helper == null) {
                // Uses the application context, so the cached helper does not keep whatever
                // context the first caller passed.
                helper = new DatabaseHelper(context.getApplicationContext());
            }
            db = helper.getWritableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        db = null;
    }

    /**
     * 按 fields[0] = key 查询 fields[1] 的值，无记录时返回 ""
     */
    public synchronized String queryColumn(Context context, String table, String[] fields, String key) {
        // Selects fields[1] where fields[0] equals key. Only the first matching row is read, a
        // null value reads as "", and entries beyond index 1 are ignored.
        Cursor cursor = open(context).query(table, new String[]{fields[1]}, fields[0] + " = ?",
                new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * 插入一行，主键冲突时替换
     */
    public synchronized void replaceValues(Context context, String table, String[] fields, String[] values) {
        ContentValues row = new ContentValues();
        // Fields and values are paired by index; a values array shorter than fields throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i], values[i]);
        }
        // SQLite REPLACE deletes the conflicting row and inserts a new one, so columns not given
        // here are reset rather than kept.
        open(context).replace(table, null, row);
    }

    public synchronized void clearTable(Context context, String table) {
        open(context).delete(table, null, null);
    }

    public synchronized void insertRunningTrace(Context context, String traceId, String latitude, String longitude,
                                                String time, String pbsj, String kssj, String jssj, String pbsc,
                                                String pjps, String lc, String kll, String bs) {
        String[] values = {latitude, longitude, time, pbsj, kssj, jssj, pbsc, pjps, lc, kll, bs};
        ContentValues row = new ContentValues();
        row.put("TraceID", traceId);
        for (int i = 0; i < TRACE_COLUMNS.length; i++) {
            row.put(TRACE_COLUMNS[i], values[i]);
        }
        open(context).insert("runningTrace", null, row);
    }

    public synchronized void clearRunningTrace(Context context) {
        open(context).delete("runningTrace", null, null);
    }

    /**
     * 未上传轨迹的 ID，无轨迹时返回 ""
     */
    public synchronized String getRunningTraceId(Context context) {
        // Ordering by _id with limit 1 returns the trace ID of the oldest stored point.
        Cursor cursor = open(context).query("runningTrace", new String[]{"TraceID"}, null, null,
                null, null, "_id", "1");
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * 上传轨迹的数据：{"cardId":..,"trid":..,"points":[{Latitude, Longitude, Time, ...}]}，
     * 该轨迹没有点时返回 ""
     */
    public synchronized String buildTraceUploadJson(Context context, String cardId, String tripId) {
        // Points come back in insertion order (_id), so the upload keeps the sequence in which
        // they were recorded.
        Cursor cursor = open(context).query("runningTrace", TRACE_COLUMNS, "TraceID = ?",
                new String[]{tripId}, null, null, "_id");
        try {
            JSONArray points = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject point = new JSONObject();
                for (int i = 0; i < TRACE_COLUMNS.length; i++) {
                    // Null columns become "", so every point carries all eleven keys.
                    point.put(TRACE_COLUMNS[i], cursor.isNull(i) ? "" : cursor.getString(i));
                }
                points.put(point);
            }
            if (points.length() == 0) {
                return "";
            }
            JSONObject json = new JSONObject();
            json.put("cardId", cardId);
            json.put("trid", tripId);
            json.put("points", points);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * 读取提醒时间未到的日程，按提醒时间排序
     */
    public synchronized void loadUpcomingSchedules(Context context, ArrayList<HashMap<String, String>> list) {
        // RemindTime is compared as text, so stored values must use this same yyyy-MM-dd HH:mm:ss
        // form for string order to match time order. Example: at 09:05, a reminder stored for
        // 09:30 the same day is returned and one for 09:00 is not.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        Cursor cursor = open(context).query("scheduleInfo", SCHEDULE_COLUMNS, "RemindTime > ?",
                new String[]{now}, null, null, "RemindTime");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                readSchedule(cursor, item);
                // Results are appended, so any entries already in the caller's list stay.
                list.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    public synchronized void loadSchedule(Context context, String scheduleId, HashMap<String, String> item) {
        Cursor cursor = open(context).query("scheduleInfo", SCHEDULE_COLUMNS, "ScheduleId = ?",
                new String[]{scheduleId}, null, null, null);
        try {
            // When nothing matches, item is left unchanged.
            if (cursor.moveToFirst()) {
                readSchedule(cursor, item);
            }
        } finally {
            cursor.close();
        }
    }

    public synchronized void deleteSchedule(Context context, String scheduleId) {
        open(context).delete("scheduleInfo", "ScheduleId = ?", new String[]{scheduleId});
    }

    /**
     * Cursor columns must follow SCHEDULE_COLUMNS order, as both schedule queries request them.
     */
    private void readSchedule(Cursor cursor, HashMap<String, String> item) {
        for (int i = 0; i < SCHEDULE_COLUMNS.length; i++) {
            item.put(SCHEDULE_COLUMNS[i], cursor.isNull(i) ? "" : cursor.getString(i));
        }
    }
}
