// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core.queue.impl;

import com.xuexiang.xpush.entity.CustomMessage;
import com.xuexiang.xpush.entity.Notification;
import com.xuexiang.xpush.entity.XPushCommand;

/** 应用内推送观察者 */
public interface IMessageObserver {
    void onCommandResult(XPushCommand command);

    void onNotification(Notification notification);

    void onConnectStatusChanged(int status);

    void onMessageReceived(CustomMessage message);
}
