/*
 * Receives WeChat SDK callbacks after a payment. onCreate and onNewIntent both pass the launching
 * intent to the IWXAPI, which calls back onResp on this activity. Only responses of type 5 are
 * acted on. An errCode of 0 shows a success toast and broadcasts PAY_RESULT_ACTION with PAY_RESULT
 * set to WX_OK; any other code only shows a failure toast. The activity then finishes in both
 * cases.
 */
package com.zalrilin.qile.kot.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.bravitor.pay.YdPay;
import com.dataeye.ydaccount.util.ResourceHelper;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	// IWXAPI 是第三方app和微信通信的openApi接口
	private IWXAPI api;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            // The package name must be set before any ResourceHelper lookup, or the layout id below
            // cannot be resolved.
            ResourceHelper.setPackageName(this,"com.galrarex");
		setContentView(ResourceHelper.getLayoutId("ydpay_pay_results"));
		api = WXAPIFactory.createWXAPI(this, YdPay.getInstance().getWXAppid());
		api.registerApp(YdPay.getInstance().getWXAppid());
		api.handleIntent(getIntent(), this);
	}

	/**
	 * A second result arriving while this activity is alive is dispatched like the first.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5：微信支付结果
		if (resp.getType() == 5) {
			Log.e("YdPay", "onResp error code : " + resp.errCode);
			if (resp.errCode == 0) {
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setAction(YdPay.PAY_RESULT_ACTION);
				// Restricting the broadcast to this app's own package means only receivers inside
				// the app get the result.
				intent.setPackage(getPackageName());
				intent.putExtra("PAY_RESULT", "WX_OK");
				sendBroadcast(intent);
			} else {
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
}
