/*
 * Bridges the game's native code and its Java platform layer. The native methods are implemented
 * in a loaded native library and let Java tell it about sharing, video, config reloads, login
 * details and moves between background and foreground. Every other static method only forwards to
 * BaseKot.iJniCppToJava and returns its result, adding no checks or conversion, so behaviour and
 * null handling come from there. The PARAMS_KEY_ strings name the keys of the parameters exchanged
 * with the platform.
 */
package com.zalrilin.qile;

import com.zalrilin.qile.activity.BaseKot;

public class JniHelper {

    /**
     * Implemented natively; calling any native method before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void shareGameCallback();
    public static native void playVideoCallback();
    public static native void reloadConfig();
    public static native void returnLogin();
    /**
     * Hands login details to native code; the meaning of flag is defined on the native side.
     */
    public static native void saveLoginInfo(String uid, String mExtension, String extra, boolean flag);
    public static native void applicationDidEnterBackground();
    public static native void applicationWillEnterForeground();
    public static native int getGameLibVersion();
    /**
     * These keys are public and non-final, so any code can reassign one at run time, and every
     * later reader sees the new value.
     */
    public static String PARAMS_KEY_GAME = "allParams";		//传递给平台的总参数
    public static String PARAMS_KEY_CHANNEL = "CHANNEL";					//渠道编号
    public static String PARAMS_KEY_OPENT_ID = "OPENT_ID";								//开发平台的用户ID
    public static String PARAMS_KEY_ROLE_ID = "PLAYER_ID";								//开发平台的用户的角色ID
    public static String PARAMS_KEY_ROLE_NAME = "ROLE_NAME";							//角色名称
    public static String PARAMS_KEY_ROLE_LEVEL = "PLAYER_LV";							//角色等级
    public static String PARAMS_KEY_ROLE_VIP = "VIP_LV";								//角色Vip等级
    public static String PARAMS_KEY_SERVER_ID = "SERVER_ID";				//角色所在服务器Id
    public static String PARAMS_KEY_SERVER_NAME = "SERVER_NAME";			//角色所在服务器名称
    public static String PARAMS_KEY_STORE_ID = "STORE_PRICE";								//道具ID
    public static String PARAMS_KEY_STORE_NAME = "STORE_NAME";							//道具名称
    public static String PARAMS_KEY_STORE_PRICE = "STORE_PRICE";							//道具价格
    public static String PARAMS_KEY_ARMY_GROUP_NAME = "ARMY_GROUP_NAME";		//军团名
    public static String PARAMS_KEY_OWN_GEM = "OWN_GEM";
    public static String PARAMS_KEY_OWN_MONEY = "OWN_MONEY";
    public static String PARAMS_KEY_CHARGE_GEM = "CHARGE_GEM";                //充值获得水晶数量
    public static String PARAMS_KEY_ADDITIONAL_GEM = "ADDITIONAL_GEM";		//额外获得水晶数量

    /**
     * Like each wrapper below, passes its arguments unchanged to BaseKot.iJniCppToJava and returns
     * its value, if any.
     */
    public static void DownloadSurplusPack() {
        BaseKot.iJniCppToJava.DownloadSurplusPack();
    }

    /**
     * The boolean comes back from the delegate unchanged.
     */
    public static boolean showExitGameAlert()
    {
        return BaseKot.iJniCppToJava.showExitGameAlert();
    }

    public static void shareGame(String product, String cate, String descrip, String url, String urlPic)
    {
        BaseKot.iJniCppToJava.shareGame(product, cate, descrip, url, urlPic);

    }

    public static void PlatformLoginServer(String params)
    {
        BaseKot.iJniCppToJava.PlatformLoginServer(params);
    }

    public static void PlatformUpdateNickName(int serverId, String nickName)
    {
        BaseKot.iJniCppToJava.PlatformUpdateNickName(serverId, nickName);
    }

    public static void PlatformRechargeResult(boolean isSuccess, String errorMsg)
    {
        BaseKot.iJniCppToJava.PlatformRechargeResult(isSuccess, errorMsg);
    }

    /**
     * amount, orderNo and money reach the delegate as given; no conversion between amount and
     * money happens here.
     */
    public static  void rechargeResultCallback(int amount, String orderNo, int money){
        BaseKot.iJniCppToJava.rechargeResultCallback(amount, orderNo, money);
    }

    public static boolean userSDK()
    {
        return BaseKot.iJniCppToJava.userSDK();
    }

    public static String getToken()
    {
        return BaseKot.iJniCppToJava.getToken();
    }

    public static String getOpenID()
    {
        return BaseKot.iJniCppToJava.getOpenID();
    }

    public static String getTimeStamp()
    {
        return BaseKot.iJniCppToJava.getTimeStamp();
    }

    public static void PlatformExitGame() {
        BaseKot.iJniCppToJava.PlatformExitGame();
    }

    public static void PlatformLogin(boolean isOldPlayer) {
        BaseKot.iJniCppToJava.PlatformLogin(isOldPlayer);
    }

    public static void rechargeFixedGem(String fixedGem) {
        BaseKot.iJniCppToJava.rechargeFixedGem(fixedGem);
    }

    public static void PlatformLevelUp(int level) {
        BaseKot.iJniCppToJava.PlatformLevelUp(level);
    }

    public static int getCurrentVersionCode() {
        return BaseKot.iJniCppToJava.getCurrentVersionCode();
    }

    public static int getPlatformVersionCode() {
        return BaseKot.iJniCppToJava.getPlatformVersionCode();
    }

    public static String getPlatformVersionName() {
        return BaseKot.iJniCppToJava.getPlatformVersionName();
    }

    public static void updateVersion(String updateUrl) {
        BaseKot.iJniCppToJava.updateVersion(updateUrl);
    }

    public static String GetDeviceMac() {
        return BaseKot.iJniCppToJava.GetDeviceMac();
    }

    public static boolean isNetworkAvailable() {
        return BaseKot.iJniCppToJava.isNetworkAvailable();
    }

    public static boolean isWifiAvailable() {
        return BaseKot.iJniCppToJava.isWifiAvailable();
    }

    public static String getDiffResourcePath() {
        return BaseKot.iJniCppToJava.getDiffResourcePath();
    }

    public static void clearPlatformLoginInfo() {
        BaseKot.iJniCppToJava.clearPlatformLoginInfo();
    }

    /**
     * Shared mutable statics: the version starts at 0 and the path starts as an empty string. No
     * method in this class reads or writes either one.
     */
    public static int static_runningVersion = 0;		//当前游戏版本号
    public static String static_downloadResourcePath = "";
    public static void changeAccount() {
        BaseKot.iJniCppToJava.changeAccount();
    }

    public static void KOTCrash(String msg) {
        BaseKot.iJniCppToJava.KOTCrash(msg);
    }

    public static void gameGC() {
        BaseKot.iJniCppToJava.gameGC();
    }

    public static void playVideo(String fileName) {
        BaseKot.iJniCppToJava.playVideo(fileName);
    }

    /**
     * Position and size are passed as given; their units and any bounds checks are left to the
     * delegate.
     */
    public static void openWebView(String url,int x,int y,int w,int h) {
        BaseKot.iJniCppToJava.openWebView(url,x,y,w,h);
    }

    public static void removeWebView() {
        BaseKot.iJniCppToJava.removeWebView();
    }

    public static void openURL(String url) {
        BaseKot.iJniCppToJava.openURL(url);
    }
}
