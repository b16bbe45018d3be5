/*
 * Downloads one image over HTTP and decodes it to a Bitmap, turning a non-200 status or any
 * exception into null.
 */
package com.dataeye.ydaccount.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    /** Fetches and decodes the image at url; null when it cannot be had. Call off the UI thread. */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream itself returns null when the bytes are not an image, so null also
                // covers undecodable content.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            YdLogger.logDebug("downloadBitmap failure : " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, the early null returns included.
                connection.disconnect();
            }
        }
    }
}
