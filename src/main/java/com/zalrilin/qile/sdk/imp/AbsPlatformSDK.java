/*
 * Base implementation of the platform SDK interface that per-channel subclasses extend: it keeps
 * the current role, server and purchase fields plus the SDK login credentials as shared mutable
 * state. loginServer and recharge parse a JSON string, copy its game object into these fields, and
 * then post integer type codes to pHandler, which calls the overridable uploadGameData with that
 * code. saveLoginInfo and returnLogin store or clear the credentials and forward them to native
 * code on the GL thread. Lifecycle and share hooks are empty defaults for subclasses to override.
 */
package com.zalrilin.qile.sdk.imp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalrilin.qile.CrashApplication;
import com.zalrilin.qile.JniHelper;
import com.zalrilin.qile.activity.BaseKot;
import com.zalrilin.qile.activity.Splash;
import com.zalrilin.qile.model.UploadUserData;
import com.zalrilin.qile.util.IsEmpty;
import com.zalrilin.qile.util.LogUtil;
import com.zalrilin.qile.util.ThreadPoolUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 这里是各平台sdk接口的实现基类
 */
public abstract class AbsPlatformSDK implements IPlatfomSDK{
    /**
     * Integer event codes used both as Message.what values for pHandler and as the argument passed
     * to uploadGameData.
     */
    public static final int TYPE_CREAT_ROLE = 1;    //创建角色
    public static final int TYPE_ENTER_SERVER = 2;    //进入服务器
    public static final int TYPE_UPDATE_LEVEL = 3;    //提升等级
    public static final int TYPE_SHOW_PAY = 4;    //展示充值
    public static final int TYPE_PAY_SUCCESS = 5;    //充值成功

    public String m_openId;   //openId
    public String m_roleId;    //游戏角色ID
    public String m_roleName;    //游戏角色名称,进入服务器时候 由于各SDK获取游戏参数时机不同 延迟上传
    public String m_roleLevel;    //游戏角色等级
    public String m_roleVip;    //游戏角色VIP等级
    public String m_serverId;    //游戏服务器ID
    public String m_serverName; //游戏服务器名称
    public String m_army_group_name ;//角色战队名称
    public String m_storeId;    //商品ID
    public String m_storeName;   //商品名称
    public String m_storePrice;   //商品价格
    public String m_channel;
    public String m_own_money; //货币数量
    public String m_own_gem; //游戏 角色 账户余额 元宝
    public String m_order; // 订单号
    public String m_change_gem; //充值获得的元宝数量
    public String m_additional_gem; //额外赠送的元宝数量
    public String m_extra; //扩展字段


    /**
     * Credentials start as empty strings rather than null, so the getters and the openId
     * comparison in recharge work before any login has been saved.
     */
    public String sdkOpenid = "";
    public String sdkToken = "";
    public String sdkTimeStamp = "";
    /**
     * Set by login and passed to native code with every credential update from saveLoginInfo and
     * returnLogin.
     */
    public boolean m_autoLogin;
    /**
     * 是否是在进入游戏时候触发的登录
     */
    public boolean isEnterServer;
    /**
     * Default answer for whether the channel has its own SDK account; recharge only runs the
     * account-change check when this returns true.
     */
    @Override
    public boolean userSDK() {
        return true;
    }

