package com.dataeye.tracking.data;

import android.util.Base64;

/**
 * Turns record bytes into the text kept in the database, and back.
 */
public class DataCodec {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Throws IllegalArgumentException when the text is not valid Base64.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes to two hex digits: -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
