package com.bravitor.pay.utils;

import java.math.BigDecimal;

public class MoneyFormat {
    /** An amount in cents as yuan with two decimals: 600 gives "6.00". */
    public static String formatAmount(long cents) {
        // movePointLeft already gives scale 2, so setScale never rounds; -5 cents gives "-0.05".
        return BigDecimal.valueOf(cents).movePointLeft(2).setScale(2).toPlainString();
    }
}
