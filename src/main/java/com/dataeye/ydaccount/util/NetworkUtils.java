/*
 * Checks connectivity through the connectivity service and reduces it to the small codes used in
 * the device info and by the error-code choice.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Returns 1 for Wi-Fi, 5 for mobile and 0 for neither. Wi-Fi is checked first, so a device
     * with both up reports 1.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A type the device lacks has no network info and counts as not connected. CONNECTING
        // counts as connected for both types.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
        /* Wifi */
        if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
            return 1;
        }
        // 移动网络
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobileState = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
        if (mobileState == NetworkInfo.State.CONNECTING || mobileState == NetworkInfo.State.CONNECTED) {
            return 5;
        }
        return 0;
    }

    /**
     * Folds the type into two values: Wi-Fi gives 1, while mobile and no network both give 2. A
     * null context gives 0.
     */
    public static int getNetworkStatus(Context context) {
        if (context == null) {
            return 0;
        }
        int netWorkType = getNetworkType(context);
        switch (netWorkType) {
            case 5:
            case 0:
                netWorkType = 2;
                break;
            default:
                netWorkType = 1;
        }
        return netWorkType;
    }

}
