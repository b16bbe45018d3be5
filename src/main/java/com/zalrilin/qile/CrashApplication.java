/*
 * On create, reads the Bugly app id and channel from manifest meta-data into static fields and
 * starts Bugly crash reporting only when both are set. It then installs itself as the default
 * uncaught-exception handler. On a crash it logs, shows a toast from a fresh looper thread, and
 * passes the crash on to the handler that was installed before it.
 */
package com.zalrilin.qile;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalrilin.qile.util.IsEmpty;
import com.zalrilin.qile.util.LogUtil;

/**
 * Reads the settings the manifest gives in meta-data and catches crashes: a crash shows the
 * crashhandler_show text before the process ends the usual way.
 */
public class CrashApplication extends Application implements Thread.UncaughtExceptionHandler {
    public static String app_bugly_id;
    public static String app_bugly_channel;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // These public statics are set here, before any activity of the app is created.
        app_bugly_id = getParam("app_bugly_id");
        app_bugly_channel = getParam("app_bugly_channel");
        // IsEmpty also treats the text "null" as missing, so meta-data written as null skips
        // Bugly.
        if (!IsEmpty.isEmpty(app_bugly_id) && !IsEmpty.isEmpty(app_bugly_channel)) {
            CrashReport.initCrashReport(this, app_bugly_id, false);
        }
        // The previous handler is captured before replacing it; read afterwards it would be this
        // object, and uncaughtException would call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** The manifest meta-data value of name, as text; null when it is absent. */
    public String getParam(String name) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; values are turned into
            // text, so a numeric value 12345 comes back as "12345".
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        LogUtil.i("CrashApplication", "crash: " + ex);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A toast needs a Looper on its thread, so a new thread prepares one and loops to
                // keep the toast alive instead of relying on the crashed thread.
                Looper.prepare();
                Toast.makeText(CrashApplication.this, getString(R.string.crashhandler_show), Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();
        if (defaultHandler != null) {
            // Chaining to the saved handler lets the process end as it would without this class;
            // the toast thread has only as long as that takes.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
