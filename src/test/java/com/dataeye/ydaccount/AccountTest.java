package com.dataeye.ydaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.xyljy.R;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.jsbridge.JsBridge;
import com.dataeye.ydaccount.listener.YDAccountCallback;
import com.dataeye.ydaccount.net.AccountApi;
import com.dataeye.ydaccount.ui.AccountManager;
import com.dataeye.ydaccount.ui.AdvFragment;
import com.dataeye.ydaccount.ui.BannerView;
import com.dataeye.ydaccount.ui.BindPhoneFragment;
import com.dataeye.ydaccount.ui.FloatBallView;
import com.dataeye.ydaccount.ui.FloatWebWindow;
import com.dataeye.ydaccount.util.crypto.PasswordEncoder;

import loopback.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String APP_ID = "10001";
    static final String APP_KEY = "openkey10001";

    private AccountServer server;
    private Activity game;
    private final List<String> calls = new ArrayList<>();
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
        for (Class<?> type : new Class<?>[]{AccountApi.class, FloatBallView.class, FloatWebWindow.class, AccountManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new AccountServer(APP_ID, APP_KEY);
        AccountApi.baseUrl = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main thread until the condition holds, while requests go over loopback. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login dialog as the game does and returns it once its first screen shows. */
    private LoginSDKActivity openLogin() throws Exception {
        YDAccount.login(game, APP_ID, APP_KEY, callback, YDAccount.ORIENTATION_PORTRAIT);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<LoginSDKActivity> controller = Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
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

    private boolean floatBallShowing() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getVisibility() == View.VISIBLE && view.findViewById(R.id.yd_fb_view_icon) != null) {
                return true;
            }
        }
        return false;
    }

    private Fragment currentScreen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void typedLoginReturnsUidRemembersAccountAndShowsFloatBall() throws Exception {
        server.addAccount("player01", PasswordEncoder.encode("secret123"), "13800138000");
        LoginSDKActivity activity = openLogin();
        login(activity, "player01", "secret123");
        waitFor(() -> calls.contains("success:0"));
        assertEquals("100001", lastModel.getUid());
        assertTrue(activity.isFinishing());
        assertTrue(floatBallShowing());

        LoginSDKActivity again = openLogin();
        assertEquals("player01", ((TextView) again.findViewById(R.id.username)).getText().toString());
    }
}
