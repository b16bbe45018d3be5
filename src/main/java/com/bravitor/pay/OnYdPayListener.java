package com.bravitor.pay;

/**
 * Told how a payment ended: 200 paid, 201 failed, 202 unknown, 203 cancelled; msg is the order
 * JSON.
 */
public interface OnYdPayListener {
    /**
     * 202 leaves the outcome open, so it is not a failure; it is only unknown.
     */
    void onPayResult(int status, String msg);
}
