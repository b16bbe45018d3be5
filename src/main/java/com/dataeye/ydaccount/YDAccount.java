/*
 * Static entry point for the account SDK: each method forwards straight to LoginSDKActivity, so
 * any state lives there. The host starts the flow with login and calls onPause and onResume from
 * its own Activity lifecycle to hide and show the floating ball. Afterwards it can register a
 * switch-account callback, log out or bind a game user id.
 */
package com.dataeye.ydaccount;

import android.app.Activity;

import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.listener.YDAccountCallback;

public class YDAccount {
    /**
     * 横屏
     */
    public static final int ORIENTATION_LANDSCAPE = 0;

    /**
     * 竖屏
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * 类型为登录
     */
    public static final int CALLBACK_TYPE_LOGIN = 0;

    /**
     * 类型为账号注册
     */
    public static final int CALLBACK_TYPE_REGISTER = 1;

    /**
     * 类型为找回密码
     */
    public static final int CALLBACK_TYPE_RETRIEVE = 2;


    /**
     * 类型为快速注册
     */
    public static final int CALLBACK_TYPE_QUICK_REGISTER = 3;

    /**
     * 启动登录界面
     *
     * @param context     应用上下文
     * @param appCode     该游戏的应用代码
     * @param initMessage 初始化信息
     * @param callback    登录回调
     * @param type        登录界面方向类型 ORIENTATION_LANDSCAPE 是横向显示，ORIENTATION_PORTRAIT 为竖向显示
     */
    public static void login(Activity context, final String appCode, final String initMessage, final YDAccountCallback callback, final int type) {
        // type is expected to be ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT; this method
        // performs no check.
        LoginSDKActivity.start(context, appCode, initMessage, callback, type);
    }

    public static void onPause(Activity activity) {
        LoginSDKActivity.hideFloatBall(activity);
    }

    public static void onResume(Activity activity) {
        LoginSDKActivity.showFloatBall(activity);
    }
    /**
     * 注册切换账号回调
     */
    public static void registerSwitchUserCallback(YDAccountSwitchCallback callback) {
        LoginSDKActivity.setSwitchCallback(callback);
    }
    /**
     * 退出当前登录账号
     *
     * @param activity 上下文
     */
    public static void logout(Activity activity) {
       LoginSDKActivity.logout(activity);
    }

    /**
     * The boolean result comes unchanged from LoginSDKActivity.bindGameUserId.
     */
    public static boolean bindGameUserId(String gameUserId){
        return LoginSDKActivity.bindGameUserId(gameUserId);
    }
}
