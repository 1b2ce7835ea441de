/*
 * Checks typed amounts against two anchored patterns: a money pattern with up to two decimals and
 * a digits-only pattern capped at 18 digits. Both return false for null.
 */
package sj.im.iron.utils;

import java.util.regex.Pattern;

/**
 * 金额格式校验
 */
public class MoneyFormat {

    /**
     * Digits with at most two decimals; a trailing "." is allowed while typing ("0." comes from
     * RechargeActivity's input filter). Every match is safe for Float.valueOf.
     */
    private static final Pattern MONEY = Pattern.compile("^\\d+(\\.\\d{0,2})?$");
    /**
     * Digits only, at most 18 of them, so Long.valueOf cannot overflow.
     */
    private static final Pattern DIGITS = Pattern.compile("^\\d{1,18}$");

    /**
     * 是否为合法金额
     */
    public static boolean isNumber(String str) {
        // Examples: "12.5" and "0." match; ".5", "12.345" and the empty string do not.
        return str != null && MONEY.matcher(str).matches();
    }

    /**
     * 是否为纯数字
     */
    public static boolean isStringNumer(String str) {
        // 18 nines is below Long.MAX_VALUE, while 19 digits could exceed it, hence the cap.
        return str != null && DIGITS.matcher(str).matches();
    }
}
