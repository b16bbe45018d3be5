/*
 * Sends one blocking HTTP POST per call, writing params as UTF-8 with a JSON or form content type,
 * and reads the whole answer back as a UTF-8 string. Every failure, from a non-200 status to an
 * exception, comes back as "", so an empty reply and a failure look the same to the caller.
 */
package com.zalrilin.qile.http;

import android.content.Context;

import com.zalrilin.qile.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts to the game server. Call off the UI thread. */
public class HttpManager {
    private final Context context;

    public HttpManager(Context context) {
        this.context = context;
    }

    /** Posts params as the given type ("json" or a form) and returns the answer, or "" on failure. */
    public String httpPost(String url, String params, String type) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            // Only the exact text "json" selects the JSON type; any other value, null included,
            // sends it form-encoded.
            connection.setRequestProperty("Content-Type", "json".equals(type)
                    ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
            // The body is written and closed before getResponseCode, which is where the request
            // completes and the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // All the bytes are decoded together, so a multi-byte UTF-8 character split across two
            // 4096-byte reads still comes out whole.
            return body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.i("HttpManager", "post to " + url + " failed: " + e);
            return "";
        } finally {
            if (connection != null) {
                // disconnect runs after every return, the "" ones included.
                connection.disconnect();
            }
        }
    }
}
