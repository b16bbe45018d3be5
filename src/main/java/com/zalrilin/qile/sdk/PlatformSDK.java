/*
 * Connects the account, payment and tracking hooks of AbsPlatformSDK to GalraRexSDK, using the
 * static configuration fields of PlatformApplication. Login shows a background dialog and, on
 * success, stores the account data and calls saveLoginInfo. Recharge runs on a pooled thread: it
 * posts the server id, open id and channel as JSON to payLink. It then sends the main handler
 * message 1 on any failure, or message 2 once an order id comes back. Message 2 starts the
 * GalraRexSDK payment. A code-200 result fills the pay_ fields and calls paySuccess.
 */
package com.zalrilin.qile.sdk;

import android.os.Handler;
import android.os.Message;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.util.ToastUtils;
import com.galrarex.GalraRexSDK;
import com.zalrilin.qile.activity.BaseKot;
import com.zalrilin.qile.dialog.BackgroundDialog;
import com.zalrilin.qile.dialog.LoadingDialog;
import com.zalrilin.qile.http.HttpManager;
import com.zalrilin.qile.sdk.imp.AbsPlatformSDK;
import com.zalrilin.qile.util.IsEmpty;
import com.zalrilin.qile.util.LogUtil;
import com.zalrilin.qile.util.ThreadPoolUtil;
import com.bravitor.pay.YdPay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台SDK
 */
public class PlatformSDK extends AbsPlatformSDK {
	private static String TAG = "PlatformSDK";


	/**
	 * Evaluated once, when the class is loaded, so it uses whatever the PlatformApplication fields
	 * hold at that moment; later changes to those fields are not seen.
	 */
	private static String payLink = PlatformApplication.app_server_ip + "/service/pay/" + PlatformApplication.app_functionName;
	/**
	 * These fields are set together only from a code-200 payment result. Of them, uploadGameData
	 * reports pay_userId, pay_orderId and pay_payWay on TYPE_PAY_SUCCESS.
	 */
	private static String pay_price;//支付金额
	private static String pay_productNo;//商品ID
	private static String pay_orderId;//支付订单号
	private static String pay_userId;//支付成功的用户ID
	private static String pay_payWay;//支付方式

	@Override
	public void init() {
		super.init();
		GalraRexSDK.init(BaseKot.baseKot,PlatformApplication.app_tracking_appId,PlatformApplication.app_tracking_channelId,PlatformApplication.app_id,PlatformApplication.app_openKey);
	}

	public void login(boolean back) {
		super.login(back);
		// Each of the three callbacks closes this dialog, and onResume closes it as well.
		BackgroundDialog.showBackgroundDialog(BaseKot.baseKot);
		GalraRexSDK.ydAccountLogin(BaseKot.baseKot, PlatformApplication.app_id, PlatformApplication.app_openKey, new GalraRexSDK.AccountCallback() {
			@Override
			public void onSuccess(int callbackType, GalraRexSDK.AccountModel accountModel) {
				BackgroundDialog.stopBackgroundDialog();
				LogUtil.i(TAG, "登录成功arg0 = "+callbackType+" ,arg1 = "+accountModel);
				// The uid, account name and phone number fill the base-class session fields, and
				// the same three values go to saveLoginInfo.
				sdkOpenid = accountModel.getUid();
				sdkToken = accountModel.getAccountName();
				sdkTimeStamp = accountModel.getPhoneNumber();
				saveLoginInfo(sdkOpenid,sdkToken,sdkTimeStamp);
			}
			@Override
			public void onError(int errorCode, int callbackType, String errorMessage) {
				LogUtil.i(TAG, "登录失败arg0 = "+errorCode+" ,arg1 = "+callbackType+" ,arg2 = "+errorMessage);
				BackgroundDialog.stopBackgroundDialog();
			}
			@Override
			public void onCancel() {
				LogUtil.i(TAG, "登录取消");
				BackgroundDialog.stopBackgroundDialog();
			}}, 0);



	}

