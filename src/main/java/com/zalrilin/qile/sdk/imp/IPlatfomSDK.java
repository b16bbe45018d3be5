/*
 * Lists what the game activity forwards to a channel's SDK: the Activity lifecycle callbacks,
 * login and account state, role and level updates, sharing, recharge and exit.
 */
package com.zalrilin.qile.sdk.imp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What the game activity asks of a channel's platform SDK: its lifecycle, login, game data,
 * recharge and exit.
 */
public interface IPlatfomSDK {
    boolean userSDK();

    /**
     * Splash calls this in its onCreate, just before init.
     */
    void onCreat();

    void onStart();

    void onResume();

    void init();

    String getOpenid();

    String getToken();

    String getTimeStamp();

    /**
     * Splash passes its isChangeUser flag into this parameter.
     */
    void login(boolean autoLogin);

    void loginServer(String str_params);

    void recharge(String str_params);

    void roleRegister();

    void updateLevel(int level);

    void updateNickName(int pid, String nickName);

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onWindowFocusChanged(boolean hasFocus);

    /**
     * Overload that takes the recharge outcome and a message.
     */
    void rechargeResult(boolean result, String message);

    /**
     * Splash passes a result code, an order id and a game result through these three parameters.
     */
    void rechargeResult(int money, String unit, int gem);

    /**
     * Splash passes the share type, title, title URL, picture URI and content here, in that order.
     */
    void shareGame(String title, String explain, String description, String apkUrl, String iconUrl);

    void changeAccount();

    void paySuccess();

    boolean userCenter();

    void clearPlatformLoginInfo();

    void exitGame();

    boolean showPlatformExit();

    void showPlatformExitView();

    void uploadGameData(int type);

    void saveLoginInfo(String openid, String token, String timeStamp);

    void returnLogin();

    void shareGameCallback();

    void reloadConfig();
}
