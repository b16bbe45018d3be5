package com.dataeye.tracking.sdk.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * Checks made on an Activity before device ids or external storage are used through it.
 */
public class ActivityStateChecker {
    public static boolean isActivityReady(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * All three must hold; a finishing activity fails even with mounted storage and the permission
     * granted.
     */
    public static boolean canUseExternalStorage(Activity activity) {
        return isActivityReady(activity)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
