/*
 * Wraps an instance id and a list of per-device volume entries. The list is stored and returned by
 * reference and stays null until set.
 */
package com.torvenia.o2player.model.gson;

import java.util.List;

public class MultiRoomVolumeBean {
    private int instanceID;
    private List<MultiRoomVolume> volume;

    public int getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(int instanceID) {
        this.instanceID = instanceID;
    }

    public List<MultiRoomVolume> getVolume() {
        return volume;
    }

    public void setVolume(List<MultiRoomVolume> volume) {
        this.volume = volume;
    }
}
