package com.dataeye.tracking.sdk.device;

import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.engine.core.PrefsManager;

/**
 * Configuration values, such as the extra collector hosts, kept in the tracking prefs.
 */
public class ConfigStore {
    public static String getString(String key, String defValue) {
        // Before setContext has run there are no prefs to read, so defValue is returned.
        if (DcSdk.getContext() == null) {
            return defValue;
        }
        return PrefsManager.getString(DcSdk.getContext(), key, defValue);
    }
}
