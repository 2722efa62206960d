// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), written for this app.
package com.github.lzyzsd.jsbridge;

/** 页面调用的原生处理器；function 把结果答回页面 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
