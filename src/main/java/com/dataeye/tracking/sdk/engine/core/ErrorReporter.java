/*
 * Installs a process-wide uncaught exception handler that chains to the handler present when it
 * was installed. install() records the application context on every call and creates the single
 * instance only once, and only from an Activity. uncaughtException keeps the crashing thread and
 * throwable and hands them to the previous default handler, so normal crash handling still runs.
 * reportError turns a throwable's stack trace into an error-report event.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dataeye.tracking.sdk.device.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
    private static ErrorReporter instance;
    private static Context appContext;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private Throwable crashCause;
    private Thread crashThread;

    /**
     * Reads the current default handler before replacing it, so the crash can still be passed
     * along that chain.
     */
    public ErrorReporter(Application app)
    {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void install(Context ctx)
    {
        appContext = ctx.getApplicationContext();
        // A handler is installed only when the first context passed in is an Activity. Other
        // contexts only update appContext, which keeps the application context.
        if (instance == null && ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            instance = new ErrorReporter(activity.getApplication());
        }
    }

    /**
     * The title is the first line of the printed stack trace, normally the exception class and
     * message. If no newline appears after position 0, the throwable's message is used instead.
     * The full trace goes into content, and every field is passed through SdkUtils.toSafeString.
     */
    private static void reportError(Throwable error)
    {
        Map<String,String> errorParams = new HashMap<>();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);

        StringBuffer errorReport = sw.getBuffer();
        int pos = errorReport.toString().indexOf("\n");

        errorParams.put("errorTime", "" + SdkUtils.currentTime());

        if (pos > 0) {
            errorParams.put("title", SdkUtils.toSafeString(errorReport.toString().substring(0, pos)));
        }
        else {
            errorParams.put("title", SdkUtils.toSafeString(error.getMessage()));
        }

        errorParams.put("content", SdkUtils.toSafeString(errorReport.toString()));

        // 通过EventReporter上报异常
        EventReporter.onEvent("_DESelf_ErrorReport", errorParams);

        DcLogger.logMessage("Invoke ErrorHandler.fetchErrorReport success!");
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        this.crashThread = thread;
        this.crashCause = ex;
        try {
            if (("ADT".equals("APP"))) {
                reportError(ex);

                UploadManager.uploadAsync(appContext);
                Thread.sleep(3000L);
            }
        }
        catch (Throwable e)
        {
            DcLogger.logException("Invoke UnCaughtException error，reason:" + e.getMessage(), e);
        }

        // Delegating after the local handling keeps the previous handler's behaviour, such as
        // ending the process. When no previous handler existed, nothing more happens here.
        if (this.defaultHandler != null)
            this.defaultHandler.uncaughtException(this.crashThread, this.crashCause);
    }
}
