package com.valdanor.common.file;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads an id for this phone: the Wi-Fi MAC address from the kernel's interface file, or, where
 * that is missing or hidden (newer systems report 02:00:00:00:00:00), the system's ANDROID_ID.
 * Returns null when neither can be read.
 */
public final class UuidReader {

    private static final String MAC_FILE = "/sys/class/net/wlan0/address";
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    public static String readUuid(Context context) {
        String mac = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(MAC_FILE));
            try {
                // Only the first line is read; it holds the address.
                mac = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException ignored) {
        }
        // A missing or unreadable file is treated like an empty one. The value is trimmed before
        // comparing, and an empty or hidden address falls back to ANDROID_ID.
        if (!TextUtils.isEmpty(mac) && !HIDDEN_MAC.equals(mac.trim())) {
            // Upper case makes the hex letters the same whatever case the file used.
            return mac.trim().toUpperCase();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
