/*
 * Drives periodic uploads from a Runnable that re-posts itself on a dedicated HandlerThread.
 * start() posts loopTask and enters fast mode, where the task runs again every six seconds. The
 * first run that sees the SDK initialized and DcSdk.getDuration() at 10 or more uploads and
 * switches to slow mode, which re-posts at DcSdk.uploadIntervalMs or intervalSlow. stop() removes
 * the pending run, and the running flag makes repeated start or stop calls do nothing.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dataeye.tracking.sdk.engine.DcSdk;

public class UploadScheduler {
    private static HandlerThread loopThread = null;
    private static Handler loopHandler = null;
    public static int intervalFast = 6 * 1000;
    public static int intervalSlow = 60 * 1000;
    public static boolean fastMode = true;

    public static HandlerThread getLoopThread() {
        HandlerThread thread = null;
        try {

            if (loopThread == null)
                loopThread = new HandlerThread("DC_Tracking_LoopThread");
            if ((loopThread != null) && (!loopThread.isAlive()))
                loopThread.start();
            thread = loopThread;
        }
        catch (Exception ignored) {}
        return thread;
    }

    static final Runnable loopTask = new Runnable()
    {
        public void run() {
            DcLogger.logMessage("LoopThread run , time:" + System.currentTimeMillis());
            DcLogger.logMessage("LoopThread run , duration:" + DcSdk.getDuration());
            if (fastMode && DcSdk.initialized && DcSdk.getDuration() >= 10) {
                UploadManager.uploadAsync(DcSdk.getContext());
                fastMode = false;
            }

            // Once the duration reaches 60 (intervalSlow in seconds), every run uploads in either
            // mode, and this check does not look at DcSdk.initialized.
            if (DcSdk.getDuration() >= intervalSlow / 1000) {
                DcLogger.logMessage("LoopThread uploadAsync , time:" + System.currentTimeMillis());
                UploadManager.uploadAsync(DcSdk.getContext());
            }
            if(fastMode){
                // Because the task re-posts itself, it keeps running until stop() removes the
                // pending run.
                loopHandler.postDelayed(this, intervalFast);
            }else{

                // A custom DcSdk.uploadIntervalMs is used only when it is not 60000. Otherwise
                // intervalSlow applies.
                if(DcSdk.uploadIntervalMs != 60 * 1000){
                    loopHandler.postDelayed(this, DcSdk.uploadIntervalMs);
                } else {
                    loopHandler.postDelayed(this, intervalSlow);
                }
            }
        }
    };


    static boolean running = false;

    /**
     * Removing pending callbacks before posting leaves a single queued loopTask, and fastMode is
     * reset so a restarted loop begins with six-second runs again.
     */
    public static void start() {
        if (running) {
            return;
        }
        getHandler().removeCallbacks(loopTask);
        getHandler().post(loopTask);
        running = true;
        fastMode = true;
    }

    public static void stop() {
        if (!running) {
            return;
        }
        getHandler().removeCallbacks(loopTask);
        running = false;
    }

    private static Handler getHandler() {
        if (loopHandler == null) {
            loopHandler = new Handler(getLoopThread().getLooper());
        }
        return loopHandler;
    }
}
