/*
 * Reads a channel id from the installed APK file by finding the first zip entry whose name starts
 * with the YDChannel prefix under META-INF. It then keeps the text after the first underscore.
 */
package com.dataeye.ydaccount.util;

import android.content.Context;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtils {

    protected static final String SPLIT_DISCRETIONARY = "_";

    public static String getChannelId(Context context) {
        String channelInfo = "";
        String metaInfo = "META-INF/YDChannel_";
        String sourceDir = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        try {
            // Opened from the app's own source APK and closed in finally even if the scan fails;
            // an I/O error leaves channelInfo empty.
            zipFile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith(metaInfo)) {
                    channelInfo = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // "META-INF/YDChannel_abc_1" splits into three parts, and the substring past the first
        // underscore gives "abc_1". No match, or a bare "META-INF/YDChannel_" whose trailing empty
        // part split drops, gives one part and so "".
        String[] split = channelInfo.split(SPLIT_DISCRETIONARY);
        if (split != null && split.length >= 2) {
            channelInfo = channelInfo.substring(split[0].length() + 1);
        } else {
            channelInfo = "";
        }
        return channelInfo;
    }
}
