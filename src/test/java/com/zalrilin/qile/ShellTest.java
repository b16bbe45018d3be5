/*
 * Drives the shell's JniHelper entry points the way the native game does, under Robolectric,
 * against loopback game, account, pay and collector servers, and checks what comes back: native
 * callbacks, server records, tracked events and screens. setUp resets the SDKs' static state,
 * points every SDK endpoint at the loopback servers, captures System.out (native callbacks show
 * there as "[native] ..." lines), then launches the manifest's launcher activity. Tests that need
 * a session call login() first, since later calls use the uid it yields. Asynchronous results are
 * awaited with FreshProcess.waitFor, which keeps the main looper running while other threads work.
 */
package com.zalrilin.qile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravitor.pay.YdCheckoutActivity;
import com.dataeye.tracking.sdk.engine.core.UploadManager;
import com.dataeye.ydaccount.YDAccountModel;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;
import com.galrarex.GalraRexSDK;
import com.zalrilin.qile.sdk.PlatformApplication;

import com.bravitor.pay.Contants;
import com.bravitor.pay.YdPay;
import com.bravitor.xyljy.R;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.engine.core.PrefsManager;
import com.dataeye.ydaccount.net.AccountApi;
import com.zalrilin.qile.activity.BaseKot;
import com.zalrilin.qile.activity.Splash;
import com.zalrilin.qile.sdk.PlatformSDK;

