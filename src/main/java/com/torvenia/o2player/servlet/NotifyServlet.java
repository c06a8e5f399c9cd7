/*
 * Handles notification requests that carry a device uuid, a sid and an event type. It looks the
 * device up in DeviceManager and routes by request path to an audio, alarm or service handler. The
 * handlers update the shared Device model, the app-wide LastUpdateManager or the running
 * activities, and return a JSON object echoing the type. Each handler also puts code "0" into the
 * caller's params object.
 */
package com.torvenia.o2player.servlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.activity.AlarmRingingActivty;
import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.manager.LocalBroadcastHelper;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicModelUtils;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServlet implements Servlet {

    @Override
    public JSONObject handle(String path, JSONObject params) throws Exception {
        JSONObject ret = null;
        Assertions.assertNotBlank(path);
        Assertions.assertNotNull(params);
        // sid must be present, even though only type and uuid are read below.
        if (!(params.has("uuid") && params.has("sid") && params.has("type"))) {
            throw new Exception("without params");
        }

        String type = params.getString("type");
        String uuid = params.getString("uuid");
        Assertions.assertNotBlank(type);
        Assertions.assertNotBlank(uuid);

        // An unknown uuid throws DeviceException(0) before dispatch, so every handler receives a
        // non-null device.
        Device device = DeviceManager.getInstance().getDevice(uuid);
        if (device == null) {
            throw new DeviceException(0);
        }

        // Matching is a case-insensitive substring test checked in this order, so
        // "/Notify/Audio/x" reaches handleAudio; the first match wins.
        if (path.toLowerCase().contains("notify/audio")) {
            ret = handleAudio(type, device, params);
        } else if (path.toLowerCase().contains("notify/alarm")) {
            ret = handleAlarm(type, device, params);
        } else if (path.toLowerCase().contains("notify/service")) {
            ret = handleService(type, device, params);
        }

        // Stays null when the path matches none of the three branches.
        return ret;
    }

    private JSONObject handleAudio(String type, Device device,
                                   JSONObject params) throws JSONException {
        JSONObject ret = new JSONObject();
        Logger.debug("NotifyServlet","NOTIFY on handleAudio: " + params.toString());

        // Types are compared ignoring case; unrecognised types change nothing but still get the
        // echo reply.
        if (type.equalsIgnoreCase("SET_VOLUME")) {
            String strData = params.getString("data");
            Assertions.assertNotBlank(strData);
            // data is a JSON string nested inside params and must be parsed on its own; without a
            // "volume" key the volumes stay unchanged.
            JSONObject jsonData = new JSONObject(strData);
            if (jsonData.has("volume")) {
                JSONArray volumes = jsonData.getJSONArray("volume");
                device.setVolumes(MusicModelUtils.parseVolumes(volumes));
            }
        }
        else if (type.equalsIgnoreCase("SKIP_TO")) {

            String strData = params.getString("data");
            // SKIP_TO sends the duration as a bare string, unlike SEEK, which wraps it in a
            // "target" field; the parsed value is narrowed to int.
            device.setProgress((int) MusicModelUtils.parseDuration(strData));
        }
        else if (type.equalsIgnoreCase("PLAYING")
                || type.equalsIgnoreCase("PAUSED_PLAYBACK")
                || type.equalsIgnoreCase("STOP")
                || type.equalsIgnoreCase("TRANSITIONING")) {
            device.setStatus(MusicModelUtils.parsePlayerStatus(type));
        }
        else if ( type.equalsIgnoreCase("SONGINFO") || type.equalsIgnoreCase("MEDIA_STATE")) {
             String strData = params.getString("data");
            Logger.error("NotifyServlet", "NOTIFY:"+ device.getDeviceId()+ " MEDIA_STATE -  type -"+ type +" + strData： " + strData);
            JSONObject jsonData = new JSONObject(strData);
            JSONArray instances = jsonData.getJSONArray("instances");
            // Only the first instance is used; an empty array fails the assertion.
            Assertions.assertTrue(instances.length()>0);
            JSONObject jsonInstance = (JSONObject)instances.get(0);
            if(jsonInstance.has("currentPlayMode")) {
                device.setPlayMode(jsonInstance.getString("currentPlayMode"));
            }
            //更新全局的currentposition,
            if(jsonInstance.has("av_transport_uri_metadata")) {
                String av_transport_uri = jsonInstance.getString("av_transport_uri_metadata");
                Device selectedDevice = DeviceManager.getSelectedDevice();
                // The global play position changes only when the notifying device is the selected
                // one, matched by device id.
                if(selectedDevice != null && device.getDeviceId().equals(selectedDevice.getDeviceId()))
                {//只更新当前设备的currentposition
                    // Metadata of exactly "{}" with a currentTrack, e.g. currentTrack 3, gives
                    // setPlayPosition(3, true); any other metadata, or "{}" without currentTrack,
                    // resets it to -1 with false.
                    if("{}".equalsIgnoreCase(av_transport_uri)&& jsonInstance.has("currentTrack")) {
                        LastUpdateManager.getInstance().setPlayPosition(jsonInstance.getInt("currentTrack"), true);
                    }
                   else//未播放具体item，currrentTrack 可能是从前边来的，重置为-1
                    {
                        LastUpdateManager.getInstance().setPlayPosition(-1, false);
                    }
                }
            }
            Logger.debug("NotifyServlet", "playcontrol: "+device.getDeviceId()+" device.setMediaInfo(jsonInstance)");
            Logger.debug("NotifyServlet", "NOTIFY on setMediaInfo: " + params.toString()+" deviceID="+device.getDeviceId());
            // The whole instance is applied after play mode and position, so the device gets every
            // field the notification carried.
            device.updateFromJson(jsonInstance);
        }
        else if(type.equalsIgnoreCase("SEEK")) {
            String strData = params.getString("data");
            JSONObject jsonData = new JSONObject(strData);
            device.setProgress((int) MusicModelUtils.parseDuration(jsonData.getString("target")));
        }
        ret.put("type", type);
        params.put("code", "0");
        return ret;
    }

    private JSONObject handleService(String type, Device device,
                                     JSONObject params) throws JSONException {
        JSONObject ret = new JSONObject();
        Logger.debug("NotifyServlet","NOTIFY on handleService: " + params.toString());
        if (type.equalsIgnoreCase("LIST_SERVICE")) {
            String strData = params.getString("data");
            Assertions.assertNotBlank(strData);
            JSONArray jsonData = new JSONArray(strData);
            device.setServices(MusicModelUtils.parseServices(jsonData));
            // The broadcast follows setServices, so listeners read the new service list.
            LocalBroadcastHelper.broadcastServiceChanged(device);
        }
        else if(type.equalsIgnoreCase("ACCOUNT_EXPIRED")) {
            String strData = params.getString("data");
            JSONObject jsonData = new JSONObject(strData);
            if(jsonData.has("status_code") && jsonData.has("provider")) {
                // Only a 401 status with both status_code and provider present updates the service
                // status; "des" is logged either way.
                if(jsonData.getInt("status_code")==401) {
                    device.updateServiceStatus(jsonData);
                }
            }
            if(jsonData.has("des")) {
                Logger.debug("NotifyServlet", "handleService_ACCOUNT_EXPIRED_des:" + jsonData.getString("des"));
            }
        }
        ret.put("type", type);
        params.put("code", "0");
        return ret;
    }

    private JSONObject handleAlarm(String type, Device device, JSONObject params) throws JSONException {
        JSONObject ret = new JSONObject();
        Logger.debug("NotifyServlet","NOTIFY on handleAlarm: " + params.toString());

        // This is a reference comparison, not the device-id check used in handleAudio; alarms for
        // other devices only get the echo reply.
        if (device == DeviceManager.getSelectedDevice()) {
            if (params != null) {
                if (params.has("type")
                        && params.get("type").equals("ALARM_RING_UP")) {

                    Context context = DeviceInfo.getAppContext();
                    Intent intent = new Intent(context,
                            AlarmRingingActivty.class);
                    // The intent is started from the application context rather than an Activity,
                    // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("jsonString", params.get("data").toString());
                    // Any ringing screen already open is finished first, so only the screen for
                    // the newest alarm stays.
                    for (Activity a : O2PlayerApplication.getInstance().getStartedActivities()) {
                        if (a instanceof AlarmRingingActivty) {
                            a.finish();
                        }
                    }
                    DeviceInfo.getAppContext().startActivity(intent);
                }
                if (params.has("type")
                        && params.get("type").equals("ALARM_INVALID")) {
                    // ALARM_INVALID opens nothing; it only closes any open ringing screens.
                    for (Activity a : O2PlayerApplication.getInstance().getStartedActivities()) {
                        if (a instanceof AlarmRingingActivty) {
                            a.finish();
                        }
                    }
                }
            }
        }
        ret.put("type", type);
        params.put("code", "0");
        return ret;
    }
}
