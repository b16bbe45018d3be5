/*
 * Logging helpers controlled by three switches. logEnabled gates logEvent, which reports debug
 * data as a tracked event through EventReporter. debugEnabled gates the Logcat error output of
 * logException and logMessage. fileLogEnabled is set by checkFileLogEnabled when a marker file
 * exists in the log directory, and it makes messages also be appended to a file there. Because
 * fileLogEnabled starts false, checkFileLogEnabled must run before any file output can happen.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.text.TextUtils;
import android.util.Log;

import com.dataeye.tracking.sdk.device.StorageUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DcLogger {
    // 日志开关，用于调试数据上报
    public static boolean logEnabled = true;
    public static boolean debugEnabled = false;
    private static boolean fileLogEnabled = false;

    /**
     * Skips null arguments after the first but always appends the first. For example, join(",",
     * null, "a") gives "null,a", while join(",", "a", null) gives "a".
     */
    private static String join(String separator, Object... args) {
        if ((args == null) || (args.length == 0)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i] != null) {
                sb.append(separator);
                sb.append(args[i].toString());
            }
        }
        return sb.toString();
    }

    /**
     * Turning file logging on also forces debugEnabled on. Removing the marker later clears only
     * fileLogEnabled and leaves debugEnabled as it was.
     */
    public static void checkFileLogEnabled() {
        String logTagPath = StorageUtils.getLogDirectory();
        if(TextUtils.isEmpty(logTagPath)){
            fileLogEnabled = false;
            return;
        }
        String logTag = logTagPath + File.separator + "AbcDEfghijklmnopqrsTuvwxYz.tag";
        if(new File(logTag).exists()){
            fileLogEnabled = true;
            debugEnabled = debugEnabled || fileLogEnabled;
        } else {
            fileLogEnabled = false;
        }
    }

    public static void logInfo(String logInfo) {
        logWarn("DCLOG", logInfo, null);
    }

    /**
     * Sends the class, method, log name and joined arguments as a tracked event. The debug record
     * therefore goes through the same store and upload path as app events.
     */
    public static void logEvent(String className, String methodName, String name, Object... params) {
        if (!logEnabled) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("clz", className);
        data.put("method", methodName);
        data.put("logName", name);
        data.put("args", join(",", params));

        EventReporter.onEvent("_DESelf_Debug", data);
    }

    /**
     * The tag argument only labels file output; Logcat output always uses the DCLOG tag.
     */
    public static void logWarn(String tag, String message, Throwable tr) {
        Log.w("DCLOG", message, tr);
        if (fileLogEnabled) {
            writeToFile(tag, message, tr);
        }
    }

    public static void logError(String message, Throwable tr) {
        logWarn("DCLOG", message, tr);
    }

    public static String threadInfo() {
        Thread thread = Thread.currentThread();
        long threadId = thread.getId();
        return "pname:" + thread.getName() + " ; pid:" + threadId;
    }

    public static void logMessage(String info) {
        logException(info, null);
    }

    /**
     * Builds one record of timestamp, tag and message, separated by four spaces, and adds the
     * stack trace when one is given. It appends the record to the same file name that
     * checkFileLogEnabled looks for, and ignores any write error.
     */
    private static void writeToFile(String tag, String message, Throwable tr) {
        String fileLogPath = StorageUtils.getLogDirectory();
        if (TextUtils.isEmpty(fileLogPath)) {
            return;
        }
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:ms", Locale.CHINA).format(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append(timeStamp).append("    ").append(tag).append("    ").append(message).append("\n");

        if (tr != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            tr.printStackTrace(printWriter);
            StringBuffer errorInfo = writer.getBuffer();
            sb.append("StackTrace:").append(errorInfo).append("\n");
        }

        FileWriter fw = null;
        try {
            String logName = fileLogPath + File.separator + "AbcDEfghijklmnopqrsTuvwxYz.tag";
            fw = new FileWriter(logName, true);
            fw.write(sb.toString());
            fw.close();
        } catch (Exception e) {
        } finally {
            try {
                fw.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The Logcat line uses the DESELF tag at error level and starts with the thread name and id
     * from threadInfo.
     */
    public static void logException(String info, Throwable tr) {
        String s = threadInfo();
        if (debugEnabled) {
            Log.e("DESELF", s + " : " + info, tr);
        }
        if (fileLogEnabled)
            writeToFile("DESELF", info + "\n" + s, tr);
    }
}
