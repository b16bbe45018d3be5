/*
 * Builds signed form bodies for four calls to the payment service and passes each to HttpPoster,
 * whose replies arrive through the caller's ResponseHandler. getAllPayWay, initSdk and submitOrder
 * put a JSON payload and the ext string from YdPay into the parameters, and sign appId, the raw
 * JSON and ext with HmacSigner.signRequest. queryOrder instead signs appId, orders and a nonce
 * from generateOrderNo. Values are URL-encoded only after signing, so the signature covers the
 * unencoded text.
 */
package com.bravitor.pay;

import com.bravitor.pay.network.HmacSigner;
import com.bravitor.pay.network.HttpPoster;
import com.bravitor.pay.network.ResponseHandler;
import com.dataeye.ydaccount.util.YdLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequests {

	/**
	 * Returns a five-digit random number followed by the current date as yyyyMMdd, so the result
	 * is always 13 characters; for example, a random part of 48213 gives "48213" plus the eight
	 * date digits.
	 */
	public static String generateOrderNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String date = format.format(new Date());
		StringBuffer sb = new StringBuffer();
		// nextDouble lies in [0,1), so the product lies in [0,90000) and the cast truncates it to
		// 0..89999; adding 10000 gives 10000..99999.
		int rn = (int) (new SecureRandom().nextDouble() * (99999 - 10000 + 1)) + 10000;
		sb.append(rn);
		sb.append(date);
		return sb.toString();
	}

	/**
	 * Joins each entry as key=value with & between pairs, in HashMap iteration order rather than
	 * insertion order; values are appended exactly as stored, so any encoding must already be
	 * done.
	 */
	public static String toQueryString(HashMap<String, String> params) {
		StringBuffer sb = new StringBuffer();
		Set<String> keys = params.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			sb.append(key + "=" + params.get(key));
			sb.append("&");
		}
		// Dropping the last character removes the trailing &; an empty map would make the end
		// index -1 and substring would throw, but every caller here puts at least appID.
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * Asks for the available pay ways for a product and an amount, with the amount stored as a
	 * JSON number.
	 */
	public static void getAllPayWay(String appId, String productNo, int amount, String key,
			ResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appID", appId);
		JSONObject json = new JSONObject();
		json.put("productNo", productNo);
		json.put("amount", amount);
		params.put("json", URLEncoder.encode(json.toString(), "UTF-8"));
		String ext = YdPay.getInstance().getExtInfo();
		params.put("ext", URLEncoder.encode(ext, "UTF-8"));
		String sign = HmacSigner.signRequest(appId, json.toString(), ext, key);
		params.put("sign", URLEncoder.encode(sign, "UTF-8"));

		YdLogger.logIfEnabled("getAllPayWay : RequestParams:" + params.toString());

		String address = "pay/getAllPayWay.do";
		HttpPoster.post(address, toQueryString(params), handler);
	}

	/**
	 * Uses the plain sign path rather than signRequest, so the signed text is appId, orders and
	 * nonceStr joined by &; orders goes into the body without URL encoding.
	 */
	public static void queryOrder(String appId,String key, String orders,
			ResponseHandler handler) throws UnsupportedEncodingException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appID", appId);
		params.put("orders", orders);
		String nonceStr = generateOrderNo();
		params.put("nonceStr", nonceStr);
		// For example, appId "a", orders "o1" and nonce "N" give the signed string "a&o1&N".
		String signStr = appId + "&" + orders + "&" + nonceStr;
		String sign = HmacSigner.sign(signStr, key);
		params.put("sign", URLEncoder.encode(sign, "UTF-8"));

		String address = "pay/query";
		HttpPoster.post(address, toQueryString(params), handler);
	}

	/**
	 * Platform is fixed at 2, and the md5 argument travels inside the JSON under the key "sign",
	 * separate from the HMAC sign parameter added below.
	 */
	public static void initSdk(String appId, String key, String appCode, String md5,
			ResponseHandler handler) throws UnsupportedEncodingException,
			JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appID", appId);
		JSONObject json = new JSONObject();
		json.put("platform", 2);
		json.put("packageName", appCode);
		json.put("sign", md5);
		params.put("json", URLEncoder.encode(json.toString(), "UTF-8"));
		String ext = YdPay.getInstance().getExtInfo();
		params.put("ext", URLEncoder.encode(ext, "UTF-8"));

		String sign = HmacSigner.signRequest(appId, json.toString(), ext, key);
		params.put("sign", URLEncoder.encode(sign, "UTF-8"));

		YdLogger.logIfEnabled("initSDK : RequestParams:" + params.toString());
		String address = "pay/initalVerify.do";
		HttpPoster.post(address, toQueryString(params), handler);
	}

	/**
	 * Here amount is a String, while getAllPayWay passes an int, so the JSON types differ between
	 * the two calls; userId is sent as userpara, and returnurl is the fixed return address that
	 * YdWebPayActivity watches for to report a finished payment.
	 */
	public static void submitOrder(String appId, String key, String orderNo,
			String userName, String productNo,
			String amount, String payWay, String userId,
			ResponseHandler handler) throws UnsupportedEncodingException,
			JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appID", appId);
		JSONObject json = new JSONObject();
		json.put("orderNo", orderNo);
		json.put("userName", userName);
		json.put("productNo", productNo);
		json.put("amount", amount);
		json.put("payWay", payWay);
		json.put("userpara", userId);
		json.put("returnurl", "https://ydpay.finish.com");
		// param is built once and used for the log, the body and the signature, so all three carry
		// the same JSON text.
		String param = json.toString();
		YdLogger.logIfEnabled("submitOrder json:" + param);
		params.put("json",
				URLEncoder.encode(param, "UTF-8"));
		String ext = YdPay.getInstance().getExtInfo();
		params.put("ext", URLEncoder.encode(ext, "UTF-8"));
		String sign = HmacSigner.signRequest(appId, param, ext, key);
		params.put("sign", URLEncoder.encode(sign, "UTF-8"));

		String address = "pay/submitOrder.do";
		HttpPoster.post(address, toQueryString(params), handler);
	}
}
