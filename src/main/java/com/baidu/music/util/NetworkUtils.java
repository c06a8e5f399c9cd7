package com.baidu.music.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.music.AppConfig;
import com.baidu.music.data.FlowPreferences;

import org.apache.http.HttpHost;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Network state as the SDK needs it: whether requests can go out, over which kind of network, and
 * the free-data proxy when the user has that service.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both read as offline in the methods below.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected network counts; a mobile network still connecting is not reported as
        // mobile.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the SIM's operator code is one of China Unicom's (460-01, 460-06, 460-09).
     */
    public static boolean isUnicom(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager, or a null or empty operator code, matches none of the codes.
        String operator = tm == null ? null : tm.getSimOperator();
        return "46001".equals(operator) || "46006".equals(operator)
                || "46009".equals(operator);
    }

    /**
     * "wifi" or "mobile" (the active network's type), or "none" when offline.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, reports "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Sets the client-wide protocol parameters: content charset and the device's user agent.
     */
    public static void applyHttpParams(Context context, HttpParams params) {
        // AppConfig.charset is also the fallback StreamReader uses to decode replies.
        HttpProtocolParams.setContentCharset(params, AppConfig.charset);
        HttpProtocolParams.setUserAgent(params, DeviceInfo.getUserAgent());
    }

    /**
     * The free-data proxy stored by the flow check, while that service is on for this mobile
     * network; otherwise null (direct connection).
     */
    public static HttpHost getProxy(Context context) {
        FlowPreferences prefs = FlowPreferences.getInstance(context);
        if (!prefs.isFlowEnabled()) {
            return null;
        }
        try {
            // A null, empty or non-numeric stored port gives a direct connection instead of a
            // failed request; "80" gives port 80.
            return new HttpHost(prefs.getProxyUrl(), Integer.parseInt(prefs.getProxyPort()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
