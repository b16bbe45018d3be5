/*
 * Sends messages tagged "YdAccount" to logcat and to a file on external storage, each gated by a
 * static flag. logIfEnabled is the entry point, and both flags start false.
 */
package com.dataeye.ydaccount.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YdLogger {

    private static final String TAG = "YdAccount";

    public static boolean debugEnabled = false;

    private static boolean traceEnabled = false;

    private static boolean fileLogEnabled = false;

    private static String getExternalStorageDir() {
        File sdBaseDir = null;
        // 如果外部存储可用，直接存放在外部存储空间的中。
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdBaseDir = Environment.getExternalStorageDirectory();
        }
        // An empty string means storage is not mounted; writeLogFile then writes nothing.
        return sdBaseDir != null ? sdBaseDir.toString() : "";
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    private static void logToFile(String tag, String msg) {
        writeLogFile(tag, msg, null);
    }

    private static void writeLogFile(String tag, String msg, Throwable tr) {
        String filePath = getExternalStorageDir();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:ms",
                Locale.CHINA);
        String date = sdf.format(new Date());
        StringBuffer sb = new StringBuffer();
        // Each entry is one line of timestamp, tag and message separated by four spaces, followed
        // by the stack trace when one is given.
        sb.append(date).append("    ").append(tag).append("    ").append(msg)
                .append("\n");
        if (tr != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            sb.append("StackTrace:").append(sw.getBuffer()).append("\n");
        }
        FileWriter fileWriter = null;
        try {
            String logFile = filePath + File.separator
                    + "YdAccount.tag";
            // The file is opened in append mode, so entries accumulate in YdAccount.tag at the
            // storage root across runs.
            fileWriter = new FileWriter(logFile, true);
            fileWriter.write(sb.toString());
            fileWriter.close();
        } catch (Exception ex) {
        } finally {
            // Closes again so the file is released if write threw; if the writer was never opened,
            // the resulting exception is swallowed.
            try {
                fileWriter.close();
            } catch (Exception e) {
            }
        }
    }

    public static void logIfEnabled(String msg) {
        if (debugEnabled) {
            // A trailing space is added to every message before it is logged.
            logDebug(msg + " ");
        }

        if (fileLogEnabled) {
            logToFile(TAG, msg + " ");
        }
    }
}
