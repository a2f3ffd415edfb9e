package com.quaviro.module.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串工具
 */
public class StringUtil {
    /**
     * 保留一位小数, 四舍五入
     */
    public static String formatTo1(double value) {
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 保留一位小数, 舍去其后各位
     */
    public static String formatTo1ROUNDDOWN(double value) {
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.DOWN).toPlainString();
    }

    public static String reverseString(String value) {
        return new StringBuilder(value).reverse().toString();
    }
}
