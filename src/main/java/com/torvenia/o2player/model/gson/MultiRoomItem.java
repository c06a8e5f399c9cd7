/*
 * One device in a multi-room view. It holds network and playback values, UI flags for selected,
 * master, in-room and connected state, and references to the row's image view and progress bar.
 * Two items are equal when their device ids match. compareTo orders items for display by a fixed
 * ranking of flags and breaks ties by name. getTrackInShort turns the channel name into a short
 * label.
 */
package com.torvenia.o2player.model.gson;

import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

public class MultiRoomItem implements  Comparable<MultiRoomItem>  {
    private String device_id;
    private String ip;
    private String state;
    private String position;
    private String track;
    /**
     * Equalizer values; the list reference is stored and returned as is.
     */
    private List<Integer> eq;
    private String name;
    private boolean isConnectedDevice;
    public static final String NOTIFY_VOLUME = "volume_changed";
    private int previousVolume;
    private boolean isSelected;
    private boolean isMaster;
    private boolean isInRoom;
    private int volume;

    /**
     * The item holds Android view references, so those views stay reachable for as long as the
     * item does.
     */
    private ImageView imageView;

    private ProgressBar progressBar;

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public int getPreviousVolume() {
        return previousVolume;
    }

    public void setPreviousVolume(int previousVolume) {
        this.previousVolume = previousVolume;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTrack() {
        return track;
    }

    /**
     * Maps the channel name ignoring case: left gives L, right gives R, stereo gives LR, e.g.
     * "Stereo" yields "LR". Any other value gives ?, and so does null, which does not throw
     * because equalsIgnoreCase is called on the literal.
     */
    public String getTrackInShort() {
        String trackShort = "?";
        if ("left".equalsIgnoreCase(track)) {
            trackShort = "L";
        } else if ("right".equalsIgnoreCase(track)) {
            trackShort = "R";
        } else if ("stereo".equalsIgnoreCase(track)) {
            trackShort = "LR";
        }
        return trackShort;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public List<Integer> getEq() {
        return eq;
    }

    public void setEq(List<Integer> eq) {
        this.eq = eq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isConnectedDevice() {
        return isConnectedDevice;
    }

    public void setIsConnectedDevice(boolean isConnectedDevice) {
        this.isConnectedDevice = isConnectedDevice;
    }

    public void setIsConnectedDeviceAndNotify(boolean isConnectedDevice) {
        this.isConnectedDevice = isConnectedDevice;
    }

    public boolean isInRoom() {
        return isInRoom;
    }

    public void setIsInRoom(boolean inRoom) {
        isInRoom = inRoom;
    }

    /**
     * Only device ids are compared, so items with the same id but different names are equal.
     * Throws NullPointerException if the other item's id is null. For any other type it falls back
     * to identity, which gives false.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj instanceof MultiRoomItem) {
            return ((MultiRoomItem) otherObj).getDevice_id().equals(this.getDevice_id());
        }
        return super.equals(otherObj);
    }

    /**
     * Ranking is checked in this order: connected first, then master, then in room, then selected,
     * then the rest; items of the same rank compare by name. Example: a connected "Zeta" sorts
     * before a master "Alpha", and two masters give "Alpha" before "Beta". A null name throws when
     * a tie reaches the name comparison.
     */
    @Override
    public int compareTo(MultiRoomItem o) {
        if (isConnectedDevice) {
            return o.isConnectedDevice ? getName().compareTo(o.getName()) : -1;
        } else {
            if (o.isConnectedDevice) {
                return 1;
            } else {
                // Reached only when neither item is connected; master outranks in-room and
                // selected.
                if (isMaster) {
                    return o.isMaster ? getName().compareTo(o.getName()) : -1;
                } else {
                    if (o.isMaster) {
                        return 1;
                    } else {
                        if (isInRoom) {
                            return o.isInRoom ? getName().compareTo(o.getName()) : -1;
                        } else {
                            if (o.isInRoom) {
                                return 1;
                            } else {
                                // Reached only when neither item is connected, master or in room.
                                if (isSelected) {
                                    return o.isSelected ? getName().compareTo(o.getName()) : -1;
                                } else if (o.isSelected) {
                                    return 1;
                                } else {
                                    return getName().compareTo(o.getName());
                                }
                            }
                        }
                    }


                }
            }

        }
    }
}
