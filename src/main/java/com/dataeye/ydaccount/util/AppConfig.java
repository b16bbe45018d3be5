/*
 * Holds the app id and key as static state that request building reads for the appID field and the
 * signature, so both must be set before any request.
 */
package com.dataeye.ydaccount.util;

public class AppConfig {
    public static String appId;   //应用唯一标识
    public static String appKey;  //上报的时候用于签名用户数据

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        AppConfig.appId = appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        AppConfig.appKey = appKey;
    }
}
