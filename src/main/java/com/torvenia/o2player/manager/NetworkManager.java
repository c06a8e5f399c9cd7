/*
 * Holds the device's current local IP address for the rest of the app. The value is read once when
 * the singleton is built. After that it is refreshed by a receiver that start registers for
 * connectivity broadcasts. stop unregisters that receiver and needs start to have run first, since
 * both fields it checks are set there. getLocalIp returns the last value seen.
 */
package com.torvenia.o2player.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.file.DeviceUtil;

public class NetworkManager {

    private static final NetworkManager instance = new NetworkManager();
    private Context context;
    private BroadcastReceiver receiver;
    private String localIp;

    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkManager() {
        localIp = DeviceUtil.getLocalIp();
        Logger.debug("NetworkManager", "LocalIp init with: " + localIp);
    }

    public String getLocalIp() {
        return localIp;
    }

    public void start(Context context) {
        Assertions.assertNotNull(context);
        // The context is kept so that stop unregisters from the same one.
        this.context = context;
        listenConnectivity(context);
    }

    public void stop() {
        Assertions.assertNotNull(receiver);
        Assertions.assertNotNull(context);
        context.unregisterReceiver(receiver);
    }

    private void listenConnectivity(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // With WiFi off the old address is kept, so getLocalIp goes on returning the last
                // address read.
                if (wifi.isWifiEnabled()) {
                    WifiInfo info = wifi.getConnectionInfo();
                    int ip = info.getIpAddress();
                    localIp = DeviceUtil.ipToString(ip);
                    Logger.debug("NetworkManager", "LocalIp change to: " + localIp);
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }
}
