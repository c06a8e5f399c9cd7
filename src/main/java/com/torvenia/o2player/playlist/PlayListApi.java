/*
 * Routes playlist operations to the channel worker of whichever device DeviceManager currently has
 * selected. Each method looks the worker up at call time. If no device is selected or the device
 * has no worker, the method returns without sending anything and without calling the
 * ResultCallBack, so callers must not wait on a reply in that case. Replies otherwise arrive later
 * through the ResultCallBack passed in.
 */
package com.torvenia.o2player.playlist;

import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;

import java.util.List;

import org.json.JSONObject;

public class PlayListApi {

    /**
     * Like the methods that use getWorker, this one sends nothing when no device is selected.
     */
    public static void loadCachedPlayLists(int index, int count, ResultCallBack result) {
        // Queries the id:playlist:cache container for count entries starting at index; the
        // callback type is left raw here.
        Device device = DeviceManager.getSelectedDevice();
        O2ChannelWorker worker = device == null ? null : device.getWorker();
        if (worker != null)
            worker.queryMediaServer(result, "id:playlist:cache", index, count);
    }

    /**
     * Reads the fixed container "id:content:diy" and sends nothing when no device is selected.
     */
    public static void loadDiyContent(int index, int count, ResultCallBack<JSONObject> result) {
        Device device = DeviceManager.getSelectedDevice();
        O2ChannelWorker worker = device == null ? null : device.getWorker();
        if (worker != null)
            worker.queryMediaServer(result, "id:content:diy", index, count);
    }

    /**
     * Forwards the container id, item id, paging window and item type unchanged to the worker's
     * browse request.
     */
    public static void fetchMediaItems(String mediaContainerId, String mediaItemId, int start, int length,
                                       String mediaItemType, ResultCallBack<JSONObject> result) {
        O2ChannelWorker worker = getWorker();
        if (worker != null)
            worker.browseMediaServer(result, mediaContainerId, mediaItemId,
                    start, length, mediaItemType);
    }

    /**
     * Deletes the playlist: the worker's clearMediaServer call sends remove_playlist.
     */
    public static void loadPlayList(String id, ResultCallBack<JSONObject> result) {
        O2ChannelWorker worker = getWorker();
        if (worker != null)
            worker.clearMediaServer(result, id);
    }

    /**
     * Sends the given entities to be removed from the playlist with this id.
     */
    public static void removeMedia(String playListId, List<RemoveMediaBean.Entity> list,
                                   ResultCallBack<JSONObject> result) {
        O2ChannelWorker worker = getWorker();
        if (worker != null)
            worker.removeMediaItems(result, playListId, list);
    }

    /**
     * Appends the given metadata items to the playlist with this id.
     */
    public static void addMedia(String playListId, List<MediaMetadata> list,
                                ResultCallBack<JSONObject> result) {
        O2ChannelWorker worker = getWorker();
        if (worker != null) {
            worker.addMediaItems(result, playListId, list);
        }
    }


    /**
     * 创建歌单
     */
    public static void createPlayList(PlayListBean playList, ResultCallBack<JSONObject> result) {
        // The bean already carries its id as built by the caller; showCreatePlayListDialog
        // generates it as a UUID.
        O2ChannelWorker worker = getWorker();
        if (worker != null) {
            worker.sendPlaylist(result, playList);
        }
    }

    /**
     * Returns null both when no device is selected and when the selected device has no worker.
     */
    private static O2ChannelWorker getWorker() {
        Device device = DeviceManager.getSelectedDevice();
        return device == null ? null : device.getWorker();
    }

    /**
     * 根据 objectId, type 更改title等信息
     */
    public static void requestWithIds(String objectId, String type, String title, ResultCallBack result) {
        // Passes the id, type and new title to the worker's update call, where the callback comes
        // last instead of first.
        O2ChannelWorker worker = getWorker();
        if (worker != null) {
            worker.updateMediaServer(objectId, type, title, result);
        }
    }

}
