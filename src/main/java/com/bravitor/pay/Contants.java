/*
 * Shared constants for the checkout: addresses, the default title, the package name handed to the
 * resource helper, a version tag, and mutable static debug settings.
 */
package com.bravitor.pay;

public class Contants {
    public static final String BASE_URL = "https://pay.checkout.example/";
    public static final String DEFAULT_PAY_TITLE = "收银台";
    public static final String PACKAGE_NAME = "com.galrarex";
    public static final String PAY_FINISH_RETURN_URL_SCHEME = "https://payfinish.example";
    public static final String SDK_VERSION = "PAY100111";
    /**
     * Debounce gap in milliseconds between accepted payment-channel clicks in the checkout.
     */
    public static final long WAIT_FOR_PAY_TIME = 200;
    public static final String agreementUrl = "https://pay.checkout.example/PaymentAgreement.html";

    public static boolean mIsDebug = false;
    public static String DEBUG_MODE_SIGN = "";
    public static String DEBUG_MODE_HOST = "";
    public static String DEBUG_MODE_PACKAGE = "";
}
