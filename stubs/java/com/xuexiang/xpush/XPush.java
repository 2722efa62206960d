// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.xuexiang.xpush.core.IPushClient;
import com.xuexiang.xpush.core.IPushInitCallback;
import com.xuexiang.xpush.core.dispatcher.impl.Android26PushDispatcherImpl;
import com.xuexiang.xpush.core.receiver.impl.XPushReceiver;
import com.xuexiang.xpush.entity.XPushCommand;
import com.xuexiang.xpush.huawei.HuaweiPushClient;
import com.xuexiang.xpush.jpush.JPushClient;
import com.xuexiang.xpush.xiaomi.XiaoMiPushClient;

import java.util.UUID;

/**
 * 推送入口。没有推送云：记录选中的通道，令牌是本机生成的 UUID（SharedPreferences "xpush"），
 * 别名绑定/解绑只在本地保存，每个命令的结果以广播发回应用的接收器。
 */
public class XPush {
    private static Application app;
    private static IPushClient client;
    private static Android26PushDispatcherImpl dispatcher;
    private static boolean debug;

    /** 自动选择通道：依次询问 JPush、华为、小米，取第一个被接受的 */
    public static void init(Application application, IPushInitCallback callback) {
        app = application;
        IPushClient[] clients = {new JPushClient(), new HuaweiPushClient(), new XiaoMiPushClient()};
        for (IPushClient c : clients) {
            if (callback.onInitPush(c.getPlatformCode(), c.getPlatformName())) {
                init(application, c);
                return;
            }
        }
    }

    /**
     * Only stores the client and starts no platform SDK, unlike XPush, which initializes the
     * chosen client here.
     */
    public static void init(Application application, IPushClient pushClient) {
        app = application;
        client = pushClient;
    }

    /** 未选中通道时为 0 */
    public static int getPlatformCode() {
        return client == null ? 0 : client.getPlatformCode();
    }

    public static void debug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setIPushDispatcher(Android26PushDispatcherImpl pushDispatcher) {
        dispatcher = pushDispatcher;
    }

    /** 注册：生成令牌并回报注册结果 */
    public static void register() {
        if (app == null) return;
        String token = getPushToken();
        if (debug) Log.d("XPush", "register " + (client == null ? "none" : client.getPlatformName()) + " token:" + token);
        sendCommand(XPushCommand.TYPE_REGISTER, token);
    }

    /**
     * The token is a random UUID without dashes, made once and kept in SharedPreferences, unlike
     * XPush, where the push platform issues it.
     */
    public static String getPushToken() {
        if (app == null) return "";
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    public static void bindAlias(String alias) {
        if (app == null) return;
        prefs().edit().putString("alias", alias).apply();
        sendCommand(XPushCommand.TYPE_BIND_ALIAS, alias);
    }

    public static void unBindAlias(String alias) {
        if (app == null) return;
        prefs().edit().remove("alias").apply();
        sendCommand(XPushCommand.TYPE_UNBIND_ALIAS, alias);
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("xpush", Context.MODE_PRIVATE);
    }

    private static void sendCommand(int type, String content) {
        Intent intent = new Intent(XPushReceiver.ACTION_RECEIVE_COMMAND_RESULT);
        intent.addCategory(app.getPackageName());
        intent.putExtra(XPushReceiver.EXTRA_COMMAND_TYPE, type);
        // Every command reports success, because nothing is sent to a push service.
        intent.putExtra(XPushReceiver.EXTRA_RESULT_CODE, XPushCommand.RESULT_OK);
        intent.putExtra(XPushReceiver.EXTRA_MESSAGE, content);
        if (dispatcher != null) {
            dispatcher.dispatch(app, intent);
        } else {
            intent.setPackage(app.getPackageName());
            app.sendBroadcast(intent);
        }
    }
}
