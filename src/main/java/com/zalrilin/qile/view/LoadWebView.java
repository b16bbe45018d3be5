/*
 * Keeps at most one WebView over the activity's content, placed by FrameLayout margins x and y and
 * sized width by height. The webView field is the only shared state, and null means nothing is
 * shown. loadWebView calls cleanWebView before building a new view, so loads never stack.
 * cleanWebView and onKeyDown do nothing while the field is null.
 */
package com.zalrilin.qile.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web page laid over the game at the place and size the game gives. Back goes back in the page,
 * and closes it on the first page.
 */
public class LoadWebView {
    private final Activity activity;
    private WebView webView;

    public LoadWebView(Activity activity) {
        this.activity = activity;
    }

    public void loadWebView(String url, int x, int y, int width, int height) {
        cleanWebView();
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links in the page load inside this view rather than being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        activity.addContentView(webView, params);
        webView.loadUrl(url);
    }

    public void cleanWebView() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            // Clearing the field makes a later back press return false and a repeated cleanWebView
            // do nothing.
            webView = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves other keys, and back with no page shown, to the caller's own
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null) {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cleanWebView();
        }
        return true;
    }
}
