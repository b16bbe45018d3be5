/*
 * Reports the default display's width or height in pixels, either for a context passed in or for
 * one stored earlier with setAppContext.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 获取屏幕尺寸
 */
public class ScreenUtils {

    private static Context appContext = null;

    public static int getScreenWidth(Context appContext) {

        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context appContext) {

        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Uses the context stored by setAppContext, held as given, and returns -1 until one has been
     * set.
     */
    public static int getScreenWidth() {
        if (appContext == null) {
            return -1;
        } else {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.widthPixels;
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
