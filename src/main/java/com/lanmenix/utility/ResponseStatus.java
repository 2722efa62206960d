package com.lanmenix.utility;

/**
 * 最近一次网关接口返回的 code。
 */
public class ResponseStatus {
    public static volatile String code = "";
}