	/**
	 * 1 ： 获取游戏商会会话
	 *
	 * 2 ：请求支付
	 *
	 * @param gameParams
	 */
	public void recharge(String gameParams) {
		super.recharge(gameParams);
		LoadingDialog.showLoadingDialog(BaseKot.baseKot);
		/**  执行网络请求  */
		ThreadPoolUtil.threadCachedPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtil.i(TAG,"payLink = "+payLink);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("serverid",m_serverId);
					jsonObject.put("openid",m_openId);
					jsonObject.put("channel",m_channel);
					String params = jsonObject.toString();
					// This is a blocking call on the pool thread, so the UI thread is never held
					// while waiting for the order server.
					String result = new HttpManager(BaseKot.baseKot).httpPost(payLink,params, "json");
					LogUtil.i(TAG, "支付订单结果 = " + result);
					// The dialog is closed before the result is checked, so both outcome messages
					// arrive with it already dismissed.
					LoadingDialog.stopLoadingDialog();
					if(IsEmpty.isEmpty(result)){
						handler.sendEmptyMessage(1);
					}else{
						JSONObject jsonResult = new JSONObject(result);
						int ret = jsonResult.getInt("ret");
						// getString throws if order_id is absent, which falls into the catch and
						// sends message 1. m_extra copies the order id so that the payment
						// receives it as pass-through data.
						m_order = jsonResult.getString("order_id");
						m_extra = m_order;
						// For example, {"ret":0,"order_id":"A1"} sends 2, while a non-zero ret or
						// an empty order_id sends 1.
						if(ret == 0 && !IsEmpty.isEmpty(m_order)){
							handler.sendEmptyMessage(2);
						}else{
							handler.sendEmptyMessage(1);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}});
	}

	@Override
	public void changeAccount() {
		super.changeAccount();
		// After the base-class handling, logs the current account out through YDAccount.
		YDAccount.logout(BaseKot.baseKot);
	}



	@Override
	public void uploadGameData(int type) {
		super.uploadGameData(type);
		Map<String,String> map ;
		switch (type) {
			case TYPE_CREAT_ROLE:
				map = new HashMap<String,String>();
				map.put("userID", sdkOpenid);
				map.put("serverID",m_serverId);
				map.put("roleID",m_roleId);
				trackingUpload("_DESelf_Account_Create",map);
				break;
			case TYPE_ENTER_SERVER://如果是进入游戏的话
				// When the player enters a server, the role id is bound to the pay SDK before the
				// login tracking event is sent with the same three fields used on role creation.
				GalraRexSDK.ydPayBindGameUserId(m_roleId); //在sdk初始化成功后调用、传入角色ID
				map = new HashMap<String,String>();
				map.put("userID", sdkOpenid);
				map.put("serverID",m_serverId);
				map.put("roleID",m_roleId);
				trackingUpload("_DESelf_Account_Login",map);
				break;
			case TYPE_PAY_SUCCESS://支付成功了
				// Here m_storePrice is parsed as a plain double amount in CNY, unlike the value in
				// cents that is passed to ydPay.
				GalraRexSDK.trackingPaymentSuccess(pay_userId,pay_orderId, Double.parseDouble(m_storePrice),"CNY",pay_payWay);
				break;
		}
	}

	/**
	 * Logs each key/value pair, then forwards the event id and the map unchanged to
	 * trackingEffectPoint.
	 */
	public void trackingUpload(String id,Map<String,String> map){
		for (String key: map.keySet()) {
			LogUtil.i(TAG,"执行了userData方法  , key = "+key+" ,value = "+map.get(key));
		}
		LogUtil.i(TAG,"执行了userData方法 , id = "+id);
		GalraRexSDK.trackingEffectPoint(id,map);
	}

	@Override
	public void onResume() {
		super.onResume();
		GalraRexSDK.onResume(BaseKot.baseKot);
		// Any login background dialog still showing is closed whenever the activity resumes.
		BackgroundDialog.stopBackgroundDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
		GalraRexSDK.onPause(BaseKot.baseKot);
	}

	/** 充值消息的 Handler  */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					ToastUtils.showShort(BaseKot.baseKot,"cp获取订单失败");
					break;
				case 2:
					// The price is sent in cents: a store price of "6" becomes 600 and "6.5" becomes
					// 650.
					LogUtil.i(TAG,"充值m_order = "+m_order+" ,m_storeName = "+m_storeName+" ,sdkOpenid = "+sdkOpenid+" ,app_productNo = "+PlatformApplication.app_productNo+" ,price = "+Math.round(Double.parseDouble(m_storePrice)*100)+" ,m_extra = "+m_extra);
					LogUtil.i(TAG,"支付初始化 = "+YdPay.checkSdkInit()+" ,app_id = "+PlatformApplication.app_id+" ,app_productNo = "+PlatformApplication.app_productNo);
					// The pay SDK is initialised lazily, just before a payment, if it is not
					// initialised already.
					if(!YdPay.checkSdkInit()) {
						YdPay.getInstance().init(BaseKot.baseKot, PlatformApplication.app_id, PlatformApplication.app_openKey);
					}
					GalraRexSDK.ydPay(BaseKot.baseKot, m_order, m_storeName, sdkOpenid, PlatformApplication.app_productNo , (int) Math.round(Double.parseDouble(m_storePrice) * 100), m_extra, new GalraRexSDK.YdPayListener() {
						@Override
						public void onPayResult(int code, String message) {
							LogUtil.i(TAG, "支付回调code = " + code + " ,message = " + message);
							// Only code 200 is handled; any other code is logged and ignored. The
							// message must be JSON with price, productNo, orderId, userId and
							// payWay. If any of these is missing, the exception is printed and
							// paySuccess is not called.
							if(code == 200){//支付成功
								LogUtil.i(TAG, "支付成功");
								try {
									JSONObject json = new JSONObject(message);
									pay_price = json.getString("price");
									pay_productNo = json.getString("productNo");
									pay_orderId = json.getString("orderId");
									pay_userId = json.getString("userId");
									pay_payWay = json.getString("payWay");
									paySuccess();
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					});
					break;
			}
		}
	};
}
