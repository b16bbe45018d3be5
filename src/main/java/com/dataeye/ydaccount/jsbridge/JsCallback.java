package com.dataeye.ydaccount.jsbridge;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers one call from the page: invoke runs the page's function with the call's id and the
 * answer, as in callback("7", {...}).
 */
public class JsCallback {
    private final WebView webView;
    private final String callbackId;

    public JsCallback(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void invoke(String method, JsParam param) {
        // Only callbackId is quoted; method and param go in as they are, so both must already be
        // valid script. Call on the main thread.
        webView.loadUrl("javascript:" + method + "(" + JSONObject.quote(callbackId) + "," + param + ")");
    }
}
