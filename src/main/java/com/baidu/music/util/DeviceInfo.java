package com.baidu.music.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.util.Md5Util;

/**
 * Device identity sent with SDK requests and logs: IMEI, IMSI, the derived client id (cuid),
 * model name, system version and user agent.
 */
public class DeviceInfo {

    private static String cuid;

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The device id, or "" when the phone has none or the app may not read it.
     */
    public String getImei() {
        return readImei(context);
    }

    /**
     * The SIM's subscriber id, or null when there is none or it may not be read.
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone-state permission the call throws a SecurityException (a
            // RuntimeException); IMSI then reads as null, while IMEI reads as "".
            return tm == null ? null : tm.getSubscriberId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Stable client id of this device: upper-case MD5 of the IMEI and the Android id, computed
     * once per process.
     */
    public static synchronized String getCuid(Context context) {
        if (cuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A missing IMEI reads as "", so the input becomes "|" plus the Android id; the cached
            // value ignores a permission granted later in the process.
            cuid = Md5Util.md5(readImei(context) + "|" + androidId).toUpperCase();
        }
        return cuid;
    }

    public static String getUserAgent() {
        // Example: release 4.4.2 on model X gives "android_4.4.2_X"; spaces in the model name are
        // kept.
        return "android_" + getSystemVersion() + "_" + getDeviceName();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    private static String readImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
