package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat SDK. There is no WeChat app here: a payment request is answered as a
 * player who cancels would answer it, by starting the app's wxapi.WXPayEntryActivity with a
 * PayResp of errCode -2 in the intent. Only a test's own call to answerNextPayment makes it paid.
 */
public class WXAPIFactory {
    public static final String EXTRA_RESP_TYPE = "wxapi_resp_type";
    public static final String EXTRA_RESP_ERRCODE = "wxapi_resp_errcode";
    private static int nextErrCode = -2;

    /** For tests: the errCode that the next payment request is answered with. */
    public static void answerNextPayment(int errCode) {
        nextErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            // Always true, ignoring id, whereas WeChat's registerApp can return false.
            public boolean registerApp(String id) {
                return true;
            }

            public boolean sendReq(BaseReq req) {
                ComponentName entry = findPayEntry(context);
                // Only pay requests are answered, whereas WeChat's sendReq also sends other
                // request kinds.
                if (!(req instanceof PayReq) || entry == null) {
                    return false;
                }
                Intent intent = new Intent().setComponent(entry)
                        .putExtra(EXTRA_RESP_TYPE, PayResp.TYPE)
                        .putExtra(EXTRA_RESP_ERRCODE, nextErrCode)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextErrCode = -2;
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_RESP_TYPE, 0) != PayResp.TYPE) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static ComponentName findPayEntry(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                if (activity.name.endsWith(".wxapi.WXPayEntryActivity")) {
                    return new ComponentName(context.getPackageName(), activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }
}
