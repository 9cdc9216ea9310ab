package com.dalrerix.fastlib.utils;

/**
 * 数字工具
 */
public class NumberUtils {

    /**
     * Parses an integer; a decimal text such as "3.0" gives its whole part, and null or text that
     * is no number gives 0.
     */
    public static int intOf(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(str.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
