package com.dataeye.tracking.sdk.engine;

import android.content.Context;
import android.os.SystemClock;

/**
 * The SDK's process-wide state: the context, the switches and the session and upload times.
 */
public class DcSdk {
    private static Context context;
    public static boolean initialized = false;
    public static boolean disableDeviceIds = false;
    public static boolean proxyEnabled = false;
    public static boolean xTrackingEnabled = false;
    public static boolean trackOnlineEnabled = false;
    public static long lastTrackOnlineTime = 0;
    /** elapsedRealtime of the last successful upload, or of init before the first one. */
    public static long lastUploadTime = 0;
    public static long uploadIntervalMs = 60000L;
    private static long sessionStartTime = 0;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        // Keeps the application context, so a passed activity is not held after it ends.
        context = ctx.getApplicationContext();
    }

    /** Seconds since the last upload. */
    public static long getDuration() {
        // elapsedRealtime counts through sleep and ignores clock changes; 90,000 ms since the last
        // upload gives 90.
        return (SystemClock.elapsedRealtime() - lastUploadTime) / 1000;
    }

    public static void startSession() {
        // Wall-clock seconds, unlike lastUploadTime, so the two cannot be compared.
        sessionStartTime = System.currentTimeMillis() / 1000;
    }

    /** Start of the current session, in seconds. */
    public static long getSessionTime() {
        return sessionStartTime;
    }
}
