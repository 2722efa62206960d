// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.core;

/** 自动选择通道时逐个询问，返回 true 即选用该通道 */
public interface IPushInitCallback {
    boolean onInitPush(int code, String name);
}
