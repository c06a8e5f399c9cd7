/*
 * Thin front for android.util.Log: every call goes through println, which drops it when logging is
 * disabled or its priority is below minLevel, prefixes and shortens the tag, and appends any
 * throwable's stack trace to the message.
 */
package com.valdanor.common;

import android.util.Log;

public final class Logger {
    public static boolean enabled = true;
    private static String tagPrefix = "";
    /**
     * Since DEBUG is above VERBOSE, both verbose methods print nothing unless this changes.
     */
    private static int minLevel = Log.DEBUG;

    public static void enable() {
        enabled = true;
    }

    private static String withPrefix(String tag) {
        return tagPrefix + tag;
    }

    public static String stackTraceOf(Throwable e) {
        // Disabled logging skips building the trace and returns an empty string.
        if (!enabled) {
            return "";
        }

        return Log.getStackTraceString(e);
    }

    public static void println(int priority, String tag, String msg) {
        println(priority, tag, msg, null);
    }

    public static void println(int priority, String tag, String msg, Throwable e) {
        if (enabled && priority >= minLevel) {
            tag = withPrefix(tag);
            // Tags longer than 23 characters are cut, so a 30-character tag keeps its first 23.
            if (tag.length() > 23) {
                tag = tag.substring(0, 23);
            }

            if (e == null) {
                // Formatting with %s turns a null message into the text null.
                Log.println(priority, tag, String.format("%s", msg));
            } else {
                Log.println(priority, tag, String.format("%s - %s", msg, stackTraceOf(e)));
            }
        }
    }

    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void verbose(String tag, String msg, Throwable e) {
        println(Log.VERBOSE, tag, msg, e);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void warn(String tag, String msg, Throwable e) {
        println(Log.WARN, tag, msg, e);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        println(Log.ERROR, tag, msg, e);
    }

    public static void wtf(String tag, String msg, Throwable e) {
        println(Log.ASSERT, tag, msg, e);
    }
}
