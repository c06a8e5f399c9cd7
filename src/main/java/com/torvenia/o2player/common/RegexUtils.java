package com.torvenia.o2player.common;

import java.util.regex.Pattern;

/**
 * Regular-expression checks on text that may be null.
 */
public class RegexUtils {

    /**
     * True when some part of the input matches the regex (unlike String.matches, which needs the
     * whole input to match). A null input never matches.
     */
    public static boolean matches2(String input, String regex) {
        // The regex is compiled on every call, and an invalid regex throws PatternSyntaxException.
        return input != null && Pattern.compile(regex).matcher(input).find();
    }
}
