/*
 * Runs a one-shot check one second after the thread starts. If the SDK is initialized and the app
 * is in the background or the screen is locked, it stops the periodic UploadScheduler loop. It
 * then starts an asynchronous upload through UploadManager when DcSdk.getDuration() is above 2.
 * Instances come only from create(), and each thread does its work once and then ends.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;

import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.device.SdkUtils;

// 日志发送线程，发送数据。
public class BackgroundUploadThread extends Thread
{
    private Context context;

    private BackgroundUploadThread(Context ctx) {
        this.context = ctx;
    }

    public static BackgroundUploadThread create(Context ctx) {
        return new BackgroundUploadThread(ctx);
    }

    public void run()
    {
        try
        {
            // Any exception, including an interrupt of this sleep, is caught at the bottom of run
            // and only logged.
            sleep(1000);
            if (this.context == null) {
                DcLogger.logMessage("Invoke BackgroundUploadThread start, but context is null");
                return;
            }
            // 定时发送前必须先初始化
            if (!DcSdk.initialized) {
                DcLogger.logMessage("Invoke BackgroundUploadThread start, need sdk init first");
                return;
            }
            boolean inBackground = SdkUtils.isAppInBackground(this.context);
            if (inBackground || SdkUtils.isScreenLocked(this.context))
            {
                UploadScheduler.stop();
                // 时长大于2秒才上传
                if(DcSdk.getDuration() > 2) {
                    UploadManager.uploadAsync(this.context);
                }
            }
        } catch (Exception e) {
            DcLogger.logException("Invoke BackgroundUploadThread.upload() error ,reason:" + e.getMessage(), e);
        }
    }
}
