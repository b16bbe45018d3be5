/*
 * Keeps a per-app device user id and activation time as one stored record "uid|actTime", and
 * reports device activation and app version upgrades as events. init must run first: it builds the
 * storage directory, then loads the record or creates and saves a new one. It then swaps the
 * random startup uid for the stored one and reports activation when the stored time is 0. Last, it
 * compares the saved version code with the installed one. The static uid and storageDir are shared
 * by every method, and loadUid reads a record for any app key without changing the shared uid.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dataeye.tracking.sdk.engine.AppInfo;
import com.dataeye.tracking.sdk.device.ActivityStateChecker;
import com.dataeye.tracking.sdk.device.DeviceIdCollector;
import com.dataeye.tracking.sdk.device.DeviceInfo;
import com.dataeye.tracking.sdk.device.PackageInfo;
import com.dataeye.tracking.sdk.device.SdkUtils;
import com.dataeye.tracking.sdk.device.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class UidManager {
    // 计算UID的输入串为：mac-imei-imei2-adrId
    public static String uidKey = "uid";
    /**
     * Starts as a random MD5 value, so getUid returns a non-null id even before init; init
     * replaces it only when the stored uid part is non-empty.
     */
    private static String uid = createRandomUid();

    /**
     * Stays empty until initStorageDir runs; loadUid uses that emptiness to build it lazily when
     * init has not been called.
     */
    public static String storageDir = "";

    /**
     * Set by init once the record has been read, before the activation and version checks; an
     * exception while parsing the record leaves it false.
     */
    public static boolean initialized = false;

    public static String getUid() {
        return uid;
    }

    /*
     * 读取储存文件中uidKey对应的记录，返回记录中的uid
     * 如果context==null，返回""；没有读到记录时，返回当前uid
     */
    public static String loadUid(Context context, final String appKey) {
        if (context == null) {
            return "";
        }
        if (TextUtils.isEmpty(storageDir)) {
            initStorageDir(context);
        }

        final String uidPath = storageDir + uidKey;
        // The record key uses the given appKey rather than the one from AppInfo, so another app's
        // record can be read.
        String uidString = StorageUtils.read(context, appKey + "_DC_UID_ActTime", uidPath);

        if (uidString != null && !TextUtils.isEmpty(uidString)) {
            // split takes a regex, so the pipe is escaped; "abc|1700000000" yields "abc", and a
            // record "|0" yields an empty uid.
            String[] uids = uidString.split("\\|");
            if (uids != null && uids.length >= 1) {
                return uids[0];
            }
        }
        // With no stored record, the in-memory uid is returned, which is either random or the one
        // loaded by init.
        return uid;
    }

    /**
     * 应用升级事件上报
     */
    public static void checkAppVersion(Context context) {
        String oldVersionCode = PrefsManager.getString(
                context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", "");
        String oldVersionName = PrefsManager.getString(
                context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", "");

        String newVersionCode = PackageInfo.getVersionCode(context);
        String newVersionName = PackageInfo.getVersionName(context);

        // On a first run the installed version is only stored, and no upgrade event is sent.
        if (TextUtils.isEmpty(oldVersionCode)) { // 没有上次记录的版本信息
            PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
            PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);
        } else if (!TextUtils.isEmpty(oldVersionCode) && !TextUtils.isEmpty(oldVersionName)) {
            // Only the version code is compared, so a change of version name alone is never
            // reported.
            if (!newVersionCode.equals(oldVersionCode)) { // 版本升级
                // 1.上报App 升级日志
                HashMap<String, String> actArgs = new HashMap<String, String>();
                actArgs.put("updateTime", SdkUtils.currentTimeSeconds() + "");
                actArgs.put("uid", uid);
                String mac = DeviceInfo.getMacAddress(context);
                List<String> imeiList = DeviceIdCollector.getImeiList(context);

                String imei1 = "", imei2 = "";
                if (imeiList != null && imeiList.size() > 0) {
                    imei1 += imeiList.get(0);
                }
                // imei2 is filled only when the list has exactly two entries; a list of three or
                // more yields imei1 alone.
                if (imeiList != null && imeiList.size() == 2) {
                    imei2 += imeiList.get(1);
                }
                String adrId = DeviceInfo.getAndroidId(context);
                // Appending "" turns a null MAC into the text "null" rather than leaving the field
                // out.
                actArgs.put("mac", mac + "");
                if (!TextUtils.isEmpty(imei1)) {
                    actArgs.put("imei1", imei1 + "");
                }
                if (!TextUtils.isEmpty(imei2)) {
                    actArgs.put("imei2", imei2 + "");
                }
                actArgs.put("adrId", adrId + "");
                actArgs.put("oldVersionCode", oldVersionCode);
                actArgs.put("oldVersionName", oldVersionName);
                actArgs.put("newVersionCode", newVersionCode);
                actArgs.put("newVersionName", newVersionName);
                // The event carries both old and new versions; the new ones are saved afterwards
                // so the same upgrade is not reported twice.
                EventReporter.onEvent("_DESelf_App_Update", actArgs);

                // 2.重置当前版本
                PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
                PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);

                // 3.立即上报
                UploadManager.uploadAsync(context);
            }
        } else {
            // A stored code with an empty stored name is treated like a missing record and is
            // overwritten without reporting.
            PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
            PrefsManager.putString(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);
        }
    }

    /**
     * 存储uid和激活时间
     */
    private static void saveActTimeRecord(Context context, String uid, int actTime) {
        // Writes "uid|actTime", for example "abc|1700000000", under the same key that
        // loadUidRecord reads, but with an empty path argument.
        StorageUtils.write(context, uid + "|" + actTime, AppInfo.getAppKey(context) + "_DC_UID_ActTime",
                "");
    }


    /**
     * 初始化
     */
    public static void init(Context context, boolean actReport) {
        try {
            initStorageDir(context);
            String[] uidRecord = loadUidRecord(context);
            int actTime = 0;
            // Both parts must be present; a record without a time part keeps the random uid and
            // leaves actTime at 0.
            if (uidRecord != null && uidRecord.length > 1) {
                if (!uidRecord[0].isEmpty()) {
                    uid = uidRecord[0];
                }
                // A non-numeric time makes Integer.valueOf throw, which lands in the catch below
                // and skips both the activation and version checks.
                actTime = Integer.valueOf(uidRecord[1]);
            }
            initialized = true;
            // Activation is sent only when the caller asks for it and the stored time is 0.
            if (actReport && !isActivated(actTime)) { // 需要上报激活 且 未曾激活过

                // 判断设备是否安装了Google Play
                final boolean isGooglePlayInstalled = DeviceInfo.isAppInstalled(context, "com.android.vending");
                // actTime is reassigned above and so cannot be captured by the anonymous callback;
                // this final copy can.
                final int recordedActTime = actTime;
                if (isGooglePlayInstalled) {
                    // 尝试获取一次Google Play返回的数据
                    DeviceInfo.requestGooglePlayData(context, new DeviceInfo.ResultCallback() {
                        @Override
                        public void onResult(int code, String error) {
                            // The code and error are ignored, so activation is reported whether or
                            // not the Google Play request succeeded.
                            reportActivation(context, recordedActTime);
                        }
                    });
                } else {
                    reportActivation(context, actTime);
                }
            }

            // 检测应用是否升级
            checkAppVersion(context);
        } catch (Exception e) {
            // Any failure is only logged, so a broken record never stops the caller.
            DcLogger.logInfo("UidManager init failure!");
        }
    }

    /**
     * 检查是否激活
     */
    private static boolean isActivated(int actTime) {
        // 0 is the time that loadUidRecord writes for a new record, so it marks a device that has
        // never been activated.
        return actTime != 0;
    }

    /**
     * 由mac、imei和adrId计算UID；没有可用的设备标识时生成随机UID，context为null时返回null
     */
    public static String generateUid(Context context) {
        String feed = "";
        String result = null;
        if (context == null) {
            return result;
        }
        String mac = DeviceInfo.getMacAddress(context);
        List<String> imeiList = DeviceIdCollector.getImeiList(context);

        String imei1 = "", imei2 = "";
        if (imeiList != null && imeiList.size() > 0) {
            imei1 = imeiList.get(0);
        }
        if (imeiList != null && imeiList.size() == 2) {
            imei2 = imeiList.get(1);
        }
        String adrId = DeviceInfo.getAndroidId(context);

        StringBuilder sb = new StringBuilder();
        // Only usable identifiers join the feed, each followed by "-". For example, MAC "aa:bb",
        // imei1 "123" and Android id "xyz" give "aa:bb-123-xyz", and that text is hashed.
        if (!isInvalidMac(mac)) {
            sb.append(mac).append("-");
        }
        if (!isInvalidId(imei1)) {
            sb.append(imei1).append("-");
        }
        if (!isInvalidId(imei2)) {
            sb.append(imei2).append("-");
        }
        if (!TextUtils.isEmpty(adrId)) {
            sb.append(adrId);
        }
        feed = sb.toString();

        // With no usable identifier the uid is random, so it will not match the one from an
        // earlier install.
        if (TextUtils.isEmpty(feed)) {
            result = createRandomUid();
        } else {
            result = SdkUtils.md5(feed);
        }

        DcLogger.logEvent("UidManager", "generateUID", "UidManager", "feed=" + feed, "md5=" + result);
        return result;
    }

    private static boolean isInvalidId(String devId) {
        // All-zero and "0" placeholders count as missing device ids.
        return TextUtils.isEmpty(devId) || "000000000000000".equals(devId) ||
                "0".equals(devId);
    }

    private static boolean isInvalidMac(String mac) {
        return TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac);
    }

    private static String[] loadUidRecord(Context context) {
        final String uidPath = storageDir + uidKey;
        String uidString = StorageUtils.read(context, AppInfo.getAppKey(context) + "_DC_UID_ActTime", uidPath);
        // A missing record is replaced by a new uid with time 0 and saved, so the split below
        // always has at least two parts.
        if (TextUtils.isEmpty(uidString)) {
            uidString = UidManager.generateUid(context) + "|0";
            StorageUtils.write(context, uidString, AppInfo.getAppKey(context) + "_DC_UID_ActTime", uidPath);
        }
        return uidString.split("\\|");
    }

    /**
     * 创建随机的UID
     */
    private static String createRandomUid() {
        // A millisecond timestamp followed by a random number from 0 to 999 is hashed with MD5.
        return SdkUtils.md5(System.currentTimeMillis() + String.valueOf(new Random().nextInt(1000)));
    }

    /**
     * 激活上报：上报设备标识与激活时间，并在本地存储激活时间
     */
    private static void reportActivation(Context context, int recordedActTime) {
        // 1.准备数据
        HashMap<String, String> actArgs = new HashMap<String, String>();
        // The later put under the same key replaces this value, so the event sends the current
        // time.
        actArgs.put("actTime", recordedActTime + "");
        actArgs.put("uid", uid);
        String mac = DeviceInfo.getMacAddress(context);
        List<String> imeiList = DeviceIdCollector.getImeiList(context);

        String imei1 = "", imei2 = "";
        if (imeiList != null && imeiList.size() > 0) {
            imei1 += imeiList.get(0);
        }
        if (imeiList != null && imeiList.size() == 2) {
            imei2 += imeiList.get(1);
        }
        String adrId = DeviceInfo.getAndroidId(context);
        actArgs.put("mac", mac + "");
        if (!TextUtils.isEmpty(imei1)) {
            actArgs.put("imei1", imei1 + "");
        }
        if (!TextUtils.isEmpty(imei2)) {
            actArgs.put("imei2", imei2 + "");
        }
        actArgs.put("adrId", adrId + "");
        // Current time in seconds, for example 1700000000.
        actArgs.put("actTime", SdkUtils.currentTimeSeconds() + "");

        // 2.提交服务器， 在存储时间
        EventReporter.onEvent("_DESelf_Device_Active", actArgs);
        // 设备激活上报后，立即上报日志
        UploadManager.uploadAsync(context);

        // 3.在本地存储actTime
        saveActTimeRecord(context, uid, SdkUtils.currentTimeSeconds());

        DcLogger.logInfo("New Device Actived : uid=" + uid + " ; actTime="
                + SdkUtils.currentTimeSeconds() + " ; attrs=" + actArgs.toString());
    }

    private static void initStorageDir(Context context) {
        // For app key "K" this gives "/.SystemService/K/" with the platform separator.
        storageDir = File.separator + ".SystemService" + File.separator
                + AppInfo.getAppKey(context) + File.separator;
        // The external copy of the directory is created only for an Activity whose state allows
        // external storage; the internal one is always created.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            if (ActivityStateChecker.canUseExternalStorage(act)) {
                StorageUtils.ensureDir(StorageUtils.getExternalBaseDir() + storageDir);
            }
        }
        StorageUtils.ensureDir(StorageUtils.getBaseDir(context) + storageDir);
    }

}
