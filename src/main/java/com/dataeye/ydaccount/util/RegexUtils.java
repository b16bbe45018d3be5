/*
 * Validates mobile numbers against a fixed pattern, treating null or empty input as no match.
 */
package com.dataeye.ydaccount.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class RegexUtils {
  public static boolean isMobileNumber(String mobileNums) {
    /*
    * 11位手机号：第一位为1，第二位为3到8，其余为0-9
    */
    String telRegex = "^1[345678]\\d{9}$";
    // "13800000000" passes: eleven digits, starting with 1 and then 3. "12800000000" fails on the
    // second digit.
    return matches(telRegex, mobileNums);
  }

  public static boolean matches(String regex, String string) {
    // The emptiness check runs first, so a null string returns false and never reaches the regex.
    return !TextUtils.isEmpty(string) && Pattern.matches(regex, string);
  }
}
