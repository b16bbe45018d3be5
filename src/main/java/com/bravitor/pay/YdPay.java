/*
 * Public entry point of the payment SDK. `init` stores the app id and key in static fields, builds
 * a JSON snapshot of the device and app through `buildExt`, and sends an init request whose
 * handler sets `sdkInited`. `pay` and `payFixed` each pass `checkSdkInit` first, then validate the
 * order arguments and drop calls that come too soon after the last one. They then store the
 * listener and start `YdCheckoutActivity` with the order as intent extras. `onPayResult` forwards
 * a result to the last stored listener, and one shared instance comes from `getInstance`.
 */
package com.bravitor.pay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravitor.pay.network.ResponseHandler;
import com.dataeye.ydaccount.util.PackageUtils;
import com.dataeye.ydaccount.util.ChannelUtils;
import com.dataeye.ydaccount.util.DeviceUtils;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.DeviceIdUtils;
import com.dataeye.ydaccount.util.YdLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// SDK对外调用类，功能包括初始化、支付。
public class YdPay {
	public final static String PAY_RESULT_ACTION = "com.bravitor.pay.YdCheckoutActivity.action";

	/**
	 * Set only by a successful `init` call and handed to `PrefsUtils.init`.
	 */
	private static Context appContext;
	// 业务方ID
	public static String APPID = "";
	// 验签值
	public static String DEVELOPER_KEY = "";
	// 支付详情页面的标题
	public static String PAY_TITLE = "";
	private static YdPay instance;
	/**
	 * JSON text built by `buildExt` during `init`; `getExtInfo` may later fill in the account UID
	 * and cache the result back here.
	 */
	private static String extInfo = "";

	/**
	 * Epoch milliseconds of the last accepted `pay` or `payFixed` call, shared by both; it starts
	 * at 0, so the first call always passes the time gate.
	 */
	private long lastPayTime = 0;
	/**
	 * Replaced only when a non-null listener is passed, so a call with null keeps the previously
	 * stored listener.
	 */
	private OnYdPayListener payListener;
	
	private static boolean sdkInited = false;
	
	// 调试模式下使用的用户ID和渠道号
	private static String debugUserId = "";
	private static String debugChannelId = "";
	
	private String wxAppId = "";

