/*
 * Holds the app id and channel in static fields set by init, with null turned into "". The getters
 * ignore their context argument except where they look up the package.
 */
package com.dataeye.tracking.sdk.engine;

import android.content.Context;

import com.dataeye.tracking.sdk.device.PackageInfo;

/**
 * The app's identity as given to init: app id (also the key of its stored records) and channel.
 */
public class AppInfo {
    private static final String SDK_VERSION = "tracking-1.0";
    /**
     * This is empty until init runs, so a getter called earlier returns "".
     */
    private static String appId = "";
    private static String channel = "";
    /**
     * init leaves these at "" and null.
     */
    public static String advertisingId = "";
    public static LocationConfig locationConfig = null;

    public static class LocationConfig {
        public String latitude;
        public String longitude;
    }

    public static void init(String id, String channelId) {
        appId = id == null ? "" : id;
        channel = channelId == null ? "" : channelId;
    }

    public static String getAppId(Context context) {
        return appId;
    }

    public static String getAppKey(Context context) {
        return appId;
    }

    public static String getChannel(Context context) {
        return channel;
    }

    public static String getAppVersion(Context context) {
        // Returns "" when the package's version name is missing.
        return PackageInfo.getVersionName(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
