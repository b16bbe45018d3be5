package com.dataeye.ydaccount.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the page in a WebView call native handlers: the page runs
 * YDJsBridge.call(handlerName, data, callbackId), the named handler runs on the main thread, and
 * its JsCallback answers the page.
 */
public class JsBridge {
    public static final String NAME = "YDJsBridge";
    public static boolean enabled = false;
    private final WebView webView;
    private final Map<String, JsHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // Every public @JavascriptInterface method of this object becomes callable from the page
        // as YDJsBridge.
        webView.addJavascriptInterface(this, NAME);
    }

    public void addHandler(JsHandler handler) {
        // A second handler with the same name replaces the first.
        handlers.put(handler.getName(), handler);
    }

    /** Tells the loaded page that the bridge is there, through its onYDJsBridgeReady function. */
    public void notifyPageFinished(String url) {
        // JSONObject.quote escapes the url into a JavaScript string literal.
        webView.loadUrl("javascript:window.onYDJsBridgeReady&&window.onYDJsBridgeReady(" + JSONObject.quote(url) + ")");
    }

    @JavascriptInterface
    public void call(final String handlerName, final String data, final String callbackId) {
        final JsHandler handler = handlers.get(handlerName);
        // Calls are dropped without an answer while disabled or for an unknown name, so the page's
        // callback never fires.
        if (!enabled || handler == null) {
            return;
        }
        // call arrives on a WebView background thread; handlers and loadUrl need the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                handler.handle(data, new JsCallback(webView, callbackId));
            }
        });
    }
}
