/*
 * Static helpers that read device and app state from Android system services and from the Java
 * network API: the local IPv4 address, the package version, the top activity, process ids, and the
 * window's system UI flags. The methods share no state, so they can be called in any order. Most
 * of them return null, 0 or -1 when a lookup fails instead of throwing.
 */
package com.valdanor.common.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.valdanor.common.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 和设备相关的工具类
 *
 */
public final class DeviceUtil {

    /**
     * 获取本地IP地址
     * 
     * @return 本地IP地址
     */
    public static String getLocalIp() {
        // The first matching address on an interface whose name contains "wlan" is returned at
        // once. Otherwise the last matching address from any other interface is kept. The result
        // is null if nothing matches or the interface list cannot be read.
        String localIp = null;
        try {
            final Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                final NetworkInterface nif = nifs.nextElement();
                final String displayName = nif.getName();

                final Enumeration<InetAddress> addrEnumeration = nif.getInetAddresses();
                while (addrEnumeration.hasMoreElements()) {
                    final InetAddress addr = addrEnumeration.nextElement();
                    if (InetAddressUtils.isIPv4Address(addr.getHostAddress()) && !addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                        if (displayName.toLowerCase().contains("wlan")) {
                            return addr.getHostAddress();
                        } else {
                            localIp = addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (final SocketException ex) {
            final String message = "get local ip failed: " + ex.getMessage();
            Logger.warn("Utils", message);
        }
        return localIp;
    }

    /**
     * 获取应用程序版本号
     * 
     * @param context Android Context.
     * @return 版本号
     */
    public static String getVersionName(final Context context) {
        String versionName = null;
        try {
            // PackageManager.GET_CONFIGURATIONS is passed here, though only versionName is read
            // from the result; a missing package gives null.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(final Context context) {
        int versionCode = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // A missing package gives 0 here, so callers cannot tell a failed lookup from a real
            // version code of 0.
            versionCode = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取顶端Activity的类名
     * 
     * @param context Android Context.
     * @return 顶端Activity的类名
     */
    public static String getTopActivityName(final Context context) {
        String name = null;
        try {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first task is requested, and it is taken as the foreground one.
            final List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            final ComponentName componentName = runningTaskInfos.get(0).topActivity;
            // The package is removed from the class name, so pkg.ui.MainActivity becomes
            // MainActivity. Any failure, such as an empty task list, is logged and gives null.
            name = componentName.getClassName().substring(componentName.getClassName().lastIndexOf(".") + 1);
        } catch (final Exception ex) {
            Logger.error("Utils", "getTopActivityName failed: " + ex.toString());
        }
        return name;
    }

    /**
     * 让布局延伸到导航栏区域
     * 
     * @param activity 目标Activity
     */
    @SuppressLint("NewApi")
    public static void enterImmersiveMode(final Activity activity) {
        try {
            // The layout becomes stable, and the content is laid out as if the navigation bar were
            // hidden. The bar itself stays visible. Any exception is swallowed.
            final int mode = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(mode);
        } catch (final Exception ex) {
        }
    }

    public static String ipToString(int ip) {
        // The lowest byte comes first. For example, 0x0100A8C0 gives 192.168.0.1. Masking each
        // shifted value with 0xFF cancels the sign extension of >>.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static int getProcessId(final Context context, String target) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first process whose name equals target wins. If none matches, the method returns -1.
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.processName.equals(target)) {
                return info.pid;
            }
        }
        return -1;
    }

}
