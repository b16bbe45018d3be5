/*
 * Reads one manifest meta-data value for this package and returns it as text. It returns "" when
 * the value is absent or the package cannot be found.
 */
package com.dataeye.tracking.sdk.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The campaign the app was packed for, from the manifest meta-data "DC_CAMPAIGN_ID".
 */
public class CampaignInfo {
    public static String getCampaignId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("DC_CAMPAIGN_ID") != null) {
                // String.valueOf is used because the meta-data may hold a number: an integer value
                // 1001 becomes "1001".
                return String.valueOf(info.metaData.get("DC_CAMPAIGN_ID"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }
}