import loopback.AccountServer;
import loopback.CollectorServer;
import loopback.GameServer;
import loopback.PayServer;
import support.FreshProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private GameServer gameServer;
    private AccountServer accountServer;
    private PayServer payServer;
    /**
     * Receives the tracking SDK's uploads; trackedEvent scans its events().
     */
    private CollectorServer collector;
    /**
     * Collects everything printed to System.out during one test and is never cleared, so checks
     * search the whole text so far.
     */
    private final ByteArrayOutputStream nativeOut = new ByteArrayOutputStream();
    /**
     * The real stdout, kept so tearDown can put it back.
     */
    private PrintStream systemOut;
    private Splash game;
    /**
     * Kept so tests can drive the activity's pause and resume lifecycle.
     */
    private ActivityController<? extends Splash> controller;

    @Before
    public void setUp() throws Exception {
        // Must run before the launch below, so that launch initialises the SDK singletons again
        // rather than reusing the previous test's.
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        gameServer = new GameServer(18090);
        // Account and pay servers are built with the same app id and key.
        accountServer = new AccountServer("10001", "openkey10001");
        payServer = new PayServer("10001", "openkey10001");
        collector = new CollectorServer(0);
        // Every redirect up to the stream swap must happen before the launch, because launching
        // already initialises tracking and pay (startShowsSplash... sees the pay server's
        // initalVerify request).
        AccountApi.baseUrl = accountServer.baseUrl();
        Contants.mIsDebug = true;
        Contants.DEBUG_MODE_HOST = payServer.baseUrl();
        // Saved under DC_CURRENT_HOST; the %1$s in the next line's format receives this host.
        PrefsManager.putString(app, "DC_CURRENT_HOST", collector.host());
        UploadManager.uploadUrlFormat = "http://%1$s/tracking/async"; // the loopback collector speaks plain HTTP
        systemOut = System.out;
        // The swap also happens before the launch so output printed while launching is captured;
        // autoflush makes println text visible to waitFor at once.
        System.setOut(new PrintStream(nativeOut, true));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is cast to a Splash subclass, so a launcher that is not a Splash
        // fails here; setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Splash.class), launch).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        // Restored before the servers stop, so a stop that throws still leaves stdout restored.
        System.setOut(systemOut);
        // Stopping frees port 18090 for the next test's GameServer.
        gameServer.stop();
        accountServer.stop();
        payServer.stop();
        collector.stop();
    }

    /** Sends the platform login as the native game does and logs in through the dialog. */
    private void login() throws Exception {
        // The server stores the password as PasswordEncoder encodes it, while the dialog is typed
        // the plain one.
        accountServer.addAccount("player01", PasswordEncoder.encode("secret123"), "13800138000");
        // This only starts the login activity; Robolectric records the intent without launching
        // it, so the next lines build that activity by hand.
        JniHelper.PlatformLogin(false);
        Intent dialog = shadowOf(game).getNextStartedActivity();
        LoginSDKActivity activity = Robolectric.buildActivity(LoginSDKActivity.class, dialog).setup().get();
        // Runs posted main-thread work so the dialog is ready before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.username)).setText("player01");
        ((EditText) activity.findViewById(R.id.password)).setText("secret123");
        activity.findViewById(R.id.login).performClick();
        // Login answers asynchronously; 100001 is the uid the server gives this first account, as
        // the assertions in other tests also expect.
        FreshProcess.waitFor(() -> nativeOut.toString().contains("[native] saveLoginInfo(uid=100001"));
    }

    /**
     * Builds {PARAMS_KEY_GAME: {k1: v1, ...}} from alternating keys and values, e.g. ("A", "1")
     * gives {<key>: {"A": "1"}}; an odd argument count throws at pairs[i + 1].
     */
    private static String allParams(String... pairs) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return new JSONObject().put(JniHelper.PARAMS_KEY_GAME, params).toString();
    }

    /**
     * A fixed role, role9 on server s1, where only the role name varies; an empty name is used to
     * hold back the enter-server record.
     */
    private static String enterServerParams(String roleName) throws Exception {
        return allParams("CHANNEL", "loopback", "PLAYER_ID", "role9", "ROLE_NAME", roleName, "PLAYER_LV", "0",
                "VIP_LV", "1", "SERVER_ID", "s1", "SERVER_NAME", "One", "ARMY_GROUP_NAME", "Red", "OWN_GEM", "10");
    }

    /** Uploads what tracking holds and returns the params of the first collected event of that id with that param. */
    private JSONObject trackedEvent(String eventId, String param) throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        final JSONObject[] found = new JSONObject[1];
        FreshProcess.waitFor(() -> {
            // Uploads again on each poll, since events may be stored after the previous upload;
            // the sleep gives the upload time to reach the collector before scanning.
            UploadManager.uploadAsync(RuntimeEnvironment.getApplication());
            Thread.sleep(100);
            for (JSONObject event : collector.events()) {
                // Both the account login and the role entry use _DESelf_Account_Login, so the
                // param (accountId or roleID) picks the right one.
                if (event.getString("eventId").equals(eventId) && event.getJSONObject("params").has(param)) {
                    found[0] = event.getJSONObject("params");
                    return true;
                }
            }
            return false;
        });
        // Never null here: if nothing matches, waitFor fails with "timed out" after 15 seconds.
        return found[0];
    }

    @Test
    public void startShowsSplashAndInitialisesTrackingAndPay() throws Exception {
        // The launch installs a PlatformSDK as the shared platform SDK.
        assertTrue(BaseKot.platfomSDK instanceof PlatformSDK);
        assertNotNull(game.findViewById(R.id.splash));
        assertTrue(DcSdk.initialized);
        assertEquals("http://127.0.0.1:18090", PlatformApplication.app_server_ip);
        // Pay initialisation is asynchronous; its verify request must reach the server before the
        // success flag is checked.
        FreshProcess.waitFor(() -> payServer.served("/pay/initalVerify.do"));
        assertTrue(YdPay.getInstance().isSDKInitSuccess());
        // Advancing the main looper's clock three seconds is enough for the splash view to be
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(game.findViewById(R.id.splash));
    }

    @Test
    public void platformLoginHandsTheAccountToTheNativeSide() throws Exception {
        login();
        // The uid, account name and phone the account server knows arrive as uid, extension and
        // extra.
        assertTrue(nativeOut.toString().contains("[native] saveLoginInfo(uid=100001, extension=player01, extra=13800138000, flag=false)"));
        // The game server logs a login record with the same uid as openid.
        FreshProcess.waitFor(() -> gameServer.records().contains("login {\"openid\":\"100001\"}"));
        assertEquals("100001", trackedEvent("_DESelf_Account_Login", "accountId").getString("accountId"));
    }

    @Test
    public void enterServerTracksBindsAndRecords() throws Exception {
        login();
        JniHelper.PlatformLoginServer(enterServerParams("Hero"));
        // Filtering on roleID skips the earlier account-login event that has the same id.
        JSONObject params = trackedEvent("_DESelf_Account_Login", "roleID");
        assertEquals("role9", params.getString("roleID"));
        assertEquals("s1", params.getString("serverID"));
        assertEquals("100001", params.getString("userID"));
        // Both records are needed: index 0 is the login record, index 1 the enter record.
        FreshProcess.waitFor(() -> !accountServer.bindings().isEmpty() && gameServer.records().size() == 2);
        assertEquals("role9", accountServer.bindings().get(0).getString("gameUid"));
        assertEquals("enter {\"roleid\":\"role9\",\"serverid\":\"s1\"}", gameServer.records().get(1));
    }

    @Test
    public void nicknameReleasesTheEnterServerRecordAndLevelUpKeepsTheLevel() throws Exception {
        login();
        // With an empty role name no enter record is sent yet.
        JniHelper.PlatformLoginServer(enterServerParams(""));
        // Gives any stray request time to arrive, so the single-record check means something.
        Thread.sleep(300);
        assertEquals(1, gameServer.records().size());
        // Setting the name releases the held enter record.
        JniHelper.PlatformUpdateNickName(1, "Hero");
        FreshProcess.waitFor(() -> gameServer.records().size() == 2);
        PlatformSDK sdk = (PlatformSDK) BaseKot.platfomSDK;
        assertEquals("Hero", sdk.m_roleName);
        assertEquals("1", sdk.m_roleLevel);
        // A real level is stored as text: 7 gives "7".
        JniHelper.PlatformLevelUp(7);
        assertEquals("7", sdk.m_roleLevel);
        // Level 0 does not set "0" but leaves "1", the same value the PLAYER_LV "0" above
        // produced.
        JniHelper.PlatformLevelUp(0);
        assertEquals("1", sdk.m_roleLevel);
    }

    @Test
    public void rechargeOrdersFromGameServerPaysAndTracksThePayment() throws Exception {
        // Added before login so the checkout lists this channel.
        payServer.addChannel("Z", "支付宝", "APP", "ZFB");
        login();
        FreshProcess.waitFor(() -> YdPay.getInstance().isSDKInitSuccess());
        // STORE_PRICE is in whole currency units.
        JniHelper.rechargeFixedGem(allParams("CHANNEL", "loopback", "OPENT_ID", "100001", "PLAYER_ID", "role9", "ROLE_NAME", "Hero",
                "PLAYER_LV", "3", "VIP_LV", "1", "SERVER_ID", "s1", "ARMY_GROUP_NAME", "Red", "OWN_GEM", "10",
                "STORE_PRICE", "6.5", "STORE_NAME", "60 gems", "CHARGE_GEM", "60", "ADDITIONAL_GEM", "6"));
        FreshProcess.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("Gs1-1", intent.getStringExtra("orderId"));
        // 650 is the 6.5 store price times 100, the price in hundredths.
        assertEquals(650, intent.getIntExtra("price", 0));
        final YdCheckoutActivity checkout = Robolectric.buildActivity(YdCheckoutActivity.class, intent).setup().get();
        final LinearLayout channels = (LinearLayout) checkout.findViewById(R.id.activity_user_order_info_channel_list);
        // The channel list is filled asynchronously from the pay server.
        FreshProcess.waitFor(() -> channels.getChildCount() > 0);
        // Presets the result the pay task reports for the next payment.
        PayTask.answerNextPayment("9000");
        channels.getChildAt(0).performClick();
        JSONObject payment = trackedEvent("_DESelf_Payment", "orderId");
        assertEquals("Gs1-1", payment.getString("orderId"));
        // The tracked amount is the store price, not the 650 in hundredths.
        assertEquals("6.5", payment.getString("currencyAmount"));
        assertEquals("CNY", payment.getString("currencyType"));
    }

    @Test
    public void gameCallsWithoutAllParamsAreRefusedWithoutCrashing() throws Exception {
        // "{}" lacks the PARAMS_KEY_GAME object; both calls must return without throwing, and the
        // recharge shows the failure toast.
        JniHelper.PlatformLoginServer("{}");
        JniHelper.rechargeFixedGem("{}");
        FreshProcess.waitFor(() -> "cp获取订单失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginGettersChangeAccountAndExit() throws Exception {
        login();
        // The getters return the values saveLoginInfo received as uid, extension and extra.
        assertTrue(JniHelper.userSDK());
        assertEquals("100001", JniHelper.getOpenID());
        assertEquals("player01", JniHelper.getToken());
        assertEquals("13800138000", JniHelper.getTimeStamp());
        JniHelper.PlatformLoginServer(enterServerParams("Hero"));
        PlatformSDK sdk = (PlatformSDK) BaseKot.platfomSDK;
        assertTrue(sdk.isEnterServer);
        // Clearing login info also drops the entered-server state.
        JniHelper.clearPlatformLoginInfo();
        assertFalse(sdk.isEnterServer);

        // Enters again so changeAccount has a session to end.
        JniHelper.PlatformLoginServer(enterServerParams("Hero"));
        JniHelper.changeAccount();
        // changeAccount sends empty login info to the native side, asks it to return to login,
        // clears the openid and removes the float ball.
        FreshProcess.waitFor(() -> nativeOut.toString().contains("[native] saveLoginInfo(uid=, extension=, extra="));
        assertTrue(nativeOut.toString().contains("[native] returnLogin()"));
        assertEquals("", JniHelper.getOpenID());
        assertNull(FreshProcess.floatBall());

        JniHelper.PlatformExitGame();
        // Exiting finishes the activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void versionDeviceAndNetworkGetters() throws Exception {
        assertEquals(1, JniHelper.getPlatformVersionCode());
        assertEquals("1.0", JniHelper.getPlatformVersionName());
        assertEquals(1, JniHelper.getCurrentVersionCode());
        // A nonzero running version overrides the platform's: at 0 the current code is 1, at 3 it
        // is 3.
        JniHelper.static_runningVersion = 3;
        assertEquals(3, JniHelper.getCurrentVersionCode());
        // Put back because JniHelper statics stay set from test to test.
        JniHelper.static_runningVersion = 0;
        assertNotNull(JniHelper.GetDeviceMac());
        JniHelper.static_downloadResourcePath = "/data/diff";
        assertEquals("/data/diff", JniHelper.getDiffResourcePath());

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(JniHelper.isWifiAvailable());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(JniHelper.isWifiAvailable());
        // With Wi-Fi disconnected and no mobile network the Wi-Fi check stays false.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        assertFalse(JniHelper.isWifiAvailable());
        // Yet the network check is still true, because it reads the active network, which is only
        // cleared next.
        assertTrue(JniHelper.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(JniHelper.isNetworkAvailable());

        JniHelper.openURL("https://example.com/notice");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/notice", browser.getDataString());

        JniHelper.gameGC();
        // The memory report is logged asynchronously as two entries under that tag.
        FreshProcess.waitFor(() -> ShadowLog.getLogsForTag("PrintProcessMemory").size() == 2);
    }

    @Test
    public void updateDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        JniHelper.updateVersion(gameServer.baseUrl() + "/update/qile.apk");
        // The progress dialog shows at once, before the download on another thread finishes.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        FreshProcess.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The saved file has exactly the length the game server serves.
        assertEquals(gameServer.updateFileLength(), new File(installer.getData().getPath()).length());
        // After the download the dialog is at 100 and dismissed.
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webViewOpensClosesOnBackAndOnRemove() throws Exception {
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        // The web view is appended after the existing children, at this index.
        int before = content.getChildCount();
        // Arguments are x, y, width and height; y = 20 becomes the top margin.
        JniHelper.openWebView(gameServer.baseUrl() + "/notice.html", 10, 20, 300, 200);
        WebView web = (WebView) content.getChildAt(before);
        assertEquals(gameServer.baseUrl() + "/notice.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(20, ((FrameLayout.LayoutParams) web.getLayoutParams()).topMargin);
        // The back key is consumed and removes the web view.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(before, content.getChildCount());

        JniHelper.openWebView(gameServer.baseUrl() + "/notice.html", 0, 0, 300, 200);
        assertEquals(before + 1, content.getChildCount());
        JniHelper.removeWebView();
        assertEquals(before, content.getChildCount());
        // removeWebView also clears the activity's reference.
        assertNull(game.loadWebView);
    }

    @Test
    public void videoFinishCallsTheNativeSideBack() throws Exception {
        // Every media source reports a 1000 ms length with no preparation delay, so two seconds
        // plays past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        JniHelper.playVideo("opening.mp4");
        assertNotNull(game.m_videoView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // On completion the video view is removed and the native callback follows.
        assertNull(game.m_videoView);
        FreshProcess.waitFor(() -> nativeOut.toString().contains("[native] playVideoCallback()"));
    }

    @Test
    public void kotCrashShowsTheCrashDialog() throws Exception {
        JniHelper.KOTCrash("script error at line 3");
        // The dialog's message is exactly the string passed to KOTCrash.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("游戏异常", dialog.getTitle().toString());
        assertEquals("script error at line 3", dialog.getMessage().toString());
        assertEquals("确定", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pauseAndResumeReachTheFloatBall() throws Exception {
        login();
        assertNotNull(FreshProcess.floatBall());
        controller.pause();
        // The float ball is hidden and shown by posted work, so the looper must run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FreshProcess.floatBall());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FreshProcess.floatBall());
    }

    @Test
    public void facadeCallsThatTheShellDoesNotMake() throws Exception {
        // Init with a null context returns false.
        assertFalse(GalraRexSDK.init(null, "a", "b", "c", "d"));
        final List<String> switched = new ArrayList<>();
        // A callback registered through the facade is the one LoginSDKActivity calls when the user
        // switches.
        GalraRexSDK.ydAccountRegisterSwitchUserCallback(model -> switched.add(model.getAccountName()));
        YDAccountModel left = new YDAccountModel();
        left.setAccountName("player01");
        LoginSDKActivity.getSwitchCallback().callback(left);
        assertEquals("player01", switched.get(0));

        login();
        // Logging out through the facade removes the float ball.
        GalraRexSDK.ydAccountLogout(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FreshProcess.floatBall());

        // The product price 600 is in hundredths and shows as 6.00.
        payServer.addProduct("gem60", 600);
        payServer.addChannel("Z", "支付宝", "APP", "ZFB");
        FreshProcess.waitFor(() -> YdPay.getInstance().isSDKInitSuccess());
        // Set before paying so the checkout shows this title.
        GalraRexSDK.setPayTitle("Gem Shop");
        GalraRexSDK.ydPayFixed(game, "ORD9", "60 gems", "100001", "gem60", "", (status, msg) -> { });
        YdCheckoutActivity checkout = Robolectric.buildActivity(YdCheckoutActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The title is filled in asynchronously.
        FreshProcess.waitFor(() -> ((TextView) checkout.findViewById(R.id.title_text)).getText().length() > 0);
        assertEquals("Gem Shop", ((TextView) checkout.findViewById(R.id.title_text)).getText().toString());
        assertEquals("6.00元", ((TextView) checkout.findViewById(R.id.activity_user_order_info_price)).getText().toString());
    }
}
