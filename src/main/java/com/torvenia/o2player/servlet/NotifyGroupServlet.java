/*
 * Applies multi-room group notifications for a known device to shared UI state. A changed
 * notification parses slave states from the data field, rewrites the room items held by
 * MultiroomAdapter, and posts a "changed" EventBus event. A destroy notification posts "destroy"
 * or "destroyed" when the selected device is named. Every handled type gets a reply holding just
 * the type.
 */
package com.torvenia.o2player.servlet;

import com.torvenia.o2player.adapter.MultiroomAdapter;
import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.SlaveStatesBean;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyGroupServlet implements Servlet {
    private String tag = "NotifyGroup";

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

        // This is a case-insensitive substring match, so /api/Notify/Group also matches; other
        // paths yield null.
        if (path.toLowerCase().contains("notify/group")) {
            ret = handleGroup(type, device, params);
        }

        return ret;
    }

    private JSONObject handleGroup(String type, Device device,
                                   JSONObject params) throws JSONException {
        JSONObject ret = new JSONObject();
        // Type names compare without regard to case, and unknown types do nothing but still get a
        // reply.
        if (type.equalsIgnoreCase("changed")) {
            handleChanged(params);
        } else if (type.equalsIgnoreCase("destroy")) {
            handleDestroy(params);
        }
        ret.put("type", type);
        params.put("code", "0");
        return ret;
    }

    private void handleDestroy(JSONObject params) throws JSONException {
        String strData = params.getString("data");
        Assertions.assertNotBlank(strData);
        JSONObject jsonData = new JSONObject(strData);

        // The two checks are independent, so when both the data device_id and the request uuid
        // match the selected device, both events are posted.
        if (jsonData.has("device_id")) {
            if (DeviceManager.getSelectedDevice() != null) {
                if (jsonData.get("device_id").equals(DeviceManager.getSelectedDevice().getDeviceId())) {
                    Logger.debug(tag, "MuitlRoom Destroy,DeviceID:" + jsonData.get("device_id"));
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Events.StringEvent("destroy"));
                }
            }
        }
        if (params.has("uuid")) {
            if (DeviceManager.getSelectedDevice() != null) {
                if (params.get("uuid").equals(DeviceManager.getSelectedDevice().getDeviceId())) {
                    Logger.debug(tag, "MuitlRoom destroyed,uuid:" + params.get("uuid"));
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Events.StringEvent("destroyed"));
                }
            }
        }
    }

    private void handleChanged(JSONObject params) throws JSONException {
        String strData = params.getString("data");
        Assertions.assertNotBlank(strData);
        JSONObject jsonData = new JSONObject(strData);

        // slave_states is read as a string and then parsed; if the key is missing, a JSONException
        // propagates out of handle.
        String slaveStates = jsonData.getString("slave_states");
        List<SlaveStatesBean> mSlaveStates = MusicModelUtils.parseSlaveStates(slaveStates);

        // With a null or empty list, the items keep their previous state and no event is posted.
        if (hasSlaves(mSlaveStates)) {
            updateRoomStates(mSlaveStates);
        }
    }

    private void updateRoomStates(List<SlaveStatesBean> states) {
        // Each item is first cleared of room membership and, unless it is the master, of
        // selection. It is then marked in room only if some slave state has the same device id,
        // compared without regard to case; a master keeps its selection.
        List<MultiRoomItem> items = MultiroomAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            MultiRoomItem item = items.get(i);
            if (!item.isMaster()) {
                item.setIsSelected(false);
            }
            item.setIsInRoom(false);
            for (int j = 0; j < states.size(); j++) {
                SlaveStatesBean bean = states.get(j);
                if (bean.getDevice_id().equalsIgnoreCase(item.getDevice_id())) {
                    item.setTrack(bean.getTrack());
                    item.setState(bean.getState());
                    item.setVolume(bean.getVolume());
                    if (!item.isInRoom()) {
                        item.setIsInRoom(true);
                    }
                }
            }
            // The event is posted once, during the last item, so with three items it fires at i ==
            // 2 and an empty list posts nothing.
            if (i == items.size() - 1) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new Events.StringEvent("changed"));
            }
        }
    }

    private boolean hasSlaves(List<SlaveStatesBean> states) {
        return states != null && states.size() > 0;
    }


}
