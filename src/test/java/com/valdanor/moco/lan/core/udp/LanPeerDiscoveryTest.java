/*
 * Passes hand-written discovery replies to LanPeerDiscovery.onPacket, so no socket is opened, and
 * checks which devices DeviceManager registers and selects. DeviceManager's devices outlive a
 * single test, so they are cleared both before and after each one.
 */
package com.valdanor.moco.lan.core.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanPeerDiscoveryTest {

    private LanPeerDiscovery discovery;

    @Before
    public void setUp() {
        DeviceManager.getInstance().clearDevices();
        discovery = new LanPeerDiscovery(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance().clearDevices();
    }

    private static String reply(String st, String nt) {
        // Builds a reply with the given ST value, then the NT line passed whole (or nothing), then
        // a fixed device name and cache header; the empty line ends the headers.
        return "HTTP/1.1 200 OK\r\nST: " + st + "\r\n" + nt + "DEVICENAME: Kitchen\r\nCACHE-CONTROL: max-age=60\r\n\r\n";
    }

    @Test
    public void validReplyRegistersAndSelectsTheDevice() {
        // The device type version sets the model: version 2 gives MP02 and version 1 gives MP01.
        // The id comes from the UUID in NT and the address from the packet's sender, and the first
        // valid reply's device becomes the selected one.
        discovery.onPacket("127.0.0.9", reply("urn:schemas-upnp-org:device:O2Player:2", "NT: UUID:dev-1\r\n"));
        discovery.onPacket("127.0.0.8", reply("urn:schemas-upnp-org:device:O2Player:1", "NT: UUID:dev-2\r\n"));

        Device device = DeviceManager.getInstance().getDevice("dev-1");
        assertEquals("Kitchen", device.getName());
        assertEquals("MP02", device.getModel());
        assertEquals("127.0.0.9", device.getIp());
        assertEquals("MP01", DeviceManager.getInstance().getDevice("dev-2").getModel());
        assertEquals(device, DeviceManager.getSelectedDevice());
    }

    @Test
    public void shortForeignOrAnonymousRepliesAreIgnored() {
        // Three rejected packets: one with too few headers, one announcing a different device
        // type, and one with no NT line and so no id.
        discovery.onPacket("127.0.0.9", "HTTP/1.1 200 OK\r\nNT: UUID:x\r\n");
        discovery.onPacket("127.0.0.9", reply("urn:schemas-upnp-org:device:MediaRenderer:1", "NT: UUID:dev-3\r\n"));
        discovery.onPacket("127.0.0.9", reply("urn:schemas-upnp-org:device:O2Player:1", ""));

        assertTrue(DeviceManager.getInstance().getDevices().isEmpty());
        assertNull(DeviceManager.getSelectedDevice());
    }
}
