/*
 * Maps setting names to constants; fromValue matches the exact, case-sensitive string and throws
 * IllegalArgumentException carrying the input when none matches.
 */
package com.valdanor.common;

public enum SettingType {
    VOLUME("volume");
    private final String value;

    SettingType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SettingType fromValue(String v) {
        for (SettingType c : SettingType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
