/*
 * Under Robolectric, redirects the SDK endpoints to loopback servers as ShellTest does, launches
 * the manifest's launcher activity, makes the native game's first login call and prints every
 * visible text view of the screen that call starts. Unlike ShellTest it neither resets SDK state
 * nor captures System.out, so native callbacks print to the console.
 */
package com.zalrilin.qile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravitor.pay.Contants;
import com.dataeye.tracking.sdk.engine.core.PrefsManager;
import com.dataeye.tracking.sdk.engine.core.UploadManager;
import com.dataeye.ydaccount.net.AccountApi;

import loopback.AccountServer;
import loopback.CollectorServer;
import loopback.GameServer;
import loopback.PayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start on Robolectric (not a test): brings the stand-in servers up, launches the
 * manifest's launcher activity, plays the native game's opening call, JniHelper.PlatformLogin, and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    /**
     * Runs as a test only so Robolectric can supply the Application and activities.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServer gameServer = new GameServer(18090);
        AccountServer accountServer = new AccountServer("10001", "openkey10001");
        PayServer payServer = new PayServer("10001", "openkey10001");
        CollectorServer collector = new CollectorServer(0);
        AccountApi.baseUrl = accountServer.baseUrl();
        Contants.mIsDebug = true;
        Contants.DEBUG_MODE_HOST = payServer.baseUrl();
        PrefsManager.putString(app, "DC_CURRENT_HOST", collector.host());
        UploadManager.uploadUrlFormat = "http://%1$s/tracking/async"; // the loopback collector speaks plain HTTP

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity game = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + game.getClass().getName() + "; the native game calls JniHelper.PlatformLogin(false)");
        JniHelper.PlatformLogin(false);
        // Robolectric records the started intent without launching it, so the screen is built by
        // hand from it.
        Intent next = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets the screen finish its posted setup before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The screen shows " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
        // A stop that throws skips the remaining stops; the servers are not stopped if an earlier
        // step throws.
        for (AutoCloseable s : new AutoCloseable[]{gameServer::stop, accountServer::stop, payServer::stop, collector::stop}) {
            s.close();
        }
    }

    /**
     * Depth first; an invisible view hides its whole subtree, and an empty TextView (EditText and
     * Button included) prints its hint in parentheses, e.g. hint "name" gives "(name)" and no hint
     * gives "(null)".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
