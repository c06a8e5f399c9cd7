package com.torvenia.o2player.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery, the control channel and the notification server against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerConnectionTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * True only once a device is selected, its version has been fetched and its media has a title,
     * so the assertions that follow read a filled-in Device rather than one still connecting.
     */
    private static boolean synced() {
        Device d = DeviceManager.getSelectedDevice();
        return d != null && d.versionFetched && d.getMedia() != null && d.getMedia().getTitle() != null;
    }

    @Test
    public void findsTheSpeakerFollowsItsStateAndSendsCommands() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectWifi("127.0.0.1");
            assertTrue(host.waitFor(15000, SpeakerConnectionTest::synced));
            final Device device = DeviceManager.getSelectedDevice();
            assertEquals("Living Room", device.getName());
            assertEquals("MP01", device.getModel());
            assertEquals(30, device.findVolume("Master"));
            assertEquals("Morning Light", device.getMedia().getTitle());
            // Services are checked with a second wait rather than at once, so they may arrive
            // after the first sync.
            assertTrue(host.waitFor(5000, () -> !device.getServices().isEmpty()));

            device.getWorker().setRenderList(MusicModelUtils.masterVolumeList(55), new O2BaseCallBack());
            assertTrue(host.waitFor(5000, () -> SpeakerStandIn.status("127.0.0.1").getJSONArray("instances")
                    .getJSONObject(0).getJSONArray("volume").getJSONObject(0).getInt("val") == 55));

            // another phone changes the volume: the speaker's notification reaches this Device
            SpeakerStandIn.command("127.0.0.1", "/control/render", "SET_VOLUME",
                    "{\"volume\":[{\"channel\":\"Master\",\"val\":12}],\"instanceID\":0}");
            // The notification arrives asynchronously, so the test polls findVolume instead of
            // reading it once.
            assertTrue(host.waitFor(5000, () -> device.findVolume("Master") == 12));
        }
    }

    @Test
    public void findsTwoSpeakersAndSelectsTheFirst() throws Exception {
        // Each spec is comma separated, and the assertions read back its model, address and device
        // id; two specs give two speakers on two loopback addresses.
        try (SpeakerStandIn speakers = SpeakerStandIn.start("Hall,MP01,127.0.0.1,spk-hall",
                "Kitchen,MP02,127.0.0.2,spk-kitchen")) {
            host.connectWifi("127.0.0.1");
            assertTrue(host.waitFor(15000, () -> DeviceManager.getInstance().getDevices().size() == 2));
            assertEquals("MP02", DeviceManager.getInstance().getDevice("spk-kitchen").getModel());
            assertEquals("127.0.0.2", DeviceManager.getInstance().getDevice("spk-kitchen").getIp());
            // Both speakers are registered, but the first spec's speaker is the selected one.
            assertEquals("spk-hall", DeviceManager.getSelectedDevice().getDeviceId());
        }
    }

    @Test
    public void removesASpeakerThatStopsAnswering() throws Exception {
        // Not opened in a try-with-resources so that it can be closed mid-test, making the speaker
        // go silent.
        SpeakerStandIn speaker = SpeakerStandIn.start();
        host.connectWifi("127.0.0.1");
        assertTrue(host.waitFor(15000, SpeakerConnectionTest::synced));
        speaker.close();
        assertTrue(host.waitFor(60000, () -> DeviceManager.getInstance().getDevice("spk-living-room") == null));
    }
}
