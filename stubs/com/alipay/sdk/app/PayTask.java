package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask. There is no Alipay here: payV2 answers as a player who cancels
 * would ("6001"). Only a test's own call to answerNextPayment changes the next answer.
 */
public class PayTask {
    private static String nextStatus = "6001";

    /** For tests: the resultStatus of the next payment, such as "9000" for paid. */
    public static void answerNextPayment(String resultStatus) {
        nextStatus = resultStatus;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and returns at once, unlike Alipay's payV2, which blocks.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", nextStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(nextStatus) ? "" : "用户取消");
        nextStatus = "6001";
        return result;
    }
}
