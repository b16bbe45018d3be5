/*
 * Reads and writes string values in a private SharedPreferences file that the first get or put
 * call opens lazily. The overloads without appKey name the file after the app's package name from
 * AppInfo, and the appKey overloads name it after that key. Errors are logged through DcLogger,
 * and the call then returns the default value or false.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dataeye.tracking.sdk.engine.AppInfo;

/**
 * Uses one SharedPreferences instance for the process. Whichever init runs first picks the file,
 * and calls after that ignore their appKey.
 */
public class PrefsManager {
    private static SharedPreferences prefs = null;

    /**
     * Returns defValue when the file cannot be opened or the read throws, so a caller cannot tell
     * a missing key from a failed read.
     */
    public static String getString(Context ctx, String key, String defValue) {
        try {
            if (prefs == null) {
                init(ctx);
            }
            if (prefs != null) {
                defValue = prefs.getString(key, defValue);
            }
        } catch (Exception e) {
            DcLogger.logException("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return defValue;
    }

    public static String getString(Context ctx, String appKey, String key, String defValue) {
        try {
            if (prefs == null) {
                initWithName(ctx, appKey);
            }
            if (prefs != null) {
                defValue = prefs.getString(key, defValue);
            }
        } catch (Exception e) {
            DcLogger.logException("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return defValue;
    }

    /**
     * Unlike the lazy paths, a direct call always reopens and replaces prefs. If it fails, prefs
     * keeps its earlier value, and a null prefs means the next get or put tries again.
     */
    public static void init(Context ctx) {
        try {
            String packageName = AppInfo.getPackageName(ctx);
            // The file name is built from the package name.
            prefs = ctx.getApplicationContext().getSharedPreferences(String.format("dc.tracking.%1$s.preferences", packageName), Context.MODE_PRIVATE);
        } catch (Exception e) {
            DcLogger.logMessage("SpManager init failure!");
        }
    }

    /**
     * Unlike init, this method does not catch its own exceptions; they reach the caller's catch
     * block.
     */
    private static void initWithName(Context ctx, String name) {
        prefs = ctx.getApplicationContext().getSharedPreferences(String.format("dc.tracking.%1$s.preferences", name), Context.MODE_PRIVATE);
    }

    /**
     * Returns true when no exception is thrown, even if prefs stayed null and nothing was stored.
     */
    public static boolean putString(Context ctx, String key, String value) {
        boolean result = false;
        try {

            if (prefs == null) {
                init(ctx);
            }

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.commit();
            }
            result = true;
        } catch (Exception e) {
            DcLogger.logException("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Behaves like the other putString, except that a first call opens the file named after
     * appKey.
     */
    public static boolean putString(Context ctx, String appKey, String key, String value) {
        boolean result = false;
        try {

            if (prefs == null) {
                initWithName(ctx, appKey);
            }

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.commit();
            }

            result = true;
        } catch (Exception e) {
            DcLogger.logException("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return result;
    }
}
