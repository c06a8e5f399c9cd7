/*
 * Every debug and info method here ends in d or i, which check the debugMode flag, while e writes
 * unconditionally.
 */
package com.baidu.music.util;

import android.util.Log;

/**
 * Log output of the music SDK. Debug and info lines are written only in debug mode; errors are
 * always written.
 */
public class Logger {

    private static final String TAG = "MusicSdk";

    /**
     * Off until setDebugMode(true) is called, so debug and info output is dropped by default.
     */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The log and debug overloads go to d, at debug level; logWithTag and info go to i.
     */
    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        i(tag, msg);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            // String.valueOf writes a null message as the text "null" rather than passing null to
            // Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        // No debugMode check, so errors are written in every mode.
        Log.e(tag, String.valueOf(msg));
    }
}
