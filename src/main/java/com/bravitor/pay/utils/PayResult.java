package com.bravitor.pay.utils;

import java.util.Map;

/**
 * A channel's answer: resultStatus ("9000" paid, "6001" cancelled, others failed) and result.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    /**
     * Either field stays null when its key is missing; the map itself must not be null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
