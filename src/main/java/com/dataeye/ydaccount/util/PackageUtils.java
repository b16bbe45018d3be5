/*
 * Reads this app's own package info from the PackageManager and returns its version name, version
 * code and a hash of its first signing certificate. When the lookup fails they fall back to "", 0
 * and "". Each getter makes its own lookup, with only the flags it needs.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.dataeye.ydaccount.util.crypto.PasswordEncoder;

/**
 * The installed package's name, version and signing certificate.
 */
public class PackageUtils {
    /**
     * NameNotFoundException maps to null, and each caller turns that into its own empty value.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    /** MD5 of the first signing certificate, or "" when there is none. */
    public static String getApkSign(Context context) {
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        // A failed lookup and a missing or empty signatures array both fall through to "".
        Signature[] signatures = info == null ? null : info.signatures;
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        // The certificate's hex text goes through PasswordEncoder, giving a 32-character lowercase
        // hex MD5.
        return PasswordEncoder.encode(signatures[0].toCharsString());
    }
}
