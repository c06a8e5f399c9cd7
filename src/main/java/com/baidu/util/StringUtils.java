package com.baidu.util;

/**
 * String checks shared by the music SDK.
 */
public class StringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String value) {
        // Only null and length zero count; text of spaces, such as " ", is not empty.
        return value == null || value.length() == 0;
    }
}
