package com.dataeye.ydaccount.util;

import android.content.Context;
import android.widget.Toast;

/**
 * A single Toast is reused, so a new message replaces the one showing instead of queuing behind
 * it.
 */
public class ToastUtils {
    private static Toast toast;

    public static void showShort(Context context, CharSequence msg) {
        if (toast == null) {
            // The context is fixed when the toast is first made; the duration is set on each call.
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showLong(Context context, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
