/*
 * Checks that Device.updateFromJson turns a status reply into player state: transport state,
 * per-channel volume, position, and track metadata, with the "media" change being the last thing
 * observers hear of. The second case checks that the hour field of position and duration strings
 * is counted rather than dropped.
 */
package com.torvenia.o2player.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void statusReplyFillsTheDeviceAndTellsObservers() throws Exception {
        Device device = new Device("dev-1");
        // Observer arguments are kept in arrival order, so the last entry is the final
        // notification sent for the update.
        final List<Object> changes = new ArrayList<>();
        device.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                changes.add(arg);
            }
        });

        device.updateFromJson(new JSONObject("{\"transportState\":\"PLAYING\",\"relTime\":\"00:01:05\","
                + "\"volume\":[{\"channel\":\"Master\",\"val\":42}],\"currentTrackDuration\":\"00:03:35\","
                + "\"currentTrackMetaData\":{\"id\":\"track-1\",\"title\":\"Morning Light\","
                + "\"artist\":\"The Harbour Band\",\"album\":\"Coastline\"}}"));

        assertEquals(Device.PlayerStatus.Playing, device.getStatus());
        assertEquals(42, device.findVolume("Master"));
        // "00:01:05" gives 1 * 60 + 5 = 65 seconds.
        assertEquals(65, device.getProgress());
        assertEquals("Morning Light", device.getMedia().getTitle());
        assertEquals("The Harbour Band", device.getMedia().getArtist());
        // "00:03:35" gives 3 * 60 + 35 = 215 seconds.
        assertEquals(215, device.getMedia().getDuration());
        assertEquals("media", changes.get(changes.size() - 1));
    }

    @Test
    public void aTrackOverAnHourKeepsItsHoursInPositionAndDuration() throws Exception {
        Device device = new Device("dev-1");

        device.updateFromJson(new JSONObject("{\"transportState\":\"PLAYING\",\"relTime\":\"01:02:05\","
                + "\"currentTrackDuration\":\"01:30:00\",\"currentTrackMetaData\":{\"id\":\"track-9\","
                + "\"title\":\"Night Set\"}}"));

        // "01:02:05" gives 3600 + 2 * 60 + 5 = 3725; dropping the hour would give 125.
        assertEquals(3725, device.getProgress());
        // "01:30:00" gives 3600 + 30 * 60 = 5400 seconds.
        assertEquals(5400, device.getMedia().getDuration());
    }
}
