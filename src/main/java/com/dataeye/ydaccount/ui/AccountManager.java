/*
 * Keeps the signed-in account as a JSON string under the "cur_account" preference and carries out
 * the account edits, logout and info requests that arrive from the web page's JS handlers. Each
 * edit reads that JSON, starting from an empty object when nothing is stored, and changes one
 * field. It then writes the record to the "account_password" JSON store keyed by uid and back to
 * "cur_account". Last, it posts a what = 4 message carrying the JsCallback to the shared Handler.
 * Close requests go to the same Handler as what = 0. The Activity, Handler and Context are static,
 * so every instance sees the values from the latest getInstance call that built a new object.
 */
package com.dataeye.ydaccount.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dataeye.ydaccount.YDAccountModel;
import com.dataeye.ydaccount.YDAccountSwitchCallback;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.jsbridge.JsCallback;
import com.dataeye.ydaccount.util.AppConfig;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.YdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    private static AccountManager instance = null;
    /**
     * Receives what = 0 (close) and what = 4 (answer a JS callback) messages from every method
     * here.
     */
    private static Handler handler;
    /**
     * Public and static: holds whichever Activity was passed to the most recent constructor call.
     */
    public static Activity activity;
    public static Context context;
    public static String cachedAppId = "";
    public static String cachedOpenKey = "";

    /**
     * Overwrites the static handler and activity, so an instance made earlier also starts using
     * the new ones.
     */
    private AccountManager(Activity activity, Handler handler) {

        AccountManager.handler = handler;
        AccountManager.activity = activity;
        context = activity.getApplicationContext();
    }

    /**
     * A cached instance is reused only when both arguments are the very same objects as last time
     * (reference comparison). A recreated Activity or a new Handler therefore yields a fresh
     * instance.
     */
    public static AccountManager getInstance(Activity activity, Handler handler) {

        if (null == instance || activity != AccountManager.activity || handler != AccountManager.handler) {
            instance = new AccountManager(activity, handler);
        }
        return instance;
    }

    /**
     * 发送切换退出通知
     */
    public void sendCloseMessage(JsCallback jsCallback) {
        // Posts only what = 0, the same message FloatWebWindow.notifyClose sends. The callback is
        // not attached to it.
        Message message = new Message();
        message.what = 0;

        handler.sendMessage(message);
    }

    /**
     * 修改密码
     */
    public void updatePassword(JsCallback jsCallback, String password) {

        // With no stored account the parse starts from an empty object, so the record written back
        // holds only the new field.
        try {

            String account = PrefsUtils.getString("cur_account", "{}");
            YdLogger.logIfEnabled("cur_account_info loaded");
            JSONObject accountInfoObject = new JSONObject(account);
            // put replaces any existing "passwd" value in the record.
            accountInfoObject.put("passwd", password);

            // 存储帐号信息
            PrefsUtils.putJsonItem("account_password", accountInfoObject.optString("uid"), accountInfoObject);

            // 缓存当前用户信息
            PrefsUtils.putString("cur_account", accountInfoObject.toString());

            // A what = 4 message with callbackMethod "callback" but no "param" entry, so the reply
            // carries no account data.
            Message message = new Message();
            message.obj = jsCallback;
            message.what = 4;

            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            message.setData(bundle);

            handler.sendMessage(message);
        } catch (JSONException e) {
            // If the stored JSON fails to parse, nothing is written and no message is posted, so
            // the page's callback gets no reply.
            e.printStackTrace();
        }
    }

    /**
     * 退出帐号
     */
    public void logout(JsCallback jsCallback) {

        // The current account is read before the steps below clear it, so the switch callback can
        // still receive the old uid, password, phone and name.
        try {
            String account = PrefsUtils.getString("cur_account", "{}");
            YdLogger.logIfEnabled("cur_account_info loaded");
            JSONObject accountInfoObject = new JSONObject(account);

            // 关闭页面
            sendCloseMessage(jsCallback);

            // Runs right after the close message is queued. The Handler processes that message
            // later, not before this call.
            LoginSDKActivity.logout(activity);

            // 清空当前用户信息
            PrefsUtils.putString("cur_account", "{}");
            // Clears the auto-login flag along with the account record.
            PrefsUtils.putBoolean("auto_logined", false);

            /**
             * 切换状态回调
             */
            YDAccountSwitchCallback callback = LoginSDKActivity.getSwitchCallback();
            // The switch callback is optional; without one the logout and restart still happen.
            if(callback != null){

                // Keys missing from the stored record become empty strings through optString.
                YDAccountModel accountModel = new YDAccountModel();
                if(accountInfoObject != null){
                    accountModel.setUid(accountInfoObject.optString("uid")); // 帐号唯一ID
                    accountModel.setPassword(accountInfoObject.optString("passwd")); // 帐号密码
                    accountModel.setPhoneNumber(accountInfoObject.optString("tel")); // 帐号手机号码
                    accountModel.setAccountName(accountInfoObject.optString("userName")); // 帐号名
                }
                callback.callback(accountModel);
            }

            //重新拉起切换Activity
            LoginSDKActivity.start(activity, AppConfig.getAppId(), AppConfig.getAppKey(), LoginSDKActivity.getLoginCallback(), LoginSDKActivity.getOrientation());
        } catch (Exception ex) {
            // Any failure part-way leaves the earlier steps in place, for example the account
            // cleared but the login Activity not restarted.
            ex.printStackTrace();
        }
    }

    /**
     * 修改手机号
     */
    public void updatePhone(JsCallback jsCallback, String phone) {

        // Same read, modify, write and reply sequence as updatePassword, applied to the "tel"
        // field.
        try {

            String account = PrefsUtils.getString("cur_account", "{}");
            JSONObject accountInfoObject = new JSONObject(account);
            accountInfoObject.put("tel", phone);

            // 存储帐号信息
            PrefsUtils.putJsonItem("account_password", accountInfoObject.optString("uid"), accountInfoObject);

            // 缓存当前用户信息
            PrefsUtils.putString("cur_account", accountInfoObject.toString());

            // Replies with no "param" entry, like the other update methods.
            Message message = new Message();
            message.obj = jsCallback;
            message.what = 4;

            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            message.setData(bundle);

            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers getUserInfo by building a fresh JSON with selected account fields plus app config,
     * rather than returning the stored record. The stored password is left out.
     */
    public void sendAccountInfo(JsCallback jsCallback) {

        try {
            String account = PrefsUtils.getString("cur_account", "{}");
            JSONObject accountInfoObject = new JSONObject(account);
            String userName = accountInfoObject.optString("userName");
            String tel = accountInfoObject.optString("tel");
            String uid = accountInfoObject.optString("uid");
            String appID = AppConfig.getAppId();
            String openKey = AppConfig.getAppKey();
            // Read from the flag that logout clears and the page's setAutoLogin handler sets.
            boolean isAutoLogin = PrefsUtils.getBoolean("auto_logined", false);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userName);
            jsonObject.put("appID", appID);
            jsonObject.put("platform", "android");
            jsonObject.put("openKey", openKey);
            // Sent as a number: true becomes 1 and false becomes 0.
            jsonObject.put("autoLogin", (isAutoLogin ? 1 : 0));
            jsonObject.put("tel", tel);
            jsonObject.put("uid", uid);

            Message message = new Message();
            message.obj = jsCallback;
            message.what = 4;

            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            // Unlike the update methods, this reply includes a "param" string holding the built
            // JSON.
            bundle.putString("param", jsonObject.toString());

            message.setData(bundle);
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as updatePassword, applied to the "userName" field.
     */
    public void updateUserName(JsCallback jsCallback, String userName) {

        try {

            String account = PrefsUtils.getString("cur_account", "{}");
            JSONObject accountInfoObject = new JSONObject(account);
            accountInfoObject.put("userName", userName);

            // 存储帐号信息
            PrefsUtils.putJsonItem("account_password", accountInfoObject.optString("uid"), accountInfoObject);

            // 缓存当前用户信息
            PrefsUtils.putString("cur_account", accountInfoObject.toString());

            Message message = new Message();
            message.obj = jsCallback;
            message.what = 4;

            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            message.setData(bundle);

            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
