package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.bean.RequestMsg;

/**
 * Stand-in for the SwiftPass plug-in: a screen started for a result (request code 4 for WeChat, 8
 * for QQ) that answers at once with resultCode "cancel", as a player who backs out would. Only a
 * test's own call to answerNextPayment makes it answer "success".
 */
public class PayPlugin extends Activity {
    private static String nextResult = "cancel";

    /** For tests: the resultCode of the next payment. */
    public static void answerNextPayment(String resultCode) {
        nextResult = resultCode;
    }

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        activity.startActivityForResult(new Intent(activity, PayPlugin.class), 4);
    }

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        int requestCode = MainApplication.PAY_QQ_WAP.equals(msg.getTradeType()) ? 8 : 4;
        activity.startActivityForResult(new Intent(activity, PayPlugin.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("resultCode", nextResult));
        nextResult = "cancel";
        finish();
    }
}
