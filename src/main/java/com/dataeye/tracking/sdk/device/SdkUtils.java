/*
 * Small helpers for the tracking code: clock readings, string cleanup, an MD5 hex digest, and
 * checks on whether the app is in front and the screen locked.
 */
package com.dataeye.tracking.sdk.device;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

import com.dataeye.tracking.data.DataCodec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class SdkUtils {
    /** Now, in milliseconds. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int currentTimeSeconds() {
        // Milliseconds are divided by 1000 before the int cast, so 1700000000123 ms gives
        // 1700000000.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String formatEventId(String eventId) {
        // Only trims surrounding whitespace; a null id throws NullPointerException.
        return eventId.trim();
    }

    public static String toSafeString(String text) {
        return text == null ? "" : text;
    }

    public static String md5(String text) {
        try {
            // Prints the digest of the UTF-8 bytes as 32 lowercase hex digits. Any exception, a
            // null text included, returns "".
            return DataCodec.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** True when no process of this app is in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list counts as background, and so does finding no process named after the
        // package.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service reads as unlocked.
        return km != null && km.isKeyguardLocked();
    }
}
