/*
 * Provides app directory lookup, keyboard hiding and opening a URL in a browser.
 */
package com.dataeye.ydaccount.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class SystemUtils {
    /**
     * An empty sub-path makes getInternalDirectory return the cache directory; a failed mkdirs is
     * only logged and the directory is still returned.
     */
    public static File getCacheDirectory(Context context) {
        File appCacheDir = getInternalDirectory(context, "");
        if(appCacheDir == null) {
            YdLogger.logDebug("getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else if(!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            YdLogger.logDebug("getCacheDirectory fail ,the reason is make directory fail !");
        }

        return appCacheDir;
    }


    /**
     * 隐藏系统键盘
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method service reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * 调用手机浏览器打开链接
     */
    public static void openInBrowser(Context context,String advertisingUrl) {
        // First tries to open the URL in the stock browser package's launch activity; any failure
        // there falls back to a plain view intent that the system resolves.
        if (advertisingUrl!=null && !advertisingUrl.isEmpty()){
            try {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage("com.android.browser");
                ComponentName componentName = intent.resolveActivity(packageManager);
                String className = componentName.getClassName();

                Uri uri = Uri.parse(advertisingUrl);
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                intent2.setClassName("com.android.browser", className);
                // The new-task flag lets startActivity work from a context that is not an
                // activity.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            } catch (Exception e) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(advertisingUrl));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }

        }
    }

    /**
     * A non-empty sub-path is placed under the files directory, an empty one means the cache
     * directory, and the directory is created if missing.
     */
    public static File getInternalDirectory(Context context, String subPath) {
        File appInternalDir;
        if(TextUtils.isEmpty(subPath)) {
            appInternalDir = context.getCacheDir();
        } else {
            appInternalDir = new File(context.getFilesDir(), subPath);
        }

        if(!appInternalDir.exists() && !appInternalDir.mkdirs()) {
            Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
        }
        return appInternalDir;
    }
}
