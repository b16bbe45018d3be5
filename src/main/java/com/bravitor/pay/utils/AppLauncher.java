/*
 * Opens another app through the launch intent that the package manager gives for a package name.
 * When no intent comes back, it shows a short toast instead.
 */
package com.bravitor.pay.utils;

import android.app.Activity;
import android.content.Intent;

import com.dataeye.ydaccount.util.ToastUtils;

/**
 * Opens the wallet app that scans the QR code, when it is installed.
 */
public class AppLauncher {
    public static void launchAlipay(Activity activity) {
        launch(activity, "com.eg.android.AlipayGphone");
    }

    public static void launchWeChat(Activity activity) {
        launch(activity, "com.tencent.mm");
    }

    public static void launchQQ(Activity activity) {
        launch(activity, "com.tencent.mobileqq");
    }

    private static void launch(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null intent means the package is not installed or has no launchable activity.
        if (intent == null) {
            ToastUtils.showShort(activity, "未安装该应用");
        } else {
            activity.startActivity(intent);
        }
    }
}
