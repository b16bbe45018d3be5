/*
 * An activity that lays a full-screen splash view over the window's content, removes it after
 * SPLASH_MILLIS, and starts the platform SDK through onCreat and then init. Each lifecycle
 * callback first runs the Activity's own handling and then forwards the same arguments to
 * platfomSDK. Each game-facing platform method maps onto one platfomSDK call. The static splash
 * field exposes the newest created instance to other code.
 */
package com.zalrilin.qile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalrilin.qile.R;

/**
 * The game's activity and the launcher: shows the splash image over the game view for a moment,
 * starts the platform SDK, and hands the game's platform calls and every lifecycle step to it.
 */
public class Splash extends BaseKot {
    public static Splash splash;
    private static final long SPLASH_MILLIS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate overwrites this with the newest instance; nothing here clears it.
        splash = this;
        final View splashView = getLayoutInflater().inflate(R.layout.twzw_splash, null);
        // addContentView stacks the splash above the existing content instead of replacing it, so
        // the game view is built underneath while the splash shows.
        addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // After 2000 ms the splash is taken off its parent; posting through the view runs the
        // removal on the UI thread.
        splashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
        }, SPLASH_MILLIS);
        // The SDK gets its create step before init, and both run after the splash is in place.
        platfomSDK.onCreat();
        platfomSDK.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        platfomSDK.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        platfomSDK.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        platfomSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        platfomSDK.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        platfomSDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platfomSDK.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platfomSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platfomSDK.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the Activity's default back handling, which can finish it, has
        // already run when the SDK is told.
        super.onBackPressed();
        platfomSDK.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platfomSDK.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The SDK writes into the same Bundle after the Activity has saved its own state, so its
        // keys sit alongside the system's.
        super.onSaveInstanceState(outState);
        platfomSDK.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        platfomSDK.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        platfomSDK.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean userSDK() {
        return platfomSDK.userSDK();
    }

    @Override
    public void PlatformLevelUp(int level) {
        // The game's level-up maps onto updateLevel.
        platfomSDK.updateLevel(level);
    }

    @Override
    public void PlatformLogin(boolean isChangeUser) {
        // isChangeUser goes into the login parameter that the interface names autoLogin.
        platfomSDK.login(isChangeUser);
    }

    @Override
    public void changeAccount() {
        platfomSDK.changeAccount();
    }

    @Override
    public void PlatformUpdateNickName(int userKey, String nickName) {
        platfomSDK.updateNickName(userKey, nickName);
    }

    @Override
    public void PlatformExitGame() {
        platfomSDK.exitGame();
    }

    @Override
    public void shareGame(String type, String title, String titleUrl, String attachPicUri, String shareContent) {
        // Arguments pass through in order, so type, title, titleUrl, attachPicUri and shareContent
        // arrive as the interface's title, explain, description, apkUrl and iconUrl.
        platfomSDK.shareGame(type, title, titleUrl, attachPicUri, shareContent);
    }

    @Override
    public boolean showExitGameAlert() {
        // The answer comes straight from showPlatformExit.
        return platfomSDK.showPlatformExit();
    }

    @Override
    public void PlatformLoginServer(String strInfo) {
        platfomSDK.loginServer(strInfo);
    }

    @Override
    public String getTimeStamp() {
        return platfomSDK.getTimeStamp();
    }

    @Override
    public String getToken() {
        return platfomSDK.getToken();
    }

    @Override
    public void PlatformRechargeResult(boolean result, String errorMessage) {
        // Selects the boolean and String overload of rechargeResult.
        platfomSDK.rechargeResult(result, errorMessage);
    }

    @Override
    public void clearPlatformLoginInfo() {
        platfomSDK.clearPlatformLoginInfo();
    }

    @Override
    public String getOpenID() {
        // getOpenID maps onto getOpenid.
        return platfomSDK.getOpenid();
    }

    @Override
    public void rechargeFixedGem(String ratio) {
        // The ratio text is passed as recharge's whole parameter string.
        platfomSDK.recharge(ratio);
    }

    @Override
    public void rechargeResultCallback(int result, String orderid, int gameResult) {
        // result, orderid and gameResult reach the int, String, int overload, whose parameters the
        // interface names money, unit and gem.
        platfomSDK.rechargeResult(result, orderid, gameResult);
    }
}
