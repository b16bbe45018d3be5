/*
 * Collects device and network facts from system services, Build fields and the file system. The
 * lookups that can fail fall back to "" or a fixed word rather than null.
 */
package com.dataeye.tracking.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.TimeZone;

/**
 * Device facts sent with each upload.
 */
public class DeviceInfo {
    public interface ResultCallback {
        void onResult(int code, String error);
    }

    public static String getMacAddress(Context context) {
        // WifiManager is fetched through the application context. A missing service, missing
        // connection info or missing address yields "".
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCpuInfo() {
        // The first supported ABI is the device's preferred one; an empty list gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getLanguage(Context context) {
        // This is the configuration's first locale in Locale.toString form, such as "zh_CN".
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /** Offset from UTC in hours. */
    public static int getTimeZone() {
        // getRawOffset ignores daylight saving, and integer division truncates toward zero.
        // UTC+5:30 (19800000 ms) gives 5, and UTC-3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / 3600000;
    }

    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels are joined by "*", as in "1080*1920". They follow the current
        // orientation.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing or unconnected network gives "NONE". Any connected type other than Wi-Fi, such
        // as Ethernet, is reported as "MOBILE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isRooted() {
        // Looks for an su file in three system paths; only whether the file exists is checked.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the store app for its install data. The store's referrer service is not bound here, so
     * the callback always gets code -1 and activation goes on without it.
     */
    public static void requestGooglePlayData(Context context, final ResultCallback callback) {
        // The callback runs on this new thread, not on the caller's.
        new Thread(new Runnable() {
            public void run() {
                callback.onResult(-1, "store install data unavailable");
            }
        }).start();
    }
}
