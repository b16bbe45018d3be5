/*
 * Keeps at most one full-screen, non-cancelable backdrop dialog in a static field, dismissing any
 * earlier one before it shows a new one.
 */
package com.zalrilin.qile.dialog;

import android.app.Dialog;
import android.content.Context;

import com.zalrilin.qile.R;

/** A full-screen backdrop shown behind the platform login dialog. */
public class BackgroundDialog {
    private static Dialog dialog;

    public static void showBackgroundDialog(Context context) {
        // Dismissing the earlier backdrop first means two never stack and the old one is not lost
        // when the field is overwritten.
        stopBackgroundDialog();
        dialog = new Dialog(context, R.style.twzwBlackTheme);
        dialog.setContentView(R.layout.twzw_background);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void stopBackgroundDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
