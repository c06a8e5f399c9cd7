/*
 * Applies device mode changes reported for a known device. Only a DEVICE_MODE_CHANGE notification
 * on a notify/system path is acted on: the device_mode in the data field is written to the device
 * region when it differs. If the selected device becomes a slave, it is chosen again through
 * DeviceManager. Other requests get a null reply.
 */
package com.torvenia.o2player.servlet;

import android.text.TextUtils;

import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.base.SimpleCallback;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemNotifyServlet implements Servlet {
    private String tag = "NotifySystem";

    @Override
    public JSONObject handle(String path, JSONObject params) throws Exception {
        JSONObject ret = null;
        Assertions.assertNotBlank(path);
        Assertions.assertNotNull(params);

        if (!(params.has("uuid") && params.has("sid") && params.has("type"))) {
            throw new Exception("without params");
        }

        String type = params.getString("type");
        String uuid = params.getString("uuid");
        Assertions.assertNotBlank(type);
        Assertions.assertNotBlank(uuid);

        Device device = DeviceManager.getInstance().getDevice(uuid);

        if (device == null) {
            throw new DeviceException(0);
        }

        if (path.toLowerCase().contains("notify/system")) {
            // Unlike the path check, the type must match exactly, including case.
            if (type.equals("DEVICE_MODE_CHANGE")) {
                ret = handleDeviceModeChange(type, device, params);
            }
        }

        return ret;
    }

    private JSONObject handleDeviceModeChange(String type, final Device device,
                                              JSONObject params) throws JSONException {
        Logger.debug(tag, "NOTIFY on handleDeviceModeChange: " + params.toString());
        JSONObject ret = new JSONObject();
        // A missing data field throws JSONException, which ends the request before any change.
        String strData = params.getString("data");
        Assertions.assertNotBlank(strData);
        JSONObject jsonData = new JSONObject(strData);

        applyDeviceMode(device, jsonData);

        ret.put("type", type);
        params.put("code", "0");

        return ret;
    }

    private void applyDeviceMode(final Device device, JSONObject jsonData) {
        // An absent, empty or unchanged mode leaves the device as it is, and a read error is
        // printed and swallowed. For example, region "master" with device_mode "slave" leads to
        // updateDeviceMode.
        if (jsonData.has("device_mode")) {
            try {
                String mode = jsonData.getString("device_mode");
                if (!TextUtils.isEmpty(mode)) {
                    if (!device.getRegion().equals(mode)) {
                        updateDeviceMode(device, mode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateDeviceMode(final Device device, String mode) {
        device.setRegion(mode);
        // The region is set in every case, but the device is chosen again only when it is the
        // selected one and the new mode is exactly "slave".
        if (DeviceManager.getSelectedDevice() != null
                && DeviceManager.getSelectedDevice().equals(device)
                && mode.equals("slave")) {
            DeviceManager.chooseDevice(device,
                    new SimpleCallback<Device, Device>() {
                        @Override
                        public void handleInput(Device x) {
                            super.handleInput(x);
                        }

                        @Override
                        public void handleResult(Device y) {
                            super.handleResult(y);
                        }
                    });
        }
    }
}
