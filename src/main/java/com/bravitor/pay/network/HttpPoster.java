/*
 * Sends each POST on a new thread and reports progress to a ResponseHandler as messages: what 1
 * before connecting, 2 with the response text, or 3 with errorCode 1 after any exception.
 * resolveUrl puts the debug host or the fixed production host in front of the relative path,
 * depending on Contants.mIsDebug. Because ResponseHandler is an Android Handler, its callbacks run
 * on that handler's looper thread, not on the worker thread.
 */
package com.bravitor.pay.network;

import android.os.Bundle;
import android.os.Message;

import com.bravitor.pay.Contants;
import com.dataeye.ydaccount.util.YdLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {
	/**
	 * Returns at once; results reach the caller only through handler, and with a null handler
	 * nothing is reported.
	 */
	public static void post(final String url, final String urlParameters,
			final ResponseHandler handler) {
		YdLogger.logIfEnabled("HttpResponse address:" + url);
		YdLogger.logIfEnabled("HttpResponse params:" + urlParameters);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					connection = (HttpURLConnection) new URL(resolveUrl(url))
							.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(20000);
					// Connecting may take up to 20 s and each read up to 8 s; a timeout lands in
					// the catch below and is reported as what 3.
					connection.setReadTimeout(8000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.connect();

					DataOutputStream wr = new DataOutputStream(
							connection.getOutputStream());
					wr.write(urlParameters.getBytes("UTF-8"));
					wr.flush();
					wr.close();

					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine strips line breaks, so a multi-line response arrives joined into
					// one string.
					while ((line = rd.readLine()) != null) {
						response.append(line);
					}
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						Bundle bundle = new Bundle();
						bundle.putString("response", response.toString());
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}catch (Exception e){
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 3;
						Bundle bundle = new Bundle();
						bundle.putInt("errorCode", 1);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
				finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * For example, with debug off, "pay/query" becomes the production host followed by
	 * "pay/query"; the path must not start with a slash, because the production prefix already
	 * ends in one.
	 */
	private static String resolveUrl(String url) {
		String result = "";
		if (Contants.mIsDebug) {
			result = Contants.DEBUG_MODE_HOST + url;
		} else {
			result = "https://pay.paygate.example/" + url;
		}
		YdLogger.logIfEnabled("request url : " + result);
		return result;
	}
}
