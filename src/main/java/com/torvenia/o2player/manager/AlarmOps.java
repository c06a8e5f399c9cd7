/*
 * Static helpers that turn alarm actions into calls on the worker of the currently selected
 * device. Saving serializes an AlarmBean to JSON with Gson, deleting and enabling wrap the alarm
 * ID in a JSONObject, and querying shows a progress dialog first. Each method reads
 * DeviceManager's selected device at call time, and results arrive asynchronously through the
 * ResultCallBack passed in.
 */
package com.torvenia.o2player.manager;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvenia.o2player.R;
import com.torvenia.o2player.model.AlarmBean;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.lifecycle.LifecycleManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmOps {

    public static void saveAlarm(Context activity, ResultCallBack command, AlarmBean alarm) {
        Gson gson = new Gson();
        // The whole bean goes to the worker as one JSON string built from its fields.
        String clock = gson.toJson(alarm);
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        // With no selected device the save is skipped: the callback is never invoked and no event
        // is recorded.
        if (device != null) {
            O2ChannelWorker worker = device.getWorker();
            Assertions.assertNotNull(worker);
            worker.controlAlarmJson(command, clock);
            // The lifecycle event is recorded as soon as the request is handed off, before any
            // response arrives.
            LifecycleManager.getInstance().onEvent(activity, "SAVE_ALARM_CLOCK");
        }
    }

    public static void deleteAlarm(ResultCallBack callback, int alarmId) {
        JSONObject param = null;
        try {
            // Payload is {"alarmID": id}; a JSONException is only printed, and the callback is
            // then not called.
            param = new JSONObject();
            param.put("alarmID", alarmId);
            Device device = DeviceManager.getSelectedDevice();
            Assertions.assertNotNull(device);
            if (device != null) {
                device.getWorker().deleteAlarm(callback, param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the no-device path dismisses the dialog here; on the query path it stays open for
     * whoever handles the callback.
     */
    public static void runWithProgress(
            Context activity, ResultCallBack callback, WindowLayoutDialog progressDialog) {
        progressDialog.showSafely();
        Device device = DeviceManager.getSelectedDevice();
        if (device != null) {
            O2ChannelWorker worker =  device.getWorker();
            worker = device.getWorker();
            Assertions.assertNotNull(worker);
            worker.queryAlarm(callback);
        } else {
            Toast.makeText(activity, R.string.initial_data_fail, Toast.LENGTH_SHORT).show();
            progressDialog.dismissSafely();
        }
    }

    /**
     * Sends the same alarmID payload as deleteAlarm; the on/off state travels as a separate
     * argument, not inside the JSON.
     */
    public static void setAlarmEnabled(boolean enable, int alarmId, ResultCallBack<JSONObject> callback) {
        JSONObject alarmSwitchers = null;
        try {
            alarmSwitchers = new JSONObject();
            alarmSwitchers.put("alarmID", alarmId);
            Device device = DeviceManager.getSelectedDevice();
            Assertions.assertNotNull(device);
            if (device != null) {
                device.getWorker().setAlarmState(enable, callback, alarmSwitchers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
