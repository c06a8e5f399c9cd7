/*
 * Holds a device id and the list of slave entries to group with it. The setters store the list
 * reference as given, with no checks and no copy.
 */
package com.torvenia.o2player.model.gson;

import java.util.List;

public class CreateMultiRoomBean {
    private List<SlaveBean> slaves;
    private String device_id;

    public void setSlaves(List<SlaveBean> slaves) {
        this.slaves = slaves;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public List<SlaveBean> getSlaves() {
        return slaves;
    }

    public String getDevice_id() {
        return device_id;
    }

}
