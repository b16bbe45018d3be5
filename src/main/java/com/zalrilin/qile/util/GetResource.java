package com.zalrilin.qile.util;

import android.content.Context;

public class GetResource {
    /** The app's string resource of that name. */
    public static String getResourceString(Context context, String name) {
        // getIdentifier gives 0 for an unknown name, and getString then throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
