/*
 * Robolectric tests of the account SDK against a loopback AccountServer, starting from a bare game
 * activity. openLogin starts the login dialog through YDAccount and builds it from the started
 * intent. The helpers type into its forms and find the current fragment, the account-centre
 * WebView and the float-ball window among the window views. The callback turns every outcome into
 * a string in calls, such as "success:0" for a login. Tests follow each form, auto-login, phone
 * binding, adverts, the account centre's JS bridge and logout, with switching accounts relaunching
 * login from the latest game activity.
 */
package com.dataeye.ydaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.xyljy.R;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.jsbridge.JsBridge;
import com.dataeye.ydaccount.listener.YDAccountCallback;
import com.dataeye.ydaccount.net.AccountApi;
import com.dataeye.ydaccount.ui.AdvFragment;
import com.dataeye.ydaccount.ui.BannerView;
import com.dataeye.ydaccount.ui.BindPhoneFragment;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;

import loopback.AccountServer;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String APP_ID = "10001";
    static final String APP_KEY = "openkey10001";

    private AccountServer server;
    private Activity game;
    /**
     * Entries read "success:" plus the callback type, "cancel", or "error:code:type:message";
     * tests wait on these strings.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds the model from the latest success, read after waiting for it.
     */
    private YDAccountModel lastModel;

    private final YDAccountCallback callback = new YDAccountCallback() {
        public void onSuccess(int callbackType, YDAccountModel accountModel) {
            calls.add("success:" + callbackType);
            lastModel = accountModel;
        }

        public void onCancel() {
            calls.add("cancel");
        }

        public void onError(int errorCode, int callbackType, String errorMessage) {
            calls.add("error:" + errorCode + ":" + callbackType + ":" + errorMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        server = new AccountServer(APP_ID, APP_KEY);
        // Points every account request at the loopback server.
        AccountApi.baseUrl = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the login dialog as the game does and returns it once its first screen shows. */
    private LoginSDKActivity openLogin() throws Exception {
        YDAccount.login(game, APP_ID, APP_KEY, callback, YDAccount.ORIENTATION_PORTRAIT);
        // YDAccount.login starts LoginSDKActivity from the game, and Robolectric only records that
        // start, so the dialog is built here from the intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<LoginSDKActivity> controller = Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
        // Idling the main looper runs the posted work that puts the first screen in place.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void login(LoginSDKActivity activity, String userName, String password) {
        type(activity, R.id.username, userName);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login).performClick();
    }

    private Fragment currentScreen(Activity activity) {
        // The fragment in R.id.content is the screen now shown in the dialog.
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private WebView accountCentre() {
        for (View view : FreshProcess.windowViews()) {
            // The account centre is the window whose first child is a WebView; null means it is
            // closed.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof WebView) {
                return (WebView) ((ViewGroup) view).getChildAt(0);
            }
        }
        return null;
    }

    /** Whether a float-ball window, shown or hidden, is still added to the window manager. */
    private boolean ballWindowAdded() {
        // The ball's window still counts while hidden, because the icon view stays in the added
        // window.
        return FreshProcess.windowViews().stream().anyMatch(view -> view.findViewById(R.id.yd_fb_view_icon) != null);
    }

    /** Logs in an account that has a phone number, which closes the dialog and shows the ball. */
    private LoginSDKActivity loginWithPhone() throws Exception {
        // The server keeps the encoded password while the form gets the plain one.
        server.addAccount("player01", PasswordEncoder.encode("secret123"), "13800138000");
        LoginSDKActivity activity = openLogin();
        login(activity, "player01", "secret123");
        // A typed login reports callback type 0.
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        return activity;
    }

    @Test
    public void typedLoginReturnsUidRemembersAccountAndLogsInAutomaticallyNextTime() throws Exception {
        server.addAccount("player01", PasswordEncoder.encode("secret123"), "13800138000");
        LoginSDKActivity activity = openLogin();
        // Opening the dialog sends one activation, waited for before logging in.
        FreshProcess.waitFor(() -> server.activations() == 1);
        ((CheckBox) activity.findViewById(R.id.autologin)).setChecked(true);
        login(activity, "player01", "secret123");
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        assertEquals("100001", lastModel.getUid());
        assertTrue(activity.isFinishing());
        assertNotNull(FreshProcess.floatBall());

        calls.clear();
        // Reopening fills in the remembered name and logs in on its own, with no second activation
        // and still one float ball.
        LoginSDKActivity again = openLogin();
        assertEquals("player01", ((TextView) again.findViewById(R.id.username)).getText().toString());
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        assertEquals(1, server.activations());
        assertEquals(1, FreshProcess.floatBalls().size());
        // The ball's window uses the application overlay window type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) FreshProcess.floatBall().getLayoutParams()).type);
    }

    @Test
    public void rejectedLoginShowsTheErrorAndReportsIt() throws Exception {
        // This account has no phone, and the wrong password makes the server reject the login.
        server.addAccount("player01", PasswordEncoder.encode("secret123"), "");
        LoginSDKActivity activity = openLogin();
        login(activity, "player01", "wrongpass1");
        FreshProcess.waitFor(() -> !calls.isEmpty());
        // The rejection reports code 1001 with callback type 0, and the same message shows as a
        // toast.
        assertEquals("error:1001:0:密码错误", calls.get(0));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a rejected login so the player can try again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachFormStopsAtItsFirstEmptyField() throws Exception {
        LoginSDKActivity activity = openLogin();
        // Each empty submit sets the error on its form's first field, and no request reaches the
        // callback.
        activity.findViewById(R.id.login).performClick();
        assertEquals("请输入账号", ((EditText) activity.findViewById(R.id.username)).getError().toString());

        activity.findViewById(R.id.register).performClick();
        // Switching screens is a fragment transaction, so the looper is idled before the new
        // form's views can be found.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_regist).performClick();
        assertEquals("请输入账号", ((EditText) activity.findViewById(R.id.user)).getError().toString());

        activity.findViewById(R.id.goto_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.retrieve_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_code).performClick();
        assertEquals("手机不能为空", ((EditText) activity.findViewById(R.id.phone)).getError().toString());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void quickRegisterThenLogsIn() throws Exception {
        LoginSDKActivity activity = openLogin();
        activity.findViewById(R.id.quick_register).performClick();
        // Quick register reports type 3, then the automatic login reports 0.
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        assertEquals("success:3", calls.get(0));
        // The generated account name starts with "yd".
        assertTrue(lastModel.getAccountName().startsWith("yd"));
    }

    @Test
    public void registerThenLogsIn() throws Exception {
        LoginSDKActivity activity = openLogin();
        activity.findViewById(R.id.register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, R.id.user, "newuser01");
        type(activity, R.id.password, "abc12345");
        type(activity, R.id.password_temp, "abc12345");
        activity.findViewById(R.id.btn_regist).performClick();
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        // Registering reports type 1 before the login's 0.
        assertEquals("success:1", calls.get(0));
        assertEquals("newuser01", lastModel.getAccountName());
    }

    @Test
    public void retrievePasswordWithVerifyCodeThenLogsIn() throws Exception {
        server.addAccount("player01", PasswordEncoder.encode("oldpass12"), "13800138000");
        LoginSDKActivity activity = openLogin();
        activity.findViewById(R.id.retrieve_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, R.id.phone, "13800138000");
        activity.findViewById(R.id.btn_code).performClick();
        // The code is read from the server once it is issued, and the button is disabled while the
        // code is pending.
        FreshProcess.waitFor(() -> server.verifyCode("13800138000") != null && !activity.findViewById(R.id.btn_code).isEnabled());
        type(activity, R.id.verifyCode, server.verifyCode("13800138000"));
        type(activity, R.id.password, "newpass12");
        type(activity, R.id.password_temp, "newpass12");
        activity.findViewById(R.id.btn_confirm).performClick();
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        // Resetting the password reports type 2, then the login reports 0.
        assertEquals("success:2", calls.get(0));
        assertEquals("100001", lastModel.getUid());
    }

    @Test
    public void firstLoginOfTheDayWithoutPhoneAsksToBindOne() throws Exception {
        server.addAccount("player02", PasswordEncoder.encode("secret123"), "");
        LoginSDKActivity activity = openLogin();
        login(activity, "player02", "secret123");
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        // Without a phone, login still succeeds, but the dialog moves on to binding a phone and
        // shows no ball.
        assertTrue(currentScreen(activity) instanceof BindPhoneFragment);
        assertNull(FreshProcess.floatBall());
    }

    @Test
    public void configuredAdvertShowsAsBannerAfterLogin() throws Exception {
        server.addAdvert("adv01");
        server.addAccount("player01", PasswordEncoder.encode("secret123"), "13800138000");
        LoginSDKActivity activity = openLogin();
        // Advert images are preloaded into advBitmaps by id, and the test waits for that before
        // logging in.
        FreshProcess.waitFor(() -> LoginSDKActivity.advBitmaps.containsKey("adv01"));
        login(activity, "player01", "secret123");
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        assertTrue(currentScreen(activity) instanceof AdvFragment);
        BannerView<?> banner = (BannerView<?>) activity.findViewById(R.id.banner);
        // One configured advert gives the banner's pager exactly one page.
        assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void floatBallMenuOpensAccountCentreAndBridgeHandlersAnswerThePage() throws Exception {
        final List<String> switched = new ArrayList<>();
        // The switch callback receives the account being left, checked below as the logged-in
        // name.
        YDAccount.registerSwitchUserCallback(new YDAccountSwitchCallback() {
            public void callback(YDAccountModel accountModel) {
                switched.add(accountModel.getAccountName());
            }
        });
        loginWithPhone();
        FreshProcess.floatBall().findViewById(R.id.yd_menu_account_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = accountCentre();
        // The centre's address carries the user name and app id.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("userCenter.html?userName=player01&appID=10001"));
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface(JsBridge.NAME);

        // call takes a handler name, JSON arguments and a callback id. The answer is loaded back
        // as javascript:callback with the quoted id and then the JSON.
        bridge.call("getUserInfo", "{}", "7");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(page).getLastLoadedUrl();
        assertTrue(answer.startsWith("javascript:callback(\"7\","));
        // The JSON runs from the first '{' to just before the final ')', for example
        // callback("7",{"tel":"1"}) gives {"tel":"1"}.
        assertEquals("13800138000", new JSONObject(answer.substring(answer.indexOf('{'), answer.length() - 1)).getString("tel"));

        bridge.call("updateAccount", "{\"tel\":\"13900000000\"}", "8");
        shadowOf(Looper.getMainLooper()).idle();
        // updateAccount answers null, and the following getUserInfo shows the new number.
        assertEquals("javascript:callback(\"8\",null)", shadowOf(page).getLastLoadedUrl());
        bridge.call("getUserInfo", "{}", "9");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("13900000000"));

        bridge.call("close", "{}", "10");
        shadowOf(Looper.getMainLooper()).idle();
        // close removes the centre's window but leaves the ball.
        assertNull(accountCentre());
        assertNotNull(FreshProcess.floatBall());

        FreshProcess.floatBall().findViewById(R.id.yd_menu_account_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JsBridge reopened = (JsBridge) shadowOf(accountCentre()).getJavascriptInterface(JsBridge.NAME);
        reopened.call("switchAccount", "{}", "11");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("player01", switched.get(0));
        // Switching removes the ball and starts login again from the game activity.
        assertNull(FreshProcess.floatBall());
        Intent relogin = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginSDKActivity.class.getName(), relogin.getComponent().getClassName());

        calls.clear();
        LoginSDKActivity again = Robolectric.buildActivity(LoginSDKActivity.class, relogin).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        login(again, "player01", "secret123");
        FreshProcess.waitFor(() -> calls.contains("success:0"));
        // Logging in again after the switch leaves exactly one ball, not a second one.
        assertEquals(1, FreshProcess.floatBalls().size());
    }

    @Test
    public void bindGameUserIdReachesServerUntilLogout() throws Exception {
        loginWithPhone();
        // Binding succeeds while logged in, and the server receives both the game uid and the
        // account uid.
        assertTrue(YDAccount.bindGameUserId("role9"));
        FreshProcess.waitFor(() -> !server.bindings().isEmpty());
        assertEquals("role9", server.bindings().get(0).getString("gameUid"));
        assertEquals("100001", server.bindings().get(0).getString("uid"));

        YDAccount.logout(game);
        shadowOf(Looper.getMainLooper()).idle();
        // Logout removes the ball's window, after which binding returns false.
        assertFalse(ballWindowAdded());
        assertFalse(YDAccount.bindGameUserId("role9"));
    }

    @Test
    public void logoutBeforeAnyLoginRemovesTheHiddenBallWindow() throws Exception {
        LoginSDKActivity activity = openLogin();
        // Closing the dialog reports a cancel without logging in.
        activity.findViewById(R.id.iv_close).performClick();
        assertEquals("cancel", calls.get(0));
        YDAccount.logout(game);
        shadowOf(Looper.getMainLooper()).idle();
        // A ball window exists even before any login, and logout must remove it too.
        assertFalse(ballWindowAdded());
    }

    @Test
    public void switchAccountRelaunchesLoginFromTheGameActivityThatOpenedItLast() throws Exception {
        // The first dialog is opened from the original game activity and closed, then a new
        // GameActivity takes its place.
        openLogin().findViewById(R.id.iv_close).performClick();
        GameActivity recreated = Robolectric.buildActivity(GameActivity.class).setup().get();
        game = recreated;
        loginWithPhone();
        FreshProcess.floatBall().findViewById(R.id.yd_menu_account_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((JsBridge) shadowOf(accountCentre()).getJavascriptInterface(JsBridge.NAME)).call("switchAccount", "{}", "1");
        shadowOf(Looper.getMainLooper()).idle();
        // The new game activity started the login dialog and then the relaunch, so the relaunch is
        // its second intent.
        assertEquals(2, recreated.started.size());
        assertEquals(LoginSDKActivity.class.getName(), recreated.started.get(1).getComponent().getClassName());
    }

    /** A game activity that keeps the intents it starts. */
    public static class GameActivity extends Activity {
        /**
         * Records each intent before super, so Robolectric still logs the start as well.
         */
        final List<Intent> started = new ArrayList<>();

        @Override
        public void startActivity(Intent intent) {
            started.add(intent);
            super.startActivity(intent);
        }
    }

    @Test
    public void accountCentreOpensForeignLinksInTheBrowserAndRefreshesAfterALoadError() throws Exception {
        loginWithPhone();
        FreshProcess.floatBall().findViewById(R.id.yd_menu_account_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = accountCentre();
        String centre = shadowOf(page).getLastLoadedUrl();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link outside the account centre leaves the page where it was and opens the address
        // through a started activity instead.
        client.shouldOverrideUrlLoading(page, "https://elsewhere.example/page.html");
        assertEquals(centre, shadowOf(page).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/page.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // A link within the account centre loads inside the same WebView.
        client.shouldOverrideUrlLoading(page, "https://login.account-center.example/v2/mailList.html");
        assertEquals("https://login.account-center.example/v2/mailList.html", shadowOf(page).getLastLoadedUrl());

        // A load error replaces the centre's window with one holding a refresh button, the last
        // window added.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "offline", centre);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(accountCentre());
        View refresh = FreshProcess.windowViews().get(FreshProcess.windowViews().size() - 1).findViewById(R.id.refresh_id);
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Refresh reopens the centre at the address it had before the error.
        assertEquals(centre, shadowOf(accountCentre()).getLastLoadedUrl());
    }

    @Test
    public void advertScreenWithoutStoredAdvertsStillCloses() throws Exception {
        LoginSDKActivity activity = openLogin();
        // Opening the advert screen with no adverts stored must still give a close button that
        // finishes the dialog.
        LoginSDKActivity.startAdvFragment();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.adv_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
