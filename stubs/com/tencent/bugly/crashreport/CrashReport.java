package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/** Stand-in for Bugly's crash reporting: there is no crash service here, so it only logs. */
public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting for " + appId + " is not available here");
    }

    public static void setUserId(String userId) {
        Log.i("CrashReport", "user " + userId);
    }
}
