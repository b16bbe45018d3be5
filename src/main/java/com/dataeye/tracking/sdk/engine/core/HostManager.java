/*
 * Tracks which collector host uploads go to and rotates through a list of hosts on demand. Once
 * the SDK is initialized, the current host is persisted in PrefsManager under DC_CURRENT_HOST, and
 * initCurrentHost reads it back or falls back to the built-in default. switchHost moves to the
 * next entry of hostList and wraps to the start. loadHostList rebuilds that list from two built-in
 * hosts followed by any hosts in a JSON array from ConfigStore.
 */
package com.dataeye.tracking.sdk.engine.core;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.tracking.sdk.engine.DcSdk;
import com.dataeye.tracking.sdk.device.ConfigStore;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class HostManager {
    private static String currentHost = "collector.example";
    private static LinkedList<String> hostList = new LinkedList<String>();

    public static String initCurrentHost(Context ctx) {
        if (!DcSdk.initialized) {
            currentHost = "collector.example";
        } else {
            currentHost = PrefsManager.getString(ctx, "DC_CURRENT_HOST", "collector.example");
            //初始化之后，读取上次存储的Host
            DcLogger.logMessage("inovke initCurrentHost , current sync host =  " + currentHost);
        }
        return currentHost;
    }

    /**
     * With an empty list, the first call only resets to the default host and loads the list, so
     * rotation starts with the next call. A host missing from the list also resets to the default.
     * Example with the list [default, backup, x]: backup moves to x, and x wraps back to default.
     */
    public static void switchHost() {

        if (TextUtils.isEmpty(currentHost)) {
            currentHost = "collector.example";
        } else {
            int currentPos = 0;
            int size = hostList.size();
            if (size == 0) {
                currentHost = "collector.example";
                loadHostList();
            } else if (!hostList.contains(currentHost)) {
                currentHost = "collector.example";
            } else {
                currentPos = hostList.indexOf(currentHost);
                int nextPos = currentPos + 1;
                if (nextPos > --size) {
                    nextPos = 0;
                }
                String nextHost = hostList.get(nextPos);
                DcLogger.logMessage("inovke switchSyncHost , switch host from " + currentHost + " to " + nextHost);
                currentHost = nextHost;
            }
        }
        // Every upload reads the host back from the prefs, so the switch is kept there.
        saveCurrentHost(currentHost);
    }

    public static void saveCurrentHost(String host) {
        if (!DcSdk.initialized) {
            return;
        }
        PrefsManager.putString(DcSdk.getContext(), "DC_CURRENT_HOST", host);
    }

    public static void loadHostList() {
        // The two built-in hosts always head the list. Configured hosts are appended after them
        // without removing duplicates, and indexOf then finds the first copy.
        if (hostList != null) hostList.clear();
        else {
            hostList = new LinkedList<String>();
        }
        hostList.add("collector.example");
        hostList.add("collector-backup.example");

        try {
            String configHosts = ConfigStore.getString("DESelf_Key_Hosts", "");
            DcLogger.logMessage("Hosts:" + configHosts);

            // 从配置中加载 Host列表
            if (!TextUtils.isEmpty(configHosts)) {
                JSONArray jsonArray = new JSONArray(configHosts);
                for (int i = 0; i< jsonArray.length(); i++) {
                    String host = jsonArray.getString(i);
                    if (!TextUtils.isEmpty(host)) {
                        hostList.add(host);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed JSON string keeps the hosts added before the error.
            e.printStackTrace();
        }
    }
}
