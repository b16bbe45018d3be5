/*
 * Shows a non-cancelable horizontal progress dialog and downloads the package to update.apk in the
 * app's external files folder on the shared cached pool, posting progress back to the UI thread as
 * whole percentages. When the download ends, the UI thread dismisses the dialog and either starts
 * the package installer on the file or shows a failure message. updatePackage builds and shows the
 * dialog, so it must be called on the UI thread.
 */
package com.zalrilin.qile.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.zalrilin.qile.R;
import com.zalrilin.qile.dialog.ExceptionDialog;
import com.zalrilin.qile.util.LogUtil;
import com.zalrilin.qile.util.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new package with a progress dialog, then hands the file to the package installer.
 */
public class UpdateManager {
    private final Activity activity;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void updatePackage(final String url) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(activity.getString(R.string.update_package_title));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        // The same file name is reused each time, and FileOutputStream truncates it, so a new
        // download replaces the previous one.
        final File file = new File(activity.getExternalFilesDir(null), "update.apk");
        ThreadPoolUtil.threadCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                // download blocks this pool thread; only its boolean result crosses back to the UI
                // thread.
                final boolean done = download(url, file, dialog);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (done) {
                            install(file);
                        } else {
                            ExceptionDialog.showExceptionDialog(activity, activity.getString(R.string.update_package_title),
                                    activity.getString(R.string.update_show_fail_tips), activity.getString(R.string.update_package_bt));
                        }
                    }
                });
            }
        });
    }

    private boolean download(String url, File file, final ProgressDialog dialog) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length, which turns off both the
            // progress updates and the size check below.
            long total = connection.getContentLength();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        // read * 100 is computed as a long before dividing, so large files do not
                        // overflow: 3,000,000 of 12,000,000 bytes gives 25.
                        final int percent = (int) (read * 100 / total);
                        // Each chunk posts its own update, and percent is a fresh final for each
                        // chunk, so every Runnable keeps its own value.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(percent);
                            }
                        });
                    }
                }
            }
            // With a known length, success needs every byte, so a stream that ends at 11,999,000
            // of 12,000,000 counts as failed; with no length, any normal end of stream counts as
            // success.
            return total <= 0 || read == total;
        } catch (Exception e) {
            LogUtil.i("UpdateManager", "download of " + url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI together with the package-archive MIME type routes this VIEW intent to the
        // package installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
