/*
 * Handles media server notifications for a known device. For type last_update it parses the data
 * array and stores each entry's playlist, update and device ids through LastUpdateManager. The
 * reply carries only the type.
 */
package com.torvenia.o2player.servlet;

import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.Device;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServerServlet implements Servlet {
    private static final String tag = MediaServerServlet.class.getSimpleName();

    @Override
    public JSONObject handle(String path, JSONObject params) throws Exception {
        // All three keys must be present, although sid is only checked here and never read.
        if (!(params.has("uuid") && params.has("sid") && params.has("type"))) {
            throw new Exception("without params");
        }

        String type = params.getString("type");
        String uuid = params.getString("uuid");
        Assertions.assertNotBlank(type);
        Assertions.assertNotBlank(uuid);

        // An unknown uuid throws a DeviceException, which the dispatcher turns into a reply with
        // code "1".
        Device device = DeviceManager.getInstance().getDevice(uuid);
        if (device == null) {
            throw new DeviceException(0);
        }

        // The path check ignores case; any other path gets a null reply.
        if (path.toLowerCase().contains("notify/media_server")) {
            return handleMediaServer(type, device, params);
        }

        return null;
    }

    private JSONObject handleMediaServer(String type, Device device, JSONObject params) throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("type", type);
        params.put("code", -1);
        Logger.debug(tag, "handleMediaServer : " + params.toString());
        try {
            // Other types are accepted but change nothing.
            if (type.equalsIgnoreCase("last_update")) {
                String strData = params.getString("data");
                JSONArray jsonDataArray = new JSONArray(strData);
                for (int i = 0; i < jsonDataArray.length(); i++) {
                    JSONObject jsonData = jsonDataArray.getJSONObject(i);
                    // Missing keys default to empty strings, so
                    // {"playlist_id":"7","update_id":"3"} is stored as ("7", "3", "").
                    String playlist_id = "";
                    String update_id = "";
                    String device_uuid = "";
                    if (jsonData.has("playlist_id")) {
                        playlist_id = jsonData.getString("playlist_id");
                    }
                    if (jsonData.has("update_id")) {
                        update_id = jsonData.getString("update_id");
                    }
                    if (jsonData.has("device_uuid")) {
                        device_uuid = jsonData.getString("device_uuid");
                    }
                    LastUpdateManager.getInstance().putUpdateId(playlist_id, update_id, device_uuid);
                }
                params.put("code", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
