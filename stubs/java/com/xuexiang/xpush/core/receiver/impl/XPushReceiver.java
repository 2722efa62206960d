// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core.receiver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xuexiang.xpush.core.XPushManager;
import com.xuexiang.xpush.entity.CustomMessage;
import com.xuexiang.xpush.entity.XPushCommand;
import com.xuexiang.xpush.entity.XPushMsg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 推送接收器基类：把收到的广播转成 onMessageReceived / onNotificationClick / onCommandResult */
public class XPushReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xuexiang.xpush.core.action.RECEIVE_MESSAGE";
    public static final String ACTION_RECEIVE_NOTIFICATION_CLICK = "com.xuexiang.xpush.core.action.RECEIVE_NOTIFICATION_CLICK";
    public static final String ACTION_RECEIVE_COMMAND_RESULT = "com.xuexiang.xpush.core.action.RECEIVE_COMMAND_RESULT";
    /** 消息正文（文本或 JSON）；命令结果的内容 */
    public static final String EXTRA_MESSAGE = "xpush_message";
    /** 键值对，JSON 对象字符串，如 {"type":"1","target":"..."} */
    public static final String EXTRA_KEY_VALUE = "xpush_key_value";
    /** 命令类型、结果码（int） */
    public static final String EXTRA_COMMAND_TYPE = "xpush_command_type";
    public static final String EXTRA_RESULT_CODE = "xpush_result_code";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            onMessageReceived(context, readMsg(intent));
        } else if (ACTION_RECEIVE_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClick(context, readMsg(intent));
        } else if (ACTION_RECEIVE_COMMAND_RESULT.equals(action)) {
            onCommandResult(context, new XPushCommand(intent.getIntExtra(EXTRA_COMMAND_TYPE, 0),
                    intent.getIntExtra(EXTRA_RESULT_CODE, XPushCommand.RESULT_OK), intent.getStringExtra(EXTRA_MESSAGE)));
        }
    }

    public void onCommandResult(Context context, XPushCommand command) {
        XPushManager.get().notifyCommandResult(command);
    }

    /** 透传消息同时交给应用内观察者 */
    public void onMessageReceived(Context context, XPushMsg message) {
        XPushManager.get().notifyCustomMessage(new CustomMessage(message.getContent()));
    }

    public void onNotificationClick(Context context, XPushMsg message) {
    }

    private static XPushMsg readMsg(Intent intent) {
        Map<String, String> keyValue = new HashMap<>();
        String json = intent.getStringExtra(EXTRA_KEY_VALUE);
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    keyValue.put(key, obj.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new XPushMsg(intent.getStringExtra(EXTRA_MESSAGE), keyValue);
    }
}
