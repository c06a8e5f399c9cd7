package com.torvenia.o2player.model.gson;

/**
 * One entry of a group's "slave_states" list as Gson reads it: the slave's device id, its audio
 * channel (track), its transport state and its volume.
 */
public class SlaveStatesBean {
    /**
     * Names must match the reply's keys exactly, underscores included; a missing volume reads as
     * 0.
     */
    private String device_id;
    private String track;
    private String state;
    private int volume;

    public String getDevice_id() {
        return device_id;
    }

    public String getTrack() {
        return track;
    }

    public String getState() {
        return state;
    }

    public int getVolume() {
        return volume;
    }
}
