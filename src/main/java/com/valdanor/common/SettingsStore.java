/*
 * Stores each setting as a string in the SharedPreferences file named Settings; booleans are
 * written with Boolean.toString and parsed back on read.
 */
package com.valdanor.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private static SettingsStore instance = null;
    private final Context context;
    private final String preferencesName;

    public SettingsStore(Context context) {
        this.context = context;
        preferencesName = "Settings";
    }

    /**
     * Not synchronized, and the first context passed wins: later calls return the same store
     * whatever context they pass.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public void putString(String key, String value) {

        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);

        if (preferences == null) {
            Logger.error("Settings", preferencesName + "'s SharedPreferences is null!");
        } else {
            String oldValue = preferences.getString(key, "");
            // Writes only when the key is missing or its value changes; the contains check is
            // needed because a missing key reads as the empty string, so storing "" the first time
            // would otherwise be skipped. commit writes synchronously on the calling thread.
            if (!preferences.contains(key) || !oldValue.equals(value)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {

        String ret = defaultValue;
        SharedPreferences preferences = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);

        if (preferences == null) {
            Logger.error("Settings", preferencesName + "'s SharedPreferences is null!");
        } else {
            ret = preferences.getString(key, defaultValue);
        }

        return ret;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean ret = defaultValue;
        // A null default tells a missing key apart from a stored one.
        String value = getString(key, null);
        if (value != null) {
            try {
                // Boolean.valueOf is true only for "true" in any case; other stored text, such as
                // "yes", reads as false rather than the default.
                ret = Boolean.valueOf(value);
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    public void putBoolean(String key, boolean value) {
        putString(key, Boolean.toString(value));
    }
}
