/*
 * Turns HttpPoster's messages into callbacks: what 1 calls onStart, 2 calls onSuccess with the
 * response string, and 3 calls onError with the code; any other value is ignored.
 */
package com.bravitor.pay.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class ResponseHandler extends Handler {
	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		Bundle data = msg.getData();
		switch (msg.what) {
		case 1:
			onStart();
			break;
		case 2:
			String response = data.getString("response");
			onSuccess(response);
			break;
		case 3:
			int errorCode = data.getInt("errorCode");
			onError(errorCode);
			break;
		default:
			break;
		}
	}

	public abstract void onStart();

	public abstract void onError(int errorCode);

	public abstract void onSuccess(String jsonString);

}
