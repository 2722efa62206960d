// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.entity;

/** 通知（本替身不产生通知，仅作观察者接口的参数类型） */
public class Notification {
}
