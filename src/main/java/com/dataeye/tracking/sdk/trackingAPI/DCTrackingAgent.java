/*
 * Starts tracking once per process and follows the activity lifecycle. Init fills DcSdk and
 * AppInfo and starts the upload schedule, resume opens a new session, and pause starts a
 * background upload built from the application context.
 */
package com.dataeye.tracking.sdk.trackingAPI;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.dataeye.tracking.sdk.engine.AppInfo;
import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.engine.core.BackgroundUploadThread;
import com.dataeye.tracking.sdk.engine.core.DcLogger;
import com.dataeye.tracking.sdk.engine.core.ErrorReporter;
import com.dataeye.tracking.sdk.engine.core.EventLogStore;
import com.dataeye.tracking.sdk.engine.core.HostManager;
import com.dataeye.tracking.sdk.engine.core.UidManager;
import com.dataeye.tracking.sdk.engine.core.UploadScheduler;

/**
 * The tracking SDK's entry points: init once, then resume and pause with each activity.
 */
public class DCTrackingAgent {
    public static void initWithAppIdAndChannelId(Context context, String appId, String channelId) {
        // A null context, or any call after the first successful one, returns without change, so
        // the first app id and channel stay in effect.
        if (context == null || DcSdk.initialized) {
            return;
        }
        // The context is stored as the application context, not the caller's context.
        DcSdk.setContext(context);
        AppInfo.init(appId, channelId);
        DcLogger.checkFileLogEnabled();
        EventLogStore.init(context);
        ErrorReporter.install(context);
        HostManager.loadHostList();
        DcSdk.lastUploadTime = SystemClock.elapsedRealtime();
        DcSdk.startSession();
        DcSdk.initialized = true;
        UidManager.init(context, true);
        UploadScheduler.start();
    }

    public static void resume(Activity activity) {
        // Calls made before init are ignored.
        if (!DcSdk.initialized) {
            return;
        }
        // Each resume restarts the session clock, counted in seconds.
        DcSdk.startSession();
        UploadScheduler.start();
    }

    public static void pause(Activity activity) {
        if (!DcSdk.initialized) {
            return;
        }
        BackgroundUploadThread.create(activity.getApplicationContext()).start();
    }
}
