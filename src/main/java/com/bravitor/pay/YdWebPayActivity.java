package com.bravitor.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.YdLogger;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class YdWebPayActivity extends Activity {

	public static final int RESULT_PAY_CANCEL = 1;
	public static final int RESULT_PAY_FINISH = 2;
	public static final int RESULT_PAY_FAIL = 4;

	/**
	 * url and action are static, so all instances share them; each onCreate overwrites them with
	 * the values from its own launch.
	 */
	private static String url;
	private static String action;
	private String payWay;
	private WebView webView = null;

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not see it.
		setResult(RESULT_PAY_CANCEL);
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getLayoutId("ydpay_activity_webpay"));

		action = getIntent().getStringExtra("action");
		url = getIntent().getStringExtra("url");
		// For action agreement with no url, a fixed agreement page is used. payWay is read only
		// for action pay; otherwise it stays null, which changes which finish check applies below.
		if ("agreement".equalsIgnoreCase(action) && TextUtils.isEmpty(url)) {
			url = "https://pay.paygate.example/PaymentAgreement.html";
		} else if ("pay".equalsIgnoreCase(action)) {
			payWay = getIntent().getStringExtra("payWay");
		}

		// Closing here without setResult leaves the activity's default result, RESULT_CANCELED,
		// for the caller.
		if (TextUtils.isEmpty(url)) {
			YdLogger.logDebug("pay web's mUrl is null!!!");
			finish();
			return;
		}
		webView = findViewById(ResourceHelper.getId("contenter"));
		WebSettings ws = webView.getSettings();
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setBuiltInZoomControls(false);
		ws.setJavaScriptEnabled(true);
		// 设置缓存模式
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A failed load of any URL containing ydpay.finish still counts as completion, so
				// reaching the return address ends the activity whether or not that page loads.
				if (failingUrl.contains("ydpay.finish")) {
					setResult(RESULT_PAY_FINISH);
					finish();
				} else {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final Activity context = YdWebPayActivity.this;
				YdLogger.logIfEnabled("shouldOverrideUrlLoading --------- url : " + url);
				// 处理支付宝返回重要信息,拉起支付应用程序
				if (url.startsWith("alipays:") || url.startsWith("ydpay_alipay") || url.startsWith("weixin://wap/pay")) {
					// If no app handles the scheme, the exception is swallowed and the URL falls
					// through to the later checks, which end in return true, so nothing is loaded.
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
						return true;
					} catch (Exception e) {
					}
				}
				// 处理等处来的intent请求
				if (url.startsWith("intent://")) {
					// The BROWSABLE category and the cleared component and selector limit the
					// target to activities that accept browsable links; this branch does not
					// return, so the checks below still run on the same URL.
					try {
						Intent intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						intent.addCategory("android.intent.category.BROWSABLE");
						intent.setComponent(null);
						intent.setSelector(null);
						context.startActivity(intent);
					} catch (URISyntaxException | ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// 处理支付结果的返回
				if (url != null && payWay != null && payWay.equalsIgnoreCase("W") && url.contains("shuyufuCloseFlag=1")) {
					// 支付成功
					if (url.contains("resultCode=200")) {
						// For payWay W, a URL carrying shuyufuCloseFlag=1 holds the result:
						// resultCode=200 maps to RESULT_PAY_FINISH and 203 to RESULT_PAY_CANCEL,
						// and any other code falls through to the later checks.
						setResult(RESULT_PAY_FINISH);
						finish();
						return true;
					} else if (url.contains("resultCode=203")) {
						// 支付取消
						setResult(RESULT_PAY_CANCEL);
						finish();
						return true;
					}
				}

// For payWay Z or B, only a URL that starts with the return address counts as finished. For any
// other payWay, including null, a URL that merely contains ydpay.finish is enough.
if(payWay != null && (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B"))){

	if (url.startsWith("https://ydpay.finish.com")) {
		setResult(RESULT_PAY_FINISH);
		finish();
		return true;
	}

}else if (url.contains("ydpay.finish")) {
	setResult(RESULT_PAY_FINISH);
	finish();
	return true;
}

				// startsWith("http") already matches https links; the page being left is sent as
				// the Referer header.
				if (url.startsWith("http") || url.startsWith("https")) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Referer", view.getUrl());
					view.loadUrl(url, extraHeaders);
				}
				return true;
			}

		});
		webView.setWebChromeClient(new WebChromeClient());

		// 设置滚动轴
		webView.setVerticalScrollBarEnabled(true);
		webView.loadUrl(url);
	}

}
