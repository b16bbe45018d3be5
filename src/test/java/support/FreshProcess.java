package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bravitor.pay.YdPay;
import com.bravitor.xyljy.R;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.engine.core.EventLogStore;
import com.dataeye.tracking.sdk.engine.core.PrefsManager;
import com.dataeye.tracking.sdk.engine.core.UidManager;
import com.dataeye.tracking.sdk.engine.core.UploadManager;
import com.dataeye.tracking.sdk.engine.core.UploadScheduler;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.net.AccountApi;
import com.dataeye.ydaccount.ui.AccountManager;
import com.dataeye.ydaccount.ui.FloatBallView;
import com.dataeye.ydaccount.ui.FloatWebWindow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Robolectric keeps static fields from test to test; these calls drop the SDKs' in-memory state,
 * as a new process would.
 */
public class FreshProcess {
    /**
     * Run this before the next activity is built. The scheduler stops first so it cannot touch
     * tracking state while that state is cleared.
     */
    public static void reset() throws Exception {
        UploadScheduler.stop();
        DcSdk.initialized = false;
        setStatic(EventLogStore.class, "instance", null);
        setStatic(PrefsManager.class, "prefs", null);
        setStatic(UidManager.class, "uid", "not-loaded");
        setStatic(UploadManager.class, "failureCount", 0);
        for (Class<?> type : new Class<?>[]{AccountApi.class, FloatBallView.class, FloatWebWindow.class, AccountManager.class, YdPay.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(YdPay.class, "sdkInited", false);
        // advBitmaps is a static collection, so it is cleared in place.
        LoginSDKActivity.advBitmaps.clear();
    }

    /**
     * Fields are found by name. If an SDK field is renamed, this throws NoSuchFieldException and
     * every test fails in setUp.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main thread until the condition holds, while other threads and servers work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that stays false for 15 seconds fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round idles the main looper so callbacks posted by worker threads run. The idle
            // after success runs whatever the last step posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views added to the application's window manager, such as the float ball and the account centre. */
    public static List<View> windowViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The float ball windows that show. */
    public static List<View> floatBalls() {
        List<View> balls = new ArrayList<>();
        for (View view : windowViews()) {
            // Only visible windows containing the icon count, so a hidden ball reads as no ball.
            if (view.getVisibility() == View.VISIBLE && view.findViewById(R.id.yd_fb_view_icon) != null) {
                balls.add(view);
            }
        }
        return balls;
    }

    /** The float ball's window when it shows, else null. */
    public static View floatBall() {
        List<View> balls = floatBalls();
        return balls.isEmpty() ? null : balls.get(0);
    }
}