	/**
	 * Every `put` sits in one try block, so a `JSONException` stops the remaining keys from being
	 * added, but the partly filled object is still returned as text.
	 */
	private static String buildExt(Context context) {
		JSONObject ext = new JSONObject();
		try {
			// SDK版本
			ext.put("sdkVersion", Contants.SDK_VERSION);
			// 系统版本
			ext.put("osVersion", DeviceUtils.getOsVersion());
			// 厂商
			ext.put("manufacturer", DeviceUtils.getManufacturer());
			// 品牌 | 机型
			ext.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
			// Android ID
			ext.put("androidId", DeviceUtils.getAndroidId(context));
			// IMEI
			List<String> imeis = DeviceIdUtils.getDeviceIds(context);
			// At most two IDs are written: a list of exactly two gives imei1 and imei2, while any
			// other non-empty size writes only index 0 as imei1. For example, a list of three
			// yields only imei1.
			if ((imeis != null) && (!imeis.isEmpty())) {
				if (imeis.size() == 2) {
					ext.put("imei1", imeis.get(0));
					ext.put("imei2", imeis.get(1));
				} else {
					ext.put("imei1", imeis.get(0));
				}
			}
			// IMSI
			List<String> imsis = DeviceIdUtils.getSubscriberIds(context);
			if ((imsis != null) && (!imsis.isEmpty())) {
				if (imsis.size() == 2) {
					ext.put("imsi1", imsis.get(0));
					ext.put("imsi2", imsis.get(1));
				} else {
					ext.put("imsi1", imsis.get(0));
				}
			}
			// MAC
			ext.put("mac", DeviceUtils.getMacAddress(context));
			// 平台
			ext.put("platform", 2);
			// In debug mode, signature, package, channel and user ID come from the values stored
			// by `setDebugMode` and `setDebugModeUserAndChannel` instead of from the device and
			// prefs.
			if (Contants.mIsDebug){
				// 应用签名
				ext.put("apkSign", Contants.DEBUG_MODE_SIGN);
				// 包名
				ext.put("packageName", Contants.DEBUG_MODE_PACKAGE);
				// 渠道号
				ext.put("channelId", debugChannelId);
				// 账户UID
				ext.put("YDAccountUserId", debugUserId);
			}else{
				// 应用签名
				ext.put("apkSign", PackageUtils.getApkSign(context));
				// 包名
				ext.put("packageName", PackageUtils.getPackageName(context));
				// 渠道号
				ext.put("channelId", ChannelUtils.getChannelId(context));
				// 账户UID
				ext.put("YDAccountUserId", getYDAccountUID());
			}
			// APP版本名
			ext.put("appVersion", PackageUtils.getAppVersion(context));
			// APP版本号
			ext.put("appVersionCode", PackageUtils.getAppVersionCode(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ext.toString();
	}

	/**
	 * Handles the init response. A statusCode of 200 sets `sdkInited` true and any other code sets
	 * it false. A parse failure or an `onError` call leaves the flag as `init` set it.
	 */
	private ResponseHandler initListener = new ResponseHandler() {
		@Override
		public void onStart() {
		}
		@Override
		public void onSuccess(String content) {
			YdLogger.logIfEnabled("initSDK onSuccess response:" + content);
			try {
				JSONObject response = new JSONObject(content);
				int statusCode = 0;
				// `getInt` throws when the key is missing or not numeric, which falls into the
				// catch below and leaves `sdkInited` unchanged.
				statusCode = response.getInt("statusCode");
				if (statusCode == 200) {
					sdkInited = true;
					YdLogger.logDebug("initSDK onSuccess");
				} else {
					sdkInited = false;
					YdLogger.logDebug("initSDK false, error message : "
							+ response.getString("statusInfo"));
				}
			} catch (Exception e) {
				YdLogger.logDebug("Bravitor Pay initSDK failure, caused by "
						+ (e != null ? e.getMessage() : ""));
			}

		}

		@Override
		public void onError(int errorCode) {
			YdLogger.logDebug("Bravitor Pay initSDK onFailure errorCode:"
					+ errorCode);
		}
	};

	public YdPay() {
	}

	
	/**
	 * Writes the `Contants` debug fields read by `init` and `buildExt`, so it only affects them if
	 * it runs before `init`.
	 */
	private static void setDebugMode(boolean isDebug, String host, String packageName, String sign){
		Contants.mIsDebug = isDebug;
		Contants.DEBUG_MODE_HOST = host;
		Contants.DEBUG_MODE_PACKAGE = packageName;
		Contants.DEBUG_MODE_SIGN = sign;
	}
	
	private static void setDebugModeUserAndChannel(String userId, String channel){
		YdPay.debugUserId = userId;
		YdPay.debugChannelId = channel;
	}
	
	void setWXAppId(String appId){
		wxAppId = appId;
	}
	
	/**
	 * Checks run in order and the first empty or null string is the only one logged. This overload
	 * has no price check, which is why `payFixed` uses it.
	 */
	private static boolean checkExtra(String orderId, String orderName,
			String userId, String productNo) {
		if (TextUtils.isEmpty(orderId)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(orderId).");
			return false;
		} else if (TextUtils.isEmpty(orderName)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(orderName).");
			return false;
		} else if (TextUtils.isEmpty(userId)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(userId).");
			return false;
		} else if (TextUtils.isEmpty(productNo)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(productNo).");
			return false;
		}
		return true;
	}

	/**
	 * Same as the four-argument check, plus price must be at least 1, so a price of 0 is rejected
	 * here.
	 */
	private static boolean checkExtra(String orderId, String orderName,
			String userId, String productNo, int price) {
		if (TextUtils.isEmpty(orderId)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(orderId).");
			return false;
		} else if (TextUtils.isEmpty(orderName)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(orderName).");
			return false;
		} else if (TextUtils.isEmpty(userId)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(userId).");
			return false;
		} else if (TextUtils.isEmpty(productNo)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(productNo).");
			return false;
		} else if (price <= 0) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请检测传入参数(price).");
			return false;
		}
		return true;
	}
	
	/**
	 * All three must hold: non-empty `APPID`, non-empty `DEVELOPER_KEY`, and `sdkInited` true from
	 * `init` or its response handler.
	 */
	public static boolean checkSdkInit(){
		if (TextUtils.isEmpty(APPID)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请首先初始化.");
			return false;
		} else if (TextUtils.isEmpty(DEVELOPER_KEY)) {
			YdLogger.logDebug("YdPay.pay接口调用失败，请首先初始化.");
			return false;
		}else if (!sdkInited){
			YdLogger.logDebug("YdPay.pay接口调用失败，请首先初始化.");
			return false;
		}
		return true;
	}
	
	public void pay(Context activity,
			String orderId, String orderName, String userId, String productNo,
			int price, String extra, OnYdPayListener listener) {
		// 对参数进行检测
		if (!checkSdkInit()) {
			YdLogger.logIfEnabled("YdPay.pay接口调用失败，请首先调用初始化.");
			return;
		} else if (!checkExtra(orderId, orderName, userId, productNo, price)) {
			YdLogger.logIfEnabled("YdPay.pay接口调用失败，请检测传入参数.");
			return;
		} else {
			// Gate: a call no more than `WAIT_FOR_PAY_TIME` ms after the last accepted one returns
			// silently, with no log and no listener update. For example, a gap exactly equal to
			// `WAIT_FOR_PAY_TIME` is dropped, since only a strictly larger gap passes.
			long now = System.currentTimeMillis();
			if ((now - lastPayTime) > Contants.WAIT_FOR_PAY_TIME) {
				lastPayTime = now;
			} else {
				return;
			}
			if (listener != null)
				payListener = listener;
			// The order travels to `YdCheckoutActivity` as extras, and the caller's extra string
			// is added under userpara only when it is non-empty.
			Intent intent = new Intent(activity, YdCheckoutActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("orderId", orderId);
			intent.putExtra("orderName", orderName);
			intent.putExtra("productNo", productNo);
			intent.putExtra("price", price);
			if (!TextUtils.isEmpty(extra))
				intent.putExtra("userpara", extra);
			activity.startActivity(intent);
		}
	}

	// 定额支付
	public void payFixed(Context activity,
			String orderId, String orderName, String userId, String productNo, String extra,
			OnYdPayListener listener) {
		// 对参数进行检测
		if (!checkSdkInit()) {
			YdLogger.logIfEnabled("YdPay.pay接口调用失败，请首先调用初始化.");
			return;
		} else if (!checkExtra(orderId, orderName, userId, productNo)) {
			YdLogger.logIfEnabled("YdPay.pay接口调用失败，请检测传入参数.");
			return;
		} else {
			// Same time gate as `pay`, sharing `lastPayTime`, so a `pay` call also blocks a quick
			// following `payFixed` and the reverse.
			long now = System.currentTimeMillis();
			if ((now - lastPayTime) > Contants.WAIT_FOR_PAY_TIME) {
				lastPayTime = now;
			} else {
				return;
			}
			if (listener != null)
				payListener = listener;
			Intent intent = new Intent(activity, YdCheckoutActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("orderId", orderId);
			intent.putExtra("orderName", orderName);
			intent.putExtra("productNo", productNo);
			// The fixed-amount path passes 0 as price, since no price is taken or validated here.
			intent.putExtra("price", 0);
			if (!TextUtils.isEmpty(extra))
				intent.putExtra("userpara", extra);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * 回传支付结果
	 */
	public void onPayResult(int payState, String msg){
		// With no listener ever stored, the result is dropped.
		if (payListener != null) {
			payListener.onPayResult(payState, msg);
		}
	}

	public void setPayTitle(String title){
		PAY_TITLE = title;
	}
	
	/**
	 * Returns an empty string unless login_status is true and cur_account parses as JSON; a parsed
	 * object without a uid key also yields an empty string.
	 */
	private static String getYDAccountUID(){
		String accountJson = PrefsUtils.getString("cur_account", "{}");
		String uid = "";
		boolean isLogin = PrefsUtils.getBoolean("login_status", false);
		if (isLogin) {
			try {
				JSONObject jObj = new JSONObject(accountJson);
				uid = jObj.optString("uid");
				if (uid == null){
					uid = "";
				}
			} catch (JSONException e) {
				YdLogger.logIfEnabled("parse ydaccount uid exception!");
				uid = "";
			}
		}
		return uid;
	}
	
	/**
	 * 初始化SDK
	 */
	public void init(Context ctx, String appId, String developerKey){
		// Any empty argument or a null context aborts before any static field changes.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(developerKey) || ctx == null){
			YdLogger.logIfEnabled("支付SDK初始化失败，请检测传入参数是否为空");
			return ;
		}else {
			appContext = ctx;
			APPID = appId;
			DEVELOPER_KEY = developerKey;
			String apkSign;
			String packageName;
			
			if (Contants.mIsDebug){
				apkSign = Contants.DEBUG_MODE_SIGN;
				packageName = Contants.DEBUG_MODE_PACKAGE; 
			}else{
				apkSign = PackageUtils.getApkSign(ctx);
				packageName = PackageUtils.getPackageName(ctx);
			}
			
			// Prefs must be ready before `buildExt`, because in non-debug mode it reads the
			// account UID from `PrefsUtils`.
			PrefsUtils.init(appContext);
			extInfo = buildExt(ctx);
			try {
				PayRequests.initSdk(appId, DEVELOPER_KEY, packageName, apkSign, initListener);
				// Set true as soon as the request is dispatched without throwing; `initListener`
				// may later overwrite it from the server's statusCode.
				sdkInited = true;
			} catch (Exception e) {
				sdkInited = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created lazily on the first call and returned unchanged afterwards.
	 */
	public static YdPay getInstance(){
		if (instance == null){
			instance = new YdPay();
		}
		return instance;
	}
	
	/**
	 * If the UID in the cached JSON is empty, for example when the user logged in after `init`, it
	 * is looked up again and written back into `extInfo`. A parse failure returns "{}" and leaves
	 * the cache as it was.
	 */
	public String getExtInfo(){
		try {
			JSONObject jObj = new JSONObject(extInfo);
			String uid = jObj.optString("YDAccountUserId");
			if (uid == null || uid.isEmpty()){
				jObj.put("YDAccountUserId",getYDAccountUID());
				extInfo = jObj.toString();
			}
		} catch (JSONException e) {
			YdLogger.logDebug("getExtInfo parse ext info error!");
			return "{}";
		}
		return extInfo;
	}
	
	public String getWXAppid(){
		return wxAppId;
	}
	
	public boolean isSDKInitSuccess(){
		return sdkInited;
	}
	
}
