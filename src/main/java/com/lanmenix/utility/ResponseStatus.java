/*
 * A shared static code; volatile makes a write on one thread visible to reads on others.
 */
package com.lanmenix.utility;

/**
 * 主线程正在处理的请求所得的网关接口 code（ActivityHelper 在回调前写入）。
 */
public class ResponseStatus {
    public static volatile String code = "";
}
