/*
 * Static helpers that turn multi-room choices from the UI into group requests on a device's
 * O2ChannelWorker, with each reply delivered later through the caller's ResultCallBack. Creating a
 * group and leaving one use the device passed in. The other requests look up
 * DeviceManager.getSelectedDevice() on each call. The create methods copy the chosen
 * MultiRoomItems into a caller-owned output list, turn them into SlaveBean payloads and send a
 * single createGroup request. The class keeps no state of its own between calls.
 */
package com.torvenia.o2player.widget;

import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.CreateMultiRoomBean;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.MultiRoomVolume;
import com.torvenia.o2player.model.gson.SlaveBean;
import com.torvenia.o2player.model.gson.TrackBean;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MultiRoomRequests {


    /**
     * Any status other than Playing, Pause or Stop, null included, maps to "TRANSITIONING".
     */
    public static String playerStateName(Device.PlayerStatus playerStatus) {
        return playerStatus == Device.PlayerStatus.Playing ? "PLAYING" :
                playerStatus == Device.PlayerStatus.Pause ? "PAUSED_PLAYBACK" :
                        playerStatus == Device.PlayerStatus.Stop ? "STOPPED" :
                                "TRANSITIONING";
    }

    /**
     * @param device Master device
     * @param selectedItems   slave list
     * @param items   candidate items, the selected ones are collected into selectedItems
     * @return true if the create request was sent
     */
    public static boolean createMultiRoom(Device device, List<MultiRoomItem> selectedItems,
                                          List<MultiRoomItem> items,
                                          ResultCallBack<JSONObject> callBack){
        O2ChannelWorker worker = device.getWorker();
        Assertions.assertNotNull(worker);
        // selectedItems is an output parameter: it is emptied and refilled so that, afterwards, it
        // holds exactly the items whose isSelected() is true, in list order.
        selectedItems.clear();
        for (MultiRoomItem item : items) {
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }

        // A group needs at least two selected items. With zero or one, for example three
        // candidates with one ticked, the list is emptied again, a toast is shown, false is
        // returned and no request is sent.
        if (selectedItems.size() <= 1) {
            selectedItems.clear();
            Toast.makeText(O2PlayerApplication.getInstance(), O2PlayerApplication.getInstance()
                    .getString(R.string.no_item_selected_multi), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            CreateMultiRoomBean createMultiRoomBean = new CreateMultiRoomBean();
            createMultiRoomBean.setDevice_id(device.getDeviceId());
            // Every selected item becomes a slave with its track forced to "stereo". The master is
            // identified only by device_id.
            createMultiRoomBean.setSlaves(toSlaveBeans(selectedItems));
            worker.createGroup(callBack, createMultiRoomBean);
            return true;
        }
    }


    /**
     * Same flow as createMultiRoom, except that multiRoomItem is appended after the selected
     * items. One ticked item plus this one therefore reaches a size of two and is sent. The extra
     * item is not checked against the selected ones, so an item that is both ticked and passed in
     * appears twice.
     */
    public static boolean createMultiRoomWithItem(Device device, List<MultiRoomItem> selectedItems,
                                                  List<MultiRoomItem> items,final MultiRoomItem multiRoomItem,
                                                  ResultCallBack<JSONObject> callBack){
        O2ChannelWorker worker = device.getWorker();
        Assertions.assertNotNull(worker);
        selectedItems.clear();
        for (MultiRoomItem item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        selectedItems.add(multiRoomItem);

        if (selectedItems.size() <= 1) {
            selectedItems.clear();
            Toast.makeText(O2PlayerApplication.getInstance(), O2PlayerApplication.getInstance()
                    .getString(R.string.no_item_selected_multi), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            CreateMultiRoomBean createMultiRoomBean = new CreateMultiRoomBean();
            createMultiRoomBean.setDevice_id(device.getDeviceId());
            createMultiRoomBean.setSlaves(toSlaveBeans(selectedItems));
            worker.createGroup(callBack, createMultiRoomBean);
            return true;

        }
    }

    /**
     * Sends a one-element slave list built from multiRoomItem to the selected device through
     * setGroupSlaves.
     */
    public static void addSlave(MultiRoomItem multiRoomItem, ResultCallBack<JSONObject> callback) {
        Device selectedDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(selectedDevice);
        O2ChannelWorker worker = selectedDevice.getWorker();
        Assertions.assertNotNull(worker);
        worker.setGroupSlaves(callback, toSlaveBean(multiRoomItem));
    }

    /**
     * Sends the chosen item to the selected device's worker as an updateGroup request.
     */
    public static void joinMultiRoom(List<SlaveBean> slaves,MultiRoomItem selected,
                                     ResultCallBack<JSONObject> callBack){
       Device device = DeviceManager.getSelectedDevice();
       Assertions.assertNotNull(device);

       O2ChannelWorker worker = device.getWorker();
       Assertions.assertNotNull(worker);
       worker.updateGroup(callBack,selected);
    }

    /**
     * The group to remove is identified by this device's own id, not by the selected device.
     */
    public static void leaveMultiRoom(Device device, ResultCallBack<JSONObject> callBack){
        O2ChannelWorker worker = device.getWorker();
        Assertions.assertNotNull(worker);
        final String deviceId = device.getDeviceId();
        worker.removeGroup(callBack,deviceId);
    }

    /**
     * Asks the selected device for its groups; the group data arrives in callBack.
     */
    public static void queryMultiRooms(ResultCallBack<JSONObject> callBack){
        Device selectedDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(selectedDevice);
        O2ChannelWorker worker = selectedDevice.getWorker();
        Assertions.assertNotNull(worker);
        worker.queryGroups(callBack);
    }




    /**
     * The track beans are forwarded unchanged to the selected device's setTracks request.
     */
    public static void setTracks(List<TrackBean> trackSplitBeans,ResultCallBack<JSONObject> callBack){
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        O2ChannelWorker worker = device.getWorker();
        Assertions.assertNotNull(worker);
        worker.setTracks(callBack,trackSplitBeans);
    }

    /**
     * Hands the whole item list to the worker's setGroupAudio request on the selected device.
     */
    public static void removeSlaves(List<MultiRoomItem> multiRoomItems,
                                    ResultCallBack<JSONObject> callBack) {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        O2ChannelWorker worker = device.getWorker();
        Assertions.assertNotNull(worker);
        worker.setGroupAudio(callBack,multiRoomItems);

    }

    /**
     * Hands the item list to the worker's setGroupPlayback request on the selected device.
     */
    public static void updateSlaves(List<MultiRoomItem> slaves, ResultCallBack<JSONObject> callback) {
        Device selectedDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(selectedDevice);
        O2ChannelWorker worker = selectedDevice.getWorker();
        Assertions.assertNotNull(worker);
        worker.setGroupPlayback(callback,slaves);
    }

    /**
     * Wraps the value and the slave's device_id into a one-element volume list on the "Master"
     * channel. The value is not range-checked here: 30 for a slave is sent as val 30 for that
     * slave's id.
     */
    public static void setSlaveVolume(int volum,MultiRoomItem slave,
                                      ResultCallBack<JSONObject> callBack){
        List<MultiRoomVolume> volumes = buildVolumes(volum,slave.getDevice_id());
        Device selectedDevice = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(selectedDevice);
        O2ChannelWorker worker = selectedDevice.getWorker();
        Assertions.assertNotNull(worker);
        worker.setGroupVolumes(callBack,volumes);

    }

    /**
     * Unlike toSlaveBeans, this keeps the item's own track and uses "stereo" only when the track
     * is null. The eq list is always empty, and the result always holds exactly one bean.
     */
    private static List<SlaveBean> toSlaveBean(MultiRoomItem multiRoomItem) {
        List<SlaveBean> slaveBeans = new ArrayList<>();
        SlaveBean slaveBean = new SlaveBean();
        slaveBean.setDevice_id(multiRoomItem.getDevice_id());
        slaveBean.setIp(multiRoomItem.getIp());
        slaveBean.setTrack(multiRoomItem.getTrack() == null ? "stereo" : multiRoomItem.getTrack());
        slaveBean.setVolume(multiRoomItem.getVolume());
        slaveBean.setEq(new ArrayList<Integer>());
        slaveBeans.add(slaveBean);
        return slaveBeans;
    }


    /**
     * Produces one bean per item in input order, always with a "stereo" track and an empty eq
     * list. An empty input gives an empty list.
     */
    private static  List<SlaveBean> toSlaveBeans(List<MultiRoomItem> selectedItems) {
        //build slaves
        List<SlaveBean> slaves = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            MultiRoomItem item = selectedItems.get(i);
            SlaveBean slaveBean = new SlaveBean();
            slaveBean.setDevice_id(item.getDevice_id());
            slaveBean.setIp(item.getIp());
            slaveBean.setTrack("stereo");
            slaveBean.setVolume(item.getVolume());
            slaveBean.setEq(new ArrayList<Integer>());
            slaves.add(slaveBean);
        }
        return slaves;
    }


    /**
     * Returns a single-entry list whose channel is fixed to "Master".
     */
    private static List<MultiRoomVolume> buildVolumes(int volume, String volumeDeviceId) {
        List<MultiRoomVolume> volumes = new ArrayList<>();
        MultiRoomVolume volumeBean = new MultiRoomVolume();
        volumeBean.setVal(volume);
        volumeBean.setDevice_id(volumeDeviceId);
        volumeBean.setChannel("Master");
        volumes.add(volumeBean);
        return volumes;

    }

}
