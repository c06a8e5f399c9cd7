/*
 * Volume entry for one device: a device id, a channel string and an integer value, with plain
 * accessors and no range check on the value.
 */
package com.torvenia.o2player.model.gson;

public class MultiRoomVolume {
    private String channel;
    private int val;
    private String device_id;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
