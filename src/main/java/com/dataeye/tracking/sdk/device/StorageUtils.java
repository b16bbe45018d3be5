package com.dataeye.tracking.sdk.device;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dataeye.tracking.sdk.engine.core.PrefsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a value both in the tracking prefs and, when a path is given, in a file under the app's
 * files directory, so that it outlives a cleared prefs file. The prefs copy is read first.
 */
public class StorageUtils {
    public static void ensureDir(String path) {
        new File(path).mkdirs();
    }

    public static String getBaseDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getExternalBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The folder that may hold the file-log marker, or "" when external storage is absent. */
    public static String getLogDirectory() {
        // Only MEDIA_MOUNTED counts; read-only storage also gives "".
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return getExternalBaseDir();
    }

    public static String read(Context context, String key, String path) {
        String value = PrefsManager.getString(context, key, "");
        // A prefs value wins; the file is read only when prefs are empty and a path is given.
        if (!TextUtils.isEmpty(value) || TextUtils.isEmpty(path)) {
            return value;
        }
        // path is appended to the files directory as it is, so it must start with "/".
        File file = new File(getBaseDir(context) + path);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            // A single read; a short read keeps only the bytes read, and -1 gives "".
            int read = in.read(bytes);
            return new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void write(Context context, String value, String key, String path) {
        // Prefs are written first, so they hold the value even when the file write fails.
        PrefsManager.putString(context, key, value);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(getBaseDir(context) + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
