/*
 * Shows account web pages in a floating window that is added straight to the WindowManager, above
 * other content. A JS bridge lets the page call account actions. show either loads the URL in a
 * fresh WebView or inflates an error layout, depending on connectivity and whether the last load
 * failed. Both routes end in addToWindow, which wraps the view in a root LinearLayout and
 * registers a home-key receiver. dismiss undoes that and destroys the WebView. Load errors and
 * retries are handled by calling dismiss and then show again with the stored URL. Close requests
 * from the back key, the page or the error header are sent as what = 0 messages to the Handler
 * rather than dismissing directly.
 */
package com.dataeye.ydaccount.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dataeye.ydaccount.jsbridge.JsBridge;
import com.dataeye.ydaccount.jsbridge.JsCallback;
import com.dataeye.ydaccount.jsbridge.JsHandler;
import com.dataeye.ydaccount.util.NetworkUtils;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.SystemUtils;
import com.dataeye.ydaccount.util.YdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWebWindow implements View.OnClickListener, View.OnTouchListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout rootLayout;
    private LinearLayout.LayoutParams rootLayoutParams;
    private View contentView;
    private WebView webView;
    private JsBridge jsBridge;
    private int orientation;
    /**
     * Guards against registering the home-key receiver twice and against unregistering it when it
     * is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * show does nothing while this is true, and dismiss does nothing while it is false. That is
     * why a reload must call dismiss first.
     */
    private boolean shown = false;
    /**
     * Set by onReceivedError so the next show goes to the error view instead of loading the same
     * URL again.
     */
    private boolean loadFailed = false;
    private Context appContext;
    private static FloatWebWindow instance = null;
    private View errorView;

    /**
     * Measured once in the constructor and not refreshed later.
     */
    private int screenWidth, screenHeight;
    /**
     * URL of the last accepted show call. It is the reference host for link handling and the
     * target of every reload and retry.
     */
    private static String currentUrl = "";
    private Handler callbackHandler;
    private AccountManager accountManager;
    private TextView errorTextView;
    private Button refreshButton;
    private TextView headerBackView;

    private FloatWebWindow(Activity activity, Handler handler) {
        // Only the first caller's Activity supplies this context, because later getInstance calls
        // reuse the instance.
        appContext = activity.getApplicationContext();
        screenHeight = getScreenHeight(appContext);
        screenWidth = getScreenWidth(appContext);
        callbackHandler = handler;
        accountManager = AccountManager.getInstance(activity, handler);
    }

    /**
     * Pixel height of the default display at the time of the call.
     */
    private int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Synchronized so concurrent first calls create a single instance. Each call then swaps in the
     * caller's Handler and matching AccountManager, so close and callback messages go to the
     * latest Handler.
     */
    public synchronized static FloatWebWindow getInstance(Activity activity, Handler handler) {
        if (null == instance) {
            instance = new FloatWebWindow(activity, handler);
        }
        instance.callbackHandler = handler;
        instance.accountManager = AccountManager.getInstance(activity, handler);
        return instance;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the account pages' own host stays in this WebView, which carries the JS bridge.
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(currentUrl).getHost())) {
                // Same host as currentUrl: the link loads here and keeps the bridge. Any other
                // host, or a link when the hosts differ, goes to the system browser instead.
                view.loadUrl(url);
            } else {
                SystemUtils.openInBrowser(appContext, url);
            }
            // Returns true in both branches because the link is always handled here, either by the
            // explicit loadUrl or by the browser.
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            handler.useHttpAuthUsernamePassword();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The flag must be set before show, so show takes the error branch. Otherwise the same
            // failing URL would be loaded again.
            loadFailed = true;
            dismiss();
            // Works only because dismiss has just reset shown to false.
            show(currentUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Tells the bridge the page has loaded, after the base class has run.
            jsBridge.notifyPageFinished(url);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    private IntentFilter closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Dismisses the overlay when the system closes dialogs because the home key was pressed.
     * Without this, the window would stay on screen above whatever comes next.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra(SYSTEM_REASON);
            // The receiver is registered only with closeDialogFilter, so this action check matches
            // every delivery it gets.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        dismiss();
                    }
                }
            }
        }
    };

    private void addToWindow(View contentView) {
        // Window type by API level: TYPE_APPLICATION_OVERLAY on O and newer, TYPE_TOAST from
        // KitKat up to O, and TYPE_PHONE below KitKat.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // This constructor gives a full-screen MATCH_PARENT window.
        layoutParams = new WindowManager.LayoutParams(
                type, flags,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        // Always requests portrait, whatever value setOrientation stored.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        rootLayout = new LinearLayout(appContext);
        rootLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayoutParams.gravity = Gravity.CENTER;
        this.contentView = contentView;
        rootLayout.addView(this.contentView, rootLayoutParams);
        rootLayout.setOnTouchListener(this);
        // rootLayout is not attached to a window yet at this point.
        layoutParams.token = rootLayout.getWindowToken();
        windowManager.addView(rootLayout, layoutParams);
        // addToWindow runs for both the web view and the error view, so the flag keeps the
        // receiver to a single registration.
        if (!receiverRegistered) {
            appContext.registerReceiver(homeKeyReceiver, closeDialogFilter);
            receiverRegistered = true;
        }
    }

    private int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private void loadUrl(String url) {
        // A new WebView for every load; the previous one is destroyed in dismiss.
        webView = new WebView(appContext, null);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setVerticalScrollBarEnabled(true);
        // JavaScript must be on for the JS bridge and the page's calls to work.
        webView.getSettings().setJavaScriptEnabled(true);
        // Downloads are never handled in the window; the URL is passed to the browser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String aUrl, String aUserAgent, String aContentDisposition,
                                        String aMimetype, long aContentLength) {
                SystemUtils.openInBrowser(appContext, aUrl);
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back first walks the WebView history. Only at the first page does it ask
                        // the Handler to close.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            notifyClose();
                        }
                        // Consumes BACK key-down in both branches, so the key never reaches the
                        // default handling.
                        result = true;
                    }
                }
                return result;
            }
        });
        // The bridge and its handlers are set up before the view is added and the URL loaded, so
        // they exist by the time the page runs.
        jsBridge = new JsBridge(webView);
        JsBridge.enabled = true;
        registerJsHandlers();

        contentView = webView;
        addToWindow(webView);
        // Cleared before the load starts; onReceivedError may set it again during this load.
        loadFailed = false;
        webView.loadUrl(url);
    }

    private void showErrorView() {
        // The layout is looked up by resource name at runtime, and nothing is added to the window
        // if inflation returns null.
        errorView = LayoutInflater.from(appContext).inflate(ResourceHelper.getLayoutId("yd_fragment_error"), null);
        if (errorView != null) {
            errorTextView = errorView.findViewById(ResourceHelper.getId("error_notification_l2_part2"));
            refreshButton = errorView.findViewById(ResourceHelper.getId("refresh_id"));
            headerBackView = errorView.findViewById(ResourceHelper.getId("tv_header_back"));
            errorTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retries only while a network is connected. Otherwise the tap does nothing
                    // and the error view stays.
                    if(NetworkUtils.isNetworkConnected(appContext)) {
                        loadFailed = false;
                        dismiss();
                        show(currentUrl);
                    }
                }
            });

            refreshButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same retry as the error text: it clears loadFailed so the reload takes the
                    // WebView branch.
                    if(NetworkUtils.isNetworkConnected(appContext)) {
                        loadFailed = false;
                        dismiss();
                        show(currentUrl);
                    }
                }
            });

            headerBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 离线时可能尚未创建 webView
                    if(webView != null && webView.canGoBack()){
                        webView.goBack();
                    }else {
                        notifyClose();
                    }
                }
            });
            // The error layout goes through the same root layout and receiver path as the WebView.
            addToWindow(errorView);
        }
    }

    private void registerJsHandlers() {
        // Each handler is looked up by the name the page uses in its call, given to the JsHandler
        // constructor.
        jsBridge.addHandler(new JsHandler("close") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                // instance is this same singleton, so this is the window's own close request to
                // the Handler.
                instance.notifyClose();
            }
        });

        jsBridge.addHandler(new JsHandler("switchAccount") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                accountManager.logout(jsCallback);
            }
        });

        jsBridge.addHandler(new JsHandler("updateAccount") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                // Each non-empty field runs its own update. Data with both password and tel writes
                // the account twice and posts two replies to the same callback.
                try {
                    JSONObject object = new JSONObject(data);
                    String password = object.optString("password");
                    String phone = object.optString("tel");
                    String userName = object.optString("userName");

                    if (password != null && !password.equals("")) {
                        accountManager.updatePassword(jsCallback, password);
                    }

                    if (phone != null && !phone.equals("")) {
                        accountManager.updatePhone(jsCallback, phone);
                    }

                    if (userName != null && !userName.equals("")) {
                        accountManager.updateUserName(jsCallback, userName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        jsBridge.addHandler(new JsHandler("setAutoLogin") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // getBoolean throws when "state" is missing or not a boolean, and then the
                    // stored flag stays unchanged.
                    boolean autoLogin = jsonObject.getBoolean("state");
                    PrefsUtils.putBoolean("auto_logined", autoLogin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        jsBridge.addHandler(new JsHandler("getUserInfo") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                accountManager.sendAccountInfo(jsCallback);
            }
        });

        jsBridge.addHandler(new JsHandler("openAdvUrl") {
            @Override
            public void handle(String data, JsCallback jsCallback) {
                try {

                    YdLogger.logDebug("openAdvUrl param : " + data);
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing "url" throws before anything happens, so the window neither closes
                    // nor opens the browser.
                    String url = jsonObject.getString("url");
                    if (instance != null) {
                        instance.notifyClose();
                    }

                    SystemUtils.openInBrowser(appContext, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does not dismiss the window itself; the Handler that receives what = 0 decides what to
     * close.
     */
    public void notifyClose() {

        Message message = new Message();
        message.what = 0;
        callbackHandler.sendMessage(message);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void show(String url) {
        // Ignores empty URLs and calls made while already shown.
        if (!shown && !TextUtils.isEmpty(url)) {
            currentUrl = url;
            // Fetched here because addToWindow and dismiss both use it.
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if(NetworkUtils.isNetworkConnected(appContext) && !loadFailed) {
                loadUrl(url);
            } else {
                showErrorView();
            }
            shown = true;
        }
    }

    public void dismiss() {
        if (shown) {
            // contentView is whichever view was added last, the WebView or the error layout.
            contentView.setOnClickListener(null);
            rootLayout.setOnTouchListener(null);
            try {
                // Unregistering is wrapped so a failure there still lets the window removal below
                // run.
                if (receiverRegistered) {
                    appContext.unregisterReceiver(homeKeyReceiver);
                    receiverRegistered = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (windowManager != null && rootLayout != null) {
                // Children are removed and the root hidden before the root is taken out of the
                // WindowManager.
                rootLayout.removeAllViews();
                rootLayout.setVisibility(View.GONE);

                layoutParams.token = null;
                layoutParams = null;
                windowManager.removeView(rootLayout);
            }
            if (webView != null) {
                // Destroyed here so each show starts with a new WebView built by loadUrl.
                webView.destroy();
                webView = null;
            }
            shown = false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches on the root still reach its child views.
        return false;
    }
}
