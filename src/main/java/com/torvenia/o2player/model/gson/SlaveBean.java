/*
 * Describes one member device to be grouped: device id, IP, channel track name, equalizer values
 * and volume, with setters and getters. Equality compares device ids ignoring case.
 */
package com.torvenia.o2player.model.gson;

import java.util.List;

public class SlaveBean {
    private String device_id;
    private String ip;
    private String track;
    private List<Integer> eq;
    private int volume;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void setEq(List<Integer> eq) {
        this.eq = eq;
    }

    public int getVolume() {
        return volume;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getIp() {
        return ip;
    }

    public String getTrack() {
        return track;
    }

    public List<Integer> getEq() {
        return eq;
    }

    /**
     * Returns Object's default form (class name and hash), not the field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Device ids match ignoring case, e.g. "ab12" equals "AB12". Throws NullPointerException if
     * this bean's device_id is null, and falls back to identity for other types.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SlaveBean) {
            return this.device_id.equalsIgnoreCase(((SlaveBean)obj).getDevice_id());
        }
        return super.equals(obj);
    }
}
