/*
 * Sizes and orients activity windows, validates user names and passwords, and exposes the app key.
 * The last requested orientation is kept in a static field. Dialog sizing takes screen sizes from
 * ScreenUtils, not from this class's own getScreenWidth and getScreenHeight.
 */
package com.dataeye.ydaccount.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.dataeye.ydaccount.YDAccount;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayUtils {
    // 0 表示横屏
    private static int orientation = 0;

    public static int getOrientation() {
        return orientation;
    }

    /**
     * 获取屏幕高度
     *
     * @param context Activity
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Scales the window to fractions of the screen; 0.5 by 0.8 on a 1080 by 1920 screen gives 864
     * wide and 960 tall, vertically centred.
     */
    public static WindowManager.LayoutParams setDialogLayout(Activity activity, double scaleHeight, double scaleWidth) {

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.width = (int) (screenWidth * scaleWidth);
        layoutParams.height = (int) (screenHeight * scaleHeight);

        activity.getWindow().setAttributes(layoutParams);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        return layoutParams;
    }

    /*
     * 设置为竖屏
     */
    public static void lockOrientation(Activity activity) {
        // Sensor-based orientation constants need Gingerbread or later. Older versions get the
        // fixed orientation instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void setDialogWidth(Activity activity, double scaleWidth) {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.width = (int) (screenWidth * scaleWidth);
        // The ratio cancels the screen height, so the height comes out as roughly the screen
        // width: 1080 on a 1080 by 1920 screen.
        layoutParams.height = (int) (screenHeight * ((double) screenWidth / (double) screenHeight));
        activity.getWindow().setAttributes(layoutParams);
        activity.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * The value is stored even when it is not the landscape constant, and every value other than
     * landscape locks portrait.
     */
    public static void setOrientation(Activity activity,int orientation) {
        DisplayUtils.orientation = orientation;
        if (orientation == YDAccount.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            lockOrientation(activity);
        }
    }

    /**
     * 判断是否全是数字
     * @param str source目标字符串
     */
    public static boolean isNumeric(String str){
        // ASCII digits only, and at least one character is required.
        Matcher isNum = Pattern.compile("^[0-9]+$").matcher(str);
        return isNum.matches();
    }

    /**
     * 获取屏幕宽度
     * @param context Activity
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    /**
     * Used as the HMAC key in AccountApi.buildRequestBody.
     */
    public static String getAppKey(){
        return AppConfig.getAppKey();
    }

    public static void setFullWidthDialog(Activity activity) {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.width = ScreenUtils.getScreenWidth(activity);
        activity.getWindow().setAttributes(layoutParams);
        activity.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * 判断是否全是字母或数字
     * @param str source目标字符串
     */
    public static boolean isAlphanumeric(String str){
        Matcher isAlphanumeric = Pattern.compile("^[a-z0-9A-Z]+$").matcher(str);
        return isAlphanumeric.matches();
    }

    public static String getDefaultPassword(){
        char[] temp = new char[]{'!','!','!','#','#','#'};
        return new String(temp);
    }

    /**
     * Requires 6 to 16 ASCII letters or digits and at least one letter: "abc123" passes, while
     * "123456" fails here but passes isValidPasswordBasic.
     */
    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            int length = password.length();
            if (length < 6 || length > 16) {
                return false;
            } else {
                return isAlphanumeric(password) && !isNumeric(password);
            }
        }
    }

    public static boolean isValidPasswordBasic(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            int length = password.length();
            if (length < 6 || length > 16) {
                return false;
            } else {
                return isAlphanumeric(password);
            }
        }
    }

    /**
     * Requires 6 to 35 ASCII letters or digits, with no rule about mixing them.
     */
    public static boolean isValidUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        } else {
            int length = username.length();
            if (length < 6 || length > 35) {
                return false;
            } else {
                return isAlphanumeric(username);
            }
        }
    }
}
