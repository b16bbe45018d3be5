/*
 * Reads this app's own package entry through one helper that returns null when the entry is not
 * found. The name, version and signature are turned into strings, with "" as the fallback.
 */
package com.dataeye.tracking.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * The installed package's name, version and signing certificate.
 */
public class PackageInfo {
    /**
     * Returns null instead of throwing, so the getters that use it can fall back to "".
     */
    private static android.content.pm.PackageInfo get(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionCode(Context context) {
        android.content.pm.PackageInfo info = get(context, 0);
        // Gives the integer version code as decimal text: 42 gives "42".
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getVersionName(Context context) {
        android.content.pm.PackageInfo info = get(context, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** MD5 of the first signing certificate, or "" when the package has none. */
    public static String getSignature(Context context) {
        android.content.pm.PackageInfo info = get(context, PackageManager.GET_SIGNATURES);
        Signature[] signatures = info == null ? null : info.signatures;
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        // The certificate's chars string is hashed as UTF-8 text, which gives 32 lowercase hex
        // digits.
        return SdkUtils.md5(signatures[0].toCharsString());
    }
}
