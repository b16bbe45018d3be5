/*
 * Keeps one non-cancelable spinner dialog in a static field. Showing replaces any earlier one, and
 * stopping clears the field at once and dismisses the dialog on the main thread.
 */
package com.zalrilin.qile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrilin.qile.R;

/** A spinner shown while an order is fetched; it may be stopped from any thread. */
public class LoadingDialog {
    private static Dialog dialog;

    public static void showLoadingDialog(Context context) {
        stopLoadingDialog();
        dialog = new Dialog(context, R.style.twzwDialog);
        dialog.setContentView(R.layout.twzw_loading);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void stopLoadingDialog() {
        // The field is cleared synchronously and the dismiss is posted to the main looper, so a
        // following show finds no dialog even before the old one has closed.
        final Dialog showing = dialog;
        dialog = null;
        if (showing != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showing.dismiss();
                }
            });
        }
    }
}
