package com.torvenia.o2player.model.gson;

/**
 * One device's audio channel in a set_track request; Gson writes the field names as the keys.
 */
public class TrackBean {
    /**
     * Names are the JSON keys; Gson drops a field left null by default.
     */
    private String device_id;
    private String channel;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
