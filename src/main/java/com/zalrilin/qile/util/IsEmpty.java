package com.zalrilin.qile.util;

public class IsEmpty {
    /** True for null, "" and "null". */
    public static boolean isEmpty(String text) {
        // The text "null" counts as empty, as String.valueOf(null) produces it.
        return text == null || text.length() == 0 || "null".equals(text);
    }
}
