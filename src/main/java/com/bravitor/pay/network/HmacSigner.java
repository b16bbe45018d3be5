/*
 * Produces request signatures as HMAC-SHA1 digests turned into text by ByteEncoder. sign takes a
 * prepared string, while signRequest first joins appID, json and ext with &.
 */
package com.bravitor.pay.network;

import com.dataeye.ydaccount.util.YdLogger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
	public static String sign(String signStr, String key) {

		byte[] hmac = hmacSha1(signStr, key);
		return toSignString(hmac);
	}

	public static String signRequest(String appID, String json, String ext, String key) {
		String signStr = appID + "&" + json + "&" + ext;
		byte[] hmac = hmacSha1(signStr, key);
		return toSignString(hmac);
	}

	private static String toSignString(byte[] hmac) {
		String sign = new String(
				ByteEncoder.encode(hmac));
		YdLogger.logIfEnabled("sign:" + sign);
		return sign;
	}

	/**
	 * The key gets a trailing & before use, so key "k" is used as "k&". On any exception the stack
	 * trace is printed and null is returned.
	 */
	private static byte[] hmacSha1(String value, String key) {
		byte[] rawHmac = null;
		try {
			byte[] valueBytes = value.getBytes("UTF-8");
			String signKey = key + "&";
			byte[] keyBytes = signKey.getBytes("UTF-8");
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes,
					"HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(secretKeySpec);
			rawHmac = mac.doFinal(valueBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rawHmac;
	}
}
