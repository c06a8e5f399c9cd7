/*
 * Plain value holders posted on the EventBus; subscribers pick events by class, and the EventBase
 * subclasses also carry a name string that separates kinds within one class, such as device_add
 * and device_remove for DeviceEvent.
 */
package com.torvenia.o2player.manager;

import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;

public class Events {
    public static class EventBase {
        public EventBase(String type) {
            name = type;
        }

        /**
         * Type tag set once by the constructor; it can be null, as EmptyEvent passes null.
         */
        public String name;
    }

    public static class BooleanEvent {
        public BooleanEvent(boolean flag) {
            this.enabled = flag;
        }
        public boolean enabled;
    }

    public static class IntEvent {
        public IntEvent(int value) {
            this.value = value;
        }
        public int value;
    }

    /**
     * Uses the boxed Boolean, so unlike BooleanEvent the flag can carry null.
     */
    public static class BooleanObjectEvent {
        public BooleanObjectEvent(Boolean flag) {
            this.flag = flag;
        }
        public Boolean flag;
    }

    public static class DeviceEvent extends EventBase {
        public DeviceEvent(String name, Device device) {
            super(name);
            this.device = device;
        }
        public Device device;
    }

    public static class StringEvent extends EventBase {
        public StringEvent(String name) {
            super(name);
        }
    }

    public static class TagEvent extends EventBase {
        public TagEvent(String name) {
            super(name);
        }
    }

    public static class EmptyEvent extends EventBase {
        /**
         * Protected, so only subclasses and classes in this package can create one; its name is
         * always null.
         */
        protected EmptyEvent() {
            super(null);
        }
    }

    public static class MusicServiceEvent {
        public MusicServiceEvent(MusicService service) {
            musicService = service;
        }

        public MusicService musicService;
    }

    public static class MediaMetadataEvent {
        public MediaMetadataEvent(MediaMetadata metadata) {
            this.metadata = metadata;
        }
        public MediaMetadata metadata;
    }
}
