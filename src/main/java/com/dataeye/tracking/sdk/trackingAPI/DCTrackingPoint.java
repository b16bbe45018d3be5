/*
 * Wraps account, payment and custom points as named events with string parameters and hands each
 * one to EventReporter.onEvent.
 */
package com.dataeye.tracking.sdk.trackingAPI;

import com.dataeye.tracking.sdk.engine.core.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's tracking points, each stored as an event for the next upload.
 */
public class DCTrackingPoint {
    public static void login(String accountId) {
        EventReporter.onEvent("_DESelf_Account_Login", account(accountId));
    }

    public static void createAccount(String accountId) {
        EventReporter.onEvent("_DESelf_Account_Create", account(accountId));
    }

    public static void paymentSuccess(String accountId, String orderId, double currencyAmount,
                                      String currencyType, String paymentType) {
        Map<String, String> params = account(accountId);
        params.put("orderId", orderId);
        // String.valueOf gives Java's double text: 6.0 becomes "6.0" and 0.1 stays "0.1".
        params.put("currencyAmount", String.valueOf(currencyAmount));
        params.put("currencyType", currencyType);
        params.put("paymentType", paymentType);
        EventReporter.onEvent("_DESelf_Payment", params);
    }

    public static void setEffectPoint(String eventId, Map<String, String> eventValues) {
        // The caller's map is passed on as it is, not copied.
        EventReporter.onEvent(eventId, eventValues);
    }

    /**
     * Builds a new mutable HashMap on each call, so paymentSuccess can add its fields. A null
     * accountId is stored as a null value.
     */
    private static Map<String, String> account(String accountId) {
        Map<String, String> params = new HashMap<>();
        params.put("accountId", accountId);
        return params;
    }
}
