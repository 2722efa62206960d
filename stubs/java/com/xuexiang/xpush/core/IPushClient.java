// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core;

/** 推送通道 */
public interface IPushClient {
    int getPlatformCode();

    String getPlatformName();
}
