/*
 * Holds one alarm's settings as a serializable bean with plain getters and setters, plus a nested
 * SoundEntity that names the sound to play. Alarms sort by their time field, compared as text
 * after TimeUtil formats it with its hourMinuteFormat.
 */
package com.torvenia.o2player.model;

import com.valdanor.common.file.TimeUtil;

import java.io.Serializable;
import java.util.List;

public class AlarmBean implements Serializable, Comparable {

    private int duration;
    private int volume;
    /**
     * The setter stores the caller's list reference as is, and the getter returns that same list
     * object.
     */
    private List<Integer> repeat;
    private SoundEntity sound;
    private int alarmID;
    private String label;
    private int time;
    private int isActive;
    private String uuid;


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setRepeat(List<Integer> repeat) {
        this.repeat = repeat;
    }

    public void setSound(SoundEntity sound) {
        this.sound = sound;
    }

    public void setAlarmID(int alarmID) {
        this.alarmID = alarmID;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDuration() {
        return duration;
    }

    public int getVolume() {
        return volume;
    }

    public List<Integer> getRepeat() {
        return repeat;
    }

    public SoundEntity getSound() {
        return sound;
    }

    public int getAlarmID() {
        return alarmID;
    }

    public String getLabel() {
        return label;
    }

    public int getTime() {
        return time;
    }

    public int getIsActive() {
        return isActive;
    }

    public String getUuid() {
        return uuid;
    }

    // 此处通过时间排序
    @Override
    public int compareTo(Object another) {
        // Comparing against anything that is not an AlarmBean throws ClassCastException from this
        // cast.
        AlarmBean b = (AlarmBean) another;
        // Only the formatted strings are compared, so two times that format to the same text
        // compare as 0, and any part of the time the format leaves out has no effect on the order.
        return TimeUtil.formatTimestamp(TimeUtil.hourMinuteFormat, this.getTime()).
                compareTo(TimeUtil.formatTimestamp(TimeUtil.hourMinuteFormat, b.getTime()));
    }


    /**
     * As a non-static inner class, each SoundEntity holds a reference to the AlarmBean it was
     * created through, so it can only be built from an instance, and serializing it also
     * serializes that enclosing alarm.
     */
    public class SoundEntity implements Serializable {
        private String itemId;
        private String itemType;
        private String provider;
        private String name;

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public void setItemType(String itemType) {
            this.itemType = itemType;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemType() {
            return itemType;
        }

        public String getProvider() {
            return provider;
        }

        public String getName() {
            return name;
        }
    }
}