    /**
     * Returns null when the string is not valid JSON, when the object is empty (for example "{}"),
     * or when it lacks the game key, because getJSONObject throws and the exception is caught;
     * callers must check for null.
     */
    public JSONObject getGameParams(String str_params){
        JSONObject object=null;
        try {
            JSONObject jsonParams=new JSONObject(str_params);
            if(jsonParams.length()>0){
                object=jsonParams.getJSONObject(JniHelper.PARAMS_KEY_GAME);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
         return object;
    }
    @Override
    public void onCreat() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void init() {

    }

    @Override
    public String getOpenid() {
        return sdkOpenid;
    }

    @Override
    public String getToken() {
        return sdkToken;
    }

    @Override
    public String getTimeStamp() {
        return sdkTimeStamp;
    }

    /**
     * Clearing isEnterServer marks this login as happening before any server was entered, so a
     * later saveLoginInfo does not ask native code to return to the login screen.
     */
    @Override
    public void login(boolean autoLogin) {
        m_autoLogin = autoLogin;
        isEnterServer = false;
    }

    @Override
    public void loginServer(String  str_params) {
        // Set before parsing, so the flag stays true even when the parameters turn out to be
        // invalid.
        isEnterServer = true;
        JSONObject jsonParams=getGameParams(str_params);
        if (jsonParams == null) {
            LogUtil.i("PlatformSDK", "进入服务器获取参数异常");
            return;
        }
        LogUtil.i("PlatformSDK", "进入服务器游戏json : " + jsonParams.toString());
        try {
            // Logs every key and value only for diagnostics; any value that cannot be read as a
            // string aborts the method here, before any field is assigned.
            Iterator<String> itr = jsonParams.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String objData = jsonParams.getString(key);
                Log.i("PlatformSDK", "进入服务器获取游戏参数 : "+key+" = "+objData);
            }
            m_channel = jsonParams.getString(JniHelper.PARAMS_KEY_CHANNEL);
            m_roleId = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_ID);
            m_roleName = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_NAME);
            // A reported level of "0" is stored as "1": "0" becomes "1" and "5" stays "5".
            m_roleLevel = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_LEVEL).equals("0")?"1":jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_LEVEL);
            m_roleVip = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_VIP);
            m_serverId = jsonParams.getString(JniHelper.PARAMS_KEY_SERVER_ID);
            m_serverName = jsonParams.getString(JniHelper.PARAMS_KEY_SERVER_NAME);
            m_army_group_name = jsonParams.getString(JniHelper.PARAMS_KEY_ARMY_GROUP_NAME);
            m_own_gem = jsonParams.getString(JniHelper.PARAMS_KEY_OWN_GEM);
            // Polls on a pool thread once a second until m_roleName is non-empty, then hands the
            // upload to pHandler; the name is usually set just above, but an empty name waits for
            // updateNickName to fill it.
            ThreadPoolUtil.threadCachedPool().execute(new Runnable() {
                @Override
                public void run() {
                    while (true){
                        if(!IsEmpty.isEmpty(m_roleName)){
                            pHandler.sendEmptyMessage(TYPE_ENTER_SERVER);
                            return;
                        }else{
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i("PlatformSDK", "进入服务器获取参数异常");
        }
    }

    @Override
    public void recharge(String str_params) {
        // Unlike loginServer, this also reads the openId and the store and gem fields, and it does
        // not clamp a level of "0".
        JSONObject jsonParams=getGameParams(str_params);
        if (jsonParams == null) {
            LogUtil.i("PlatformSDK", "进入充值界面获取参数异常");
            return;
        }
        LogUtil.i("PlatformSDK", "进入充值界面游戏json : " + jsonParams.toString());
        try {
            Iterator<String> itr = jsonParams.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String objData = jsonParams.getString(key);
                Log.i("PlatformSDK", "进入充值界面游戏参数 : "+key+" = "+objData);
            }
            m_channel = jsonParams.getString(JniHelper.PARAMS_KEY_CHANNEL);
            m_openId = jsonParams.getString(JniHelper.PARAMS_KEY_OPENT_ID);
            m_roleId = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_ID);
            m_roleName = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_NAME);
            m_roleLevel = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_LEVEL);
            m_roleVip = jsonParams.getString(JniHelper.PARAMS_KEY_ROLE_VIP);
            m_serverId = jsonParams.getString(JniHelper.PARAMS_KEY_SERVER_ID);
            m_army_group_name = jsonParams.getString(JniHelper.PARAMS_KEY_ARMY_GROUP_NAME);
            m_own_gem  = jsonParams.getString(JniHelper.PARAMS_KEY_OWN_GEM);
            m_storeId = jsonParams.getString(JniHelper.PARAMS_KEY_STORE_ID);
            m_storeName= jsonParams.getString(JniHelper.PARAMS_KEY_STORE_NAME);
            m_storePrice = jsonParams.getString(JniHelper.PARAMS_KEY_STORE_PRICE);
            m_change_gem = jsonParams.getString(JniHelper.PARAMS_KEY_CHARGE_GEM);
            m_additional_gem = jsonParams.getString(JniHelper.PARAMS_KEY_ADDITIONAL_GEM);
            //各渠道自行实现 获取用户openid  如果账号有变动就操作
            if (!m_openId.equals(sdkOpenid) && userSDK()) {
                returnLogin();
            } else {
                pHandler.sendEmptyMessage(TYPE_SHOW_PAY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i("PlatformSDK", "进入充值界面获取参数异常");
        }
    }


    @Override
    public void roleRegister() {
        pHandler.sendEmptyMessage(TYPE_CREAT_ROLE);
    }

    @Override
    public void updateLevel(int level) {
        // Uses the same rule as loginServer: 0 becomes "1", so the upload never reports level
        // zero.
        m_roleLevel = String.valueOf(level).equals("0")?"1":String.valueOf(level);
        pHandler.sendEmptyMessage(TYPE_UPDATE_LEVEL);
    }
    @Override
    public void updateNickName(int pid, String nickName) {
        // Only stores the name and sends no event; the polling loop in loginServer picks it up if
        // it was waiting for an empty name.
        m_roleName = String.valueOf(nickName);

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onBackPressed() {

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void rechargeResult(boolean result, String message) {

    }

    @Override
    public void rechargeResult(int money, String unit, int gem) {

    }

    @Override
    public void shareGame(String title, String explain, String description, String apkUrl, String iconUrl) {

    }

    /**
     * With the default userCenter returning false, switching accounts always clears the
     * credentials through returnLogin.
     */
    @Override
    public void changeAccount() {
        if (!userCenter()) {
            returnLogin();
        }
    }

    @Override
    public void paySuccess() {
        pHandler.sendEmptyMessage(TYPE_PAY_SUCCESS);
    }

    @Override
    public boolean userCenter() {
        return false;
    }

    @Override
    public void clearPlatformLoginInfo(){
        // Resets only the flag; the stored credentials are left unchanged.
        isEnterServer = false;
    }
    @Override
    public void exitGame() {
        // Ends the game by finishing the activity held in the static Splash field.
        Splash.splash.finish();
    }

    @Override
    public boolean showPlatformExit() {
        return false;
    }

    @Override
    public void showPlatformExitView() {

    }

    public static final String CREAT_ROLE = "CREAT_ROLE";
    public static final String ENTER_SERVER = "ENTER_SERVER";
    public static final String UPDATE_LEVEL = "UPDATE_LEVEL";
    public static final String SHOW_PAY = "SHOW_PAY";
    public static final String PAY_SUCCESS = "PAY_SUCCESS";
    /**
     * Empty default; subclasses receive one of the TYPE_ codes here and report the current field
     * values to their platform.
     */
    @Override
    public void uploadGameData(int type){

    }
    //上传游戏数据
    public Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case AbsPlatformSDK.TYPE_CREAT_ROLE:
                    LogUtil.i("AbsPlatformSDK", "执行了TYPE_CREAT_ROLE");
                    uploadGameData(TYPE_CREAT_ROLE);
                    break;

                case AbsPlatformSDK.TYPE_ENTER_SERVER:
                    LogUtil.i("AbsPlatformSDK", "执行了TYPE_ENTER_SERVER");
                    uploadGameData(TYPE_ENTER_SERVER);
                    // Besides the channel upload, entering a server also reports the role and
                    // server id to UploadUserData.
                    UploadUserData.getInstance(BaseKot.baseKot).enterServer(m_roleId,m_serverId);

                    break;

                case AbsPlatformSDK.TYPE_UPDATE_LEVEL:
                    LogUtil.i("AbsPlatformSDK", "执行了TYPE_UPDATE_LEVEL");
                    uploadGameData(TYPE_UPDATE_LEVEL);
                    break;

                case AbsPlatformSDK.TYPE_SHOW_PAY:
                    LogUtil.i("AbsPlatformSDK", "执行了TYPE_SHOW_PAY");
                    uploadGameData(TYPE_SHOW_PAY);
                    break;

                case AbsPlatformSDK.TYPE_PAY_SUCCESS:
                    LogUtil.i("AbsPlatformSDK", "执行了TYPE_PAY_SUCCESS");
                    uploadGameData(TYPE_PAY_SUCCESS);
                    break;
            }
        }
    };


    @Override
    public void saveLoginInfo(String openid, String token,String timeStamp) {
        sdkOpenid = openid;
        sdkToken = token;
        sdkTimeStamp = timeStamp;
        LogUtil.i("PlatformSDK", "SDK登录参数openId = " + openid + " ,timesTamp = " + timeStamp);
        // The runnable reads the fields when it runs on the GL thread, so a later returnLogin
        // before it runs would make it send empty values.
        BaseKot.baseKot.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // When a login arrives after a server was entered, native code is first told to
                // return to login and then receives the new credentials.
                if(isEnterServer) JniHelper.returnLogin();
                JniHelper.saveLoginInfo(sdkOpenid, sdkToken,sdkTimeStamp,m_autoLogin);
            }
        });

        // Successful-login reporting is skipped for an empty openId; the crash report user id is
        // set only when both the app id and channel are configured.
        if (!IsEmpty.isEmpty(sdkOpenid)) {
            UploadUserData.getInstance(BaseKot.baseKot).loginSuccess(sdkOpenid);
            if (!IsEmpty.isEmpty(CrashApplication.app_bugly_id) && !IsEmpty.isEmpty(CrashApplication.app_bugly_channel)) {
                CrashReport.setUserId(sdkOpenid);
            }
        }
    }

    @Override
    public void returnLogin() {
        // Credentials are cleared before posting, so native code receives three empty strings
        // together with the current autoLogin flag.
        sdkOpenid = "";
        sdkToken = "";
        sdkTimeStamp = "";
        BaseKot.baseKot.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if(isEnterServer) JniHelper.returnLogin();
                JniHelper.saveLoginInfo(sdkOpenid, sdkToken,sdkTimeStamp,m_autoLogin);
            }
        });
    }

    @Override
    public void shareGameCallback(){
        // Forwards the share result to native code on the GL thread, as the other native calls
        // here do.
        BaseKot.baseKot.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JniHelper.shareGameCallback();
            }
        });
    }


    @Override
    public void reloadConfig(){
        // Native config reload must run on the GL thread, so it is posted there rather than called
        // directly.
        BaseKot.baseKot.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JniHelper.reloadConfig();
            }
        });
    }

}
