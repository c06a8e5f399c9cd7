/*
 * Tracks the current play position, whether queue play is on, and the latest update id for each
 * playlist, and tells registered Observers when any of these change. Observers can tell events
 * apart by the notify argument: the strings "index" or "mIsUseingQueuePlay" mark playback state,
 * and a Bundle holding device_uuid, playlist_id and update_id marks a playlist update from another
 * device. restoreUpdateIds seeds the id map from a JSON array. putUpdateId then compares each
 * incoming id against that map, so ids that have not changed raise nothing.
 */
package com.torvenia.o2player.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.torvenia.o2player.O2PlayerApplication;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastUpdateManager extends Observable {

    private static final String TAG = LastUpdateManager.class.getSimpleName();
    /**
     * Stays -1 until setPlayPosition is first called.
     */
    private int index = -1;
    private boolean isUsingQueuePlay;

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private volatile static LastUpdateManager instance = null;
    public Map<String, String> updateIds = new HashMap<>();
    private SharedPreferences preferences;
    private LastUpdateManager() {
    }

    public static LastUpdateManager getInstance() {
        if (instance == null) {
            synchronized (LastUpdateManager.class) {
                if (instance == null)
                    instance = new LastUpdateManager();
            }
        }
        return instance;
    }

    /**
     * A null flag leaves the queue-play state as it is. Each part notifies only if its own value
     * changed, so one call can fire zero, one or two notifications.
     */
    public void setPlayPosition(int position, Boolean isUsingQueuePlay) {
        setIndex(position);
        if (isUsingQueuePlay != null) {
            setUsingQueuePlay(isUsingQueuePlay);
        }
    }

    private void setIndex(int index) {
        if (this.index != index) {
            this.index = index;
            setChanged();
            notifyObservers("index");
        }
    }

    public int getIndex() {
        return index;
    }

    private void setUsingQueuePlay(boolean usingQueuePlay) {
        if (this.isUsingQueuePlay != usingQueuePlay) {
            this.isUsingQueuePlay = usingQueuePlay;
            setChanged();
            notifyObservers("mIsUseingQueuePlay");
        }
    }

    public boolean isUsingQueuePlay() {
        return isUsingQueuePlay;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void putUpdateId(String playlistId, String updateId, String deviceUuid){
        Log.d(TAG, "putMap: device_uuid " + deviceUuid + " playlist_id " + playlistId + " update_id: " + updateId + " end");
        Assertions.assertNotNull(playlistId);
        Assertions.assertNotNull(updateId);
        // Example: with "a" mapped to "5", putUpdateId("a", "5", …) does nothing, while "6" or a
        // playlist not yet in the map goes on to notifyUpdate.
        if (!(updateIds.get(playlistId) != null && updateIds.get(playlistId).equals(updateId))) {
            notifyUpdate(deviceUuid, playlistId, updateId);
        }
    }

    private void notifyUpdate(String device_uuid, String playlist_id, String update_id){
        // The map is updated even when no notification follows, so a later repeat of an id that
        // came from this device also stays silent.
        updateIds.put(playlist_id, update_id);
        // Changes reported by this device itself are only recorded. A null device_uuid never
        // equals the local id, so it is reported.
        if (!DeviceInfo.getUuid().equalsIgnoreCase(device_uuid)) {
            setChanged();
            Bundle bundle=new Bundle();
            bundle.putString("device_uuid", device_uuid);
            bundle.putString("playlist_id", playlist_id);
            bundle.putString("update_id", update_id);
            notifyObservers(bundle);
            Logger.debug("PlayListMediasFragment", "LastUpdateManager notify "+" putMap 触发");
        }
    }

    public void restoreUpdateIds(JSONArray jsonArray) throws JSONException {
        Assertions.assertNotNull(jsonArray);
        // With no selected device nothing changes: the map keeps its old entries and preferences
        // keeps its old value.
        if (DeviceManager.getSelectedDevice() != null) {
            preferences = O2PlayerApplication.getInstance().getSharedPreferences(DeviceManager.getSelectedDevice().getDeviceId(), Context.MODE_PRIVATE);
            updateIds.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object data = jsonArray.get(i);
                if (data instanceof JSONObject) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    // Objects missing either key are skipped without ending the loop.
                    if (json.has("playlist_id") && json.has("update_id")) {
                        String playlist_id = json.getString("playlist_id");
                        String update_id = json.getString("update_id");
                        updateIds.put(playlist_id, update_id);
                    }
                } else {
                    // Reading stops at the first entry that is not a JSON object.
                    break;
                }
            }
        }
    }

}
