/*
 * Keeps the shared registry of discovered devices, keyed by device ID, and which one is selected;
 * both live in static fields, so every caller sees the same state. Discovery feeds addDevice,
 * which updates or creates a Device, posts a device_add event and selects it if nothing is
 * selected. A selection change made through selectDevice or the selection walk is sent as a local
 * broadcast carrying the device ID, or an empty string for none. A Wi-Fi receiver registered by
 * init selects a device on reconnect and clears the selection on disconnect; release must follow
 * init, since it unregisters that receiver and destroys each worker.
 */
package com.torvenia.o2player.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DeviceManager {
    private static Device selectedDevice;
    /**
     * Guarded by synchronizing on the map itself in addDevice, removeDevice and clearDevices.
     */
    private static final HashMap<String, Device> devices = new HashMap<String, Device>();

    private static final DeviceManager instance = new DeviceManager();

    /**
     * Set by init and used by release to unregister the receiver; null until init runs.
     */
    private Context context = null;
    private BroadcastReceiver networkReceiver;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        Assertions.assertNotNull(context);
        this.context = context;
        registerNetworkReceiver(context);
    }

    public void release() {
        Assertions.assertNotNull(networkReceiver);
        Assertions.assertNotNull(context);
        context.unregisterReceiver(networkReceiver);
        clearDevices();
    }

    /**
     * Null is accepted and means no device; listeners then receive an empty deviceId.
     */
    public static void selectDevice(Device device) {
        selectedDevice = device;

        LocalBroadcastManager bm =
                LocalBroadcastManager.getInstance(DeviceInfo.getAppContext());
        Intent intent = new Intent("com.torvenia.o2player.SelectDevice");
        intent.putExtra("deviceId", device == null ? "" : device.getDeviceId());
        bm.sendBroadcast(intent);
    }

    public static void chooseDevice(Device device, final Callback<Device, Device> callback) {
        // The order follows HashMap iteration, not insertion order, so which eligible device wins
        // is not fixed.
        final Object[] array = DeviceManager.getInstance().getDevices().values().toArray();

        selectDeviceAt(array, 0, callback);
    }

    // Tries the devices in order and selects the first one that is not a slave.
    private static void selectDeviceAt(final Object[] array,
                                       final int index,
                                       final Callback<Device, Device> callback) {

        if (array != null && index < array.length) {
            final Device device = (Device) array[index];
            // Devices whose status was already fetched are checked at once; otherwise getAllStatus
            // runs first and the check continues in its callback, so the walk may finish
            // asynchronously.
            if (device.versionFetched) {
                onDeviceSelected(array, index, device, callback);
            } else {
                device.getWorker().getAllStatus(new SimpleCallback<JSONObject, Exception>(){
                    @Override
                    public void handleInput(JSONObject jsonObject) {
                        super.handleInput(jsonObject);
                        Logger.error("setSelectedDevice", "setSelectedDeviceByWorker success");
                        onDeviceSelected(array,index,device,callback);
                    }

                    @Override
                    public void handleResult(Exception e) {
                        super.handleResult(e);
                        Logger.error("setSelectedDevice", "setSelectedDeviceByWorker fail");
                        // A failed status fetch ends the walk: the callback gets this device
                        // through handleResult and later devices are not tried.
                        callback.handleResult(device);
                    }
                });

            }
        } else {
            // Reached when the map is empty or every device was a slave, e.g. [slave, slave] walks
            // to index 2 and reports null.
            callback.handleResult(null);
        }
    }

    private static void onDeviceSelected(final Object[] array,
                                         final int index,
                                         final Device device,
                                         final Callback<Device, Device> callback) {

        // Example: values [A with region slave, B with any other region] skip A, recurse with
        // index 1, select B and report it through handleInput.
        if (!device.getRegion().equals("slave")) {
            // Same effect as selectDevice(device): the field update plus the SelectDevice
            // broadcast, after which the caller is told.
            selectedDevice = device;

            LocalBroadcastManager bm =
                    LocalBroadcastManager.getInstance(DeviceInfo.getAppContext());
            Intent intent = new Intent("com.torvenia.o2player.SelectDevice");
            intent.putExtra("deviceId", device == null ? "" : device.getDeviceId());
            bm.sendBroadcast(intent);
            callback.handleInput(device);
        } else {
            selectDeviceAt(array, index + 1, callback);
        }
    }

    public static Device getSelectedDevice() {
        return selectedDevice;
    }

    public void registerNetworkReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Only Wi-Fi counts: a connected mobile network is treated as no connection and clears the
        // selection.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiInfo =
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    if (DeviceManager.getInstance().getDevices().size() > 0) {
                        Object[] array = DeviceManager.getInstance().getDevices().values().toArray();
                        // An existing selection is kept across reconnects; only an empty one is
                        // filled with the first map entry.
                        if (DeviceManager.getSelectedDevice() == null) {
                            Device device = (Device) array[0];
                            DeviceManager.selectDevice(device);
                        }
                    }
                } else {
                    DeviceManager.selectDevice(null);
                }
            }
        };
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * Called for each sighting of a device; a known ID updates name, port and host in place and
     * does not post device_add again.
     */
    public void addDevice(String deviceId, String host, int port, String name, String model) {
        Assertions.assertNotNull(deviceId);
        Assertions.assertNotNull(host);
        Logger.verbose("DeviceManager", "TryAddDevice: " + host + "\t" + name);
        Device device;
        synchronized (devices) {
            if (devices.containsKey(deviceId)) {
                Logger.verbose("DeviceManager", "deivce exist");
                // Update device info if needed.
                device = devices.get(deviceId);
                Assertions.assertNotNull(device);
                device.setName(name);
                device.port = port;
                device.setIp(host);
                // A model change clears versionFetched so the next selection walk fetches status
                // again before checking the region.
                if (!device.getModel().equals(model)) {
                    device.setModel(model);
                    device.versionFetched = false;
                }
            } else {
                Logger.verbose("DeviceManager", "found device");
                device = new Device(deviceId);
                device.setName(name);
                device.port = port;
                device.setIp(host);
                device.setModel(model);
                devices.put(deviceId, device);

                // Notify add a device.
                EventBus.getDefault().post(new Events.DeviceEvent("device_add", device));
            }
        }

        Assertions.assertNotNull(device);

        // Runs outside the lock; the first device added while nothing is selected becomes selected
        // and is broadcast.
        if (getSelectedDevice() == null) {
            selectDevice(device);
        }
    }


    /**
     * Removing the selected device does not touch selectedDevice; that field still refers to the
     * removed device.
     */
    public void removeDevice(Device device) {
        Assertions.assertNotNull(device);
        synchronized (devices) {
            // The device_remove event is posted even when the ID was not in the map.
            devices.remove(device.getDeviceId());

            // Notify remove a device.
            EventBus.getDefault().post(new Events.DeviceEvent("device_remove", device));

        }
    }

    public void clearDevices() {
        synchronized (devices) {
            Object[] array = devices.values().toArray();
            // Release each device's worker.
            for (int i=0;i<array.length;i++){
                Device d = (Device) array[i];
                O2ChannelWorker w = d.getWorker();
                if (w!=null){
                    // Each non-null worker is destroyed before the map is emptied; the selection
                    // is then reset with a null broadcast.
                    w.destroy();
                }
            }
            devices.clear();
            selectDevice(null);
        }
    }

    public Device getDevice(String id) {
        Assertions.assertNotNull(id);
        return devices.get(id);
    }

    /**
     * Returns the live map rather than a copy; the callers in this class snapshot it with toArray
     * without taking the lock.
     */
    public HashMap<String, Device> getDevices() {
        return devices;
    }

}
