/*
 * Null-tolerant string checks and helpers. Here blank means null or only whitespace after trim,
 * and empty means null or zero length.
 */
package com.prilalix.frame.core.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        // trim strips only characters up to U+0020, so other Unicode spaces still count as
        // content.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * 空白字符串视为null
     */
    public static String blankAsNull(String text) {
        return blankAs(text, null);
    }

    /**
     * 空白字符串时返回默认值
     */
    public static String blankAs(String text, String defaultValue) {
        return isBlank(text) ? defaultValue : text;
    }

    /**
     * 重复字符串，如 getRepeat("?", 3, ",") 得到 "?,?,?"
     */
    public static String getRepeat(String text, int count, String splitter) {
        // A count of zero gives an empty string, and a negative count throws from nCopies.
        return String.join(splitter, java.util.Collections.nCopies(count, text));
    }

    public static String join(String[] array, String splitter) {
        return String.join(splitter, array);
    }
}
