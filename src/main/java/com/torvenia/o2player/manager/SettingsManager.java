/*
 * Reads and writes a few app settings through a SettingsStore built from the application context
 * when the class first loads. O2PlayerApplication must therefore exist before any method here is
 * called.
 */
package com.torvenia.o2player.manager;

import android.text.TextUtils;

import com.torvenia.o2player.O2PlayerApplication;
import com.valdanor.common.SettingsStore;

public class SettingsManager {

    private static SettingsStore store = SettingsStore.getInstance(O2PlayerApplication.getInstance().getApplicationContext());

    /**
     * Only ever sets the flag to true. It reads false until then, and nothing in this class clears
     * it.
     */
    public static void setShowLeftChannel() {
        store.putBoolean("ShowLeftChannel", true);
    }

    public static boolean isShowLeftChannel() {
        return store.getBoolean("ShowLeftChannel", false);
    }

    public static void setShowSetService() {
        store.putBoolean("ShowSetService", true);
    }

    public static boolean isShowSetService() {
        return store.getBoolean("ShowSetService", false);
    }

    public static void setLastVersionName(String lastVersionName) {
        // Null or empty names are ignored, so the previously stored name is kept.
        if (!TextUtils.isEmpty(lastVersionName)) {
            store.putString("lastVersionName", lastVersionName);
        }
    }
    public static String getLastVersionName() {
        return store.getString("lastVersionName");
    }
}
