/*
 * Reads device details from Build fields, the secure settings, the Wi-Fi service and, as a
 * fallback, the wlan0 address file.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceUtils {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        // Concatenating with "" turns a null id into the text "null".
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+"";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        // An empty or all-zero address from the Wi-Fi service is replaced by the value read from
        // the system file.
        if(TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) {
            mac = DeviceUtils.readMacFromSystem();
        }
        return mac;
    }

    public static String getManufacturer(){
        return Build.MANUFACTURER;
    }

    public static String getBrand(){
        return Build.BRAND;
    }

    /**
     * Runs cat on the wlan0 address file and returns the first output line, trimmed, or "" if
     * there is no output or the command fails.
     */
    public static String readMacFromSystem(){
        String macSerial = "";
        String str = "";
        InputStreamReader ir = null;
        LineNumberReader input = null;
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);
            // str starts as "" so the loop runs; it stops at the first non-null line or at end of
            // output.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }finally{
            try {
                if(ir!=null){
                    ir.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return macSerial;
    }
}
