package com.bravitor.pay.network;

import com.dataeye.ydaccount.util.YdLogger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
	public static String sign(String signStr, String key) {

		byte[] firstHmacSha1 = hmacSha1(signStr, key);
		return toSignString(firstHmacSha1);
	}

	public static String signRequest(String appID, String json, String ext, String key) {
		String signStrs = appID + "&" + json + "&" + ext;
		byte[] firstHmacSha1 = hmacSha1(signStrs, key);
		return toSignString(firstHmacSha1);
	}

	private static String toSignString(byte[] firstHmacSha1) {
		String sign = new String(
				ByteEncoder.encode(firstHmacSha1));
		YdLogger.logIfEnabled("sign:" + sign);
		return sign;
	}

	private static byte[] hmacSha1(String value, String key) {
		byte[] rawHmac = null;
		try {
			byte[] valueBytes = value.getBytes("UTF-8");
			String key2 = key + "&";
			byte[] keyBytes = key2.getBytes("UTF-8");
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
