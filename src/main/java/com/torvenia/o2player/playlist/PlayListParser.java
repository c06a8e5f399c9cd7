/*
 * Converts worker JSON replies into model lists, and builds the cache keys that
 * PlayListDataManager reads and writes. parseMediaList hands the mediaCollectionOrMediaMetadata
 * array to MediaMetadata and returns null on any parse error. parsePlayLists builds PlayListBean
 * objects itself and lets a JSONException on the data object propagate to the caller.
 */
package com.torvenia.o2player.playlist;

import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListParser {
    public static List<MediaMetadata> parseMediaList(JSONObject object) {
        List<MediaMetadata> list = null;
        try {
            JSONObject json = object;
            // Accepts either the full reply or its data object on its own.
            if (object.has("data")) {
                json = (JSONObject) object.get("data");
            }
            JSONArray array = json.getJSONArray("mediaCollectionOrMediaMetadata");
            list = MediaMetadata.parseMediaCollection(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The key is the device id, then playlist=, the id, index and count, with no separator after
     * the device id. For example, device ab12, id id:content:diy, 0 and 100 give
     * ab12playlist=id:content:diy&index=0&count=100. A device must be selected.
     */
    public static String buildPlayListUrl(String id, int index, int count) {
        Assertions.assertNotNull(DeviceManager.getSelectedDevice());
        return DeviceManager.getSelectedDevice().getDeviceId() + "playlist="
                + id + "&index=" + index + "&count=" + count;
    }

    public static List<PlayListBean> parsePlayLists(JSONObject json) throws JSONException {
        List<PlayListBean> playLists = null;
        JSONObject jsonData = json.getJSONObject("data");
        JSONArray jsonArray = null;
        // Without the array the result is null rather than an empty list, and callers treat null
        // as nothing to cache.
        if (jsonData.has("mediaCollectionOrMediaMetadata")) {
            jsonArray = jsonData.getJSONArray("mediaCollectionOrMediaMetadata");
        }
        if (jsonArray != null) {
            new com.google.gson.Gson();
            playLists = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Non-object entries are skipped, and keys absent from an entry leave that bean
                // field at its default.
                if (jsonArray.get(i) instanceof JSONObject) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    PlayListBean playList = new PlayListBean();
                    if (object.has("id"))
                        playList.setId(object.getString("id"));
                    if (object.has("title"))
                        playList.setTitle(object.getString("title"));
                    if (object.has("itemType"))
                        playList.setItemType(object.getString("itemType"));
                    if (object.has("media_count"))
                        playList.setMedia_count(object.getInt("media_count"));
                    if (object.has("albumArtURI"))
                        playList.setAlbumArtURI(object.getString("albumArtURI"));
                    playLists.add(playList);
                }
            }
        }
        return playLists;
    }

}
