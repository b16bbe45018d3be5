package com.zalrilin.qile.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** Tells the player of a failure, with one button that closes the message. */
public class ExceptionDialog {
    public static AlertDialog showExceptionDialog(Context context, String title, String message, String button) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }
}
