/*
 * Wraps the default shared preferences behind a static context, with a helper that keeps a JSON
 * object of items under one key.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtils {

    /**
     * Stays null until init runs; until then every getter returns its default and every put does
     * nothing.
     */
    private static Context appContext = null;

    public static void init(Context context) {
        appContext = context;
    }

    public static String getString(String key, String defaultValue){
        if (appContext != null) {
            return PreferenceManager.getDefaultSharedPreferences(appContext).getString(key , defaultValue);
        }
        return defaultValue;
    }

    public static void putString(String key, String value) {
        if (appContext != null) {
            // commit writes to storage synchronously on the calling thread.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).commit();
        }
    }

    /**
     * Reads the stored object, adds or replaces itemKey, and writes the whole object back. A null
     * key, item or context leaves storage untouched.
     */
    public static void putJsonItem(final String key, final String itemKey, final JSONObject item) {
        if (itemKey == null || appContext == null || item == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing key starts from an empty object. Stored text that isn't valid JSON raises
        // JSONException, so nothing is written.
        String jsonText = sharedPreferences.getString(key , "{}");
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            jsonObject.put(itemKey, item);
            sharedPreferences.edit().putString(key, jsonObject.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue){
        if (appContext != null) {
            return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(key , defaultValue);
        }
        return defaultValue;
    }

    public static void putBoolean(String key, boolean value) {
        if (appContext != null) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean(key, value).commit();
        }
    }
}
