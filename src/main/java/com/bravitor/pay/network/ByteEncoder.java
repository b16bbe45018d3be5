package com.bravitor.pay.network;

import android.util.Base64;

/**
 * Turns a signature's raw bytes into the Base64 text that is sent.
 */
public class ByteEncoder {
    /**
     * NO_WRAP keeps the text on one line, with no newline every 76 characters.
     */
    public static byte[] encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }
}
