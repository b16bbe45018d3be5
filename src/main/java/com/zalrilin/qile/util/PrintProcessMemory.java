/*
 * Writes one info log line with the device's available memory, its low-memory flag, and this
 * process's used and maximum Java heap.
 */
package com.zalrilin.qile.util;

import android.app.ActivityManager;
import android.content.Context;

/** Logs the device's free memory and this process's heap use. */
public class PrintProcessMemory {
    public static void printMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        Runtime runtime = Runtime.getRuntime();
        // >> 20 turns bytes into whole megabytes and drops the remainder: 1,610,612,736 bytes logs
        // as 1536MB.
        LogUtil.i("PrintProcessMemory", "availMem = " + (info.availMem >> 20) + "MB, lowMemory = " + info.lowMemory
                + ", heap used = " + ((runtime.totalMemory() - runtime.freeMemory()) >> 20) + "MB of " + (runtime.maxMemory() >> 20) + "MB");
    }
}
