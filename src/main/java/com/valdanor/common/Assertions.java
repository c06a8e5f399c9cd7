/*
 * Lightweight checks that never throw: each helper reduces to assertTrue, which calls fail, and a
 * failure logs at Log.ASSERT level through Logger with a new Exception so the stack trace shows
 * the caller, then execution continues.
 */
package com.valdanor.common;

public final class Assertions {
    public static void fail(String reason) {
        if (reason == null) {
            reason = "invoke trace";
        }

        Logger.wtf("ASSERTION-FAILED", reason, new Exception(reason));
    }

    public static void assertTrue(boolean b, String reason) {
        if (!b) {
            fail(reason);
        }
    }

    public static void assertTrue(boolean b) {
        assertTrue(b, null);
    }

    public static void assertFalse(boolean b) {
        assertTrue(!b, null);
    }

    public static void assertNull(Object o) {
        assertTrue(o == null, null);
    }

    public static void assertNotNull(Object o) {
        assertTrue(o != null, null);
    }

    /**
     * Whitespace-only strings count as blank; the message embeds the value, for example "value =
     * null".
     */
    public static void assertNotBlank(String s) {
        assertTrue(s != null && s.trim().length() != 0, "value = " + s);
    }

    public static void assertNotBlank(String s, String reason) {
        assertTrue(s != null && s.trim().length() != 0, reason);
    }
}
