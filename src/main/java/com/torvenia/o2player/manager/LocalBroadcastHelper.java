/*
 * Sends and receives in-process broadcasts through the LocalBroadcastManager bound to the
 * application context, so they stay inside the app. broadcastServiceChanged sends the
 * SERVICE_CHANGE action with the device id in the "deviceId" extra. Receivers registered here with
 * a matching IntentFilter get it.
 */
package com.torvenia.o2player.manager;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torvenia.o2player.model.Device;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

public class LocalBroadcastHelper {

    public static void broadcastServiceChanged(Device device) {
        Intent intent = new Intent("com.torvenia.o2player.SERVICE_CHANGE");
        intent.putExtra("deviceId", device.getDeviceId());
        LocalBroadcastManager.getInstance(DeviceInfo.getAppContext()).sendBroadcast(intent);
        Logger.debug("HdLocalBroadcastManager", "broadcast service changed over");
    }

    public static void register(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(DeviceInfo.getAppContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Must be given the same receiver object that was passed to register.
     */
    public static void unregister(BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(DeviceInfo.getAppContext()).unregisterReceiver(broadcastReceiver);
    }
}
