/*
 * Checks, requests and explains the external-storage write permission, and opens this app's system
 * settings page when the permission can only be granted there.
 */
package com.bravitor.pay.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * The storage permission that saving the QR code needs; request code 1.
 */
public class PermissionUtils {
    /**
     * Context.checkSelfPermission exists from API 23 on, so callers must run on such a device.
     */
    public static boolean hasWritePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * This is false both before the first request and after the user refused with "don't ask
     * again". After a denial, false means only openAppSettings is left.
     */
    public static boolean shouldShowRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
