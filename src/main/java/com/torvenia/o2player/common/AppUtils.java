package com.torvenia.o2player.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.torvenia.o2player.O2PlayerApplication;

import java.util.HashMap;
import java.util.Locale;

/**
 * App-wide look-ups about the phone: its make and model, its locale and region, and whether
 * Wi-Fi is connected.
 */
public class AppUtils {

    /**
     * The phone's make and model, keyed "Brand", "Model" and "Release" (the Android version).
     */
    public static HashMap<String, String> getDeviceInfo() {
        // A new map on every call, so a caller may change it freely.
        HashMap<String, String> info = new HashMap<>();
        info.put("Brand", Build.BRAND);
        info.put("Model", Build.MODEL);
        info.put("Release", Build.VERSION.RELEASE);
        return info;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * True when the phone's locale names mainland China, the region the inland web pages are for.
     */
    public static boolean isInland() {
        // Only the country of the default locale counts, with any language, e.g. zh_CN or en_CN.
        return "CN".equalsIgnoreCase(getLocale().getCountry());
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) O2PlayerApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo may return null on a phone with no Wi-Fi, so null counts as not
        // connected.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
