package com.zalrilin.qile.util;

public class IsEmtry {
    /** True for null, "" and "null". */
    public static boolean isEmtry(String text) {
        return text == null || text.length() == 0 || "null".equals(text);
    }
}
