/*
 * Runs the main screen against two speakers served by SpeakerStandIn. Once the phone knows both
 * devices, a group is created straight on the selected speaker, as another phone would, and the
 * test waits for the app's own Device to report region "group". Opening the header's speaker list
 * must then show the destroy action, a checked selection toggle and the other speaker's name.
 * Tapping the destroy text must leave the speaker's group query with no slave states and bring the
 * create label back.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speakers in the left menu's header (tap the speaker's name) with the stand-in's two speakers. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuGroupTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void theHeaderShowsTheGroupAndEndsIt() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start("Hall,MP01,127.0.0.1,spk-hall",
                "Kitchen,MP02,127.0.0.2,spk-kitchen")) {
            FragmentChangeActivity main = Screens.openMain(host, "Scene radio");
            // Both devices must be known before the selected one is read. Either speaker may end
            // up selected, so the other id is worked out from the master's id: if master is
            // spk-hall, other is spk-kitchen, and the reverse.
            assertTrue(host.waitFor(10000, () -> DeviceManager.getInstance().getDevices().size() == 2));
            Device master = DeviceManager.getSelectedDevice();
            String other = master.getDeviceId().equals("spk-hall") ? "spk-kitchen" : "spk-hall";
            // The left menu is opened first so its header already exists when the group push
            // arrives.
            main.findViewById(R.id.ib_left).performClick();
            // another phone groups the two speakers
            SpeakerStandIn.command(master.getIp(), "/control/group", "create", "{\"device_id\":\"" + master.getDeviceId()
                    + "\",\"slaves\":[{\"device_id\":\"" + master.getDeviceId() + "\"},{\"device_id\":\"" + other + "\"}]}");
            // The group is made on the speaker, not through the app, so the region on the app's
            // Device is the only sign the app received it.
            assertTrue(host.waitFor(5000, () -> "group".equals(master.getRegion())));
            main.findViewById(R.id.tv_device_name).performClick();
            String destroy = main.getString(R.string.destroy_multi_room);
            // The text and the toggle state are polled together because the header list fills in
            // after the tap, not at once.
            assertTrue(host.waitFor(5000, () -> Screens.texts(main).contains(destroy)
                    && ((ToggleButton) main.findViewById(R.id.tb_select_multi)).isChecked()));
            assertTrue(Screens.texts(main).contains(DeviceManager.getInstance().getDevice(other).getName()));
            // ending the group from the header
            Screens.tapText(main.getWindow().getDecorView(), destroy);
            // The end of the group is checked on the speaker itself. An empty slave_states array
            // means the group was ended, not just hidden on screen.
            assertTrue(host.waitFor(5000, () -> SpeakerStandIn.command(master.getIp(), "/query/group", "get_all", "{}")
                    .getJSONObject("data").getJSONArray("slave_states").length() == 0));
            assertTrue(Screens.texts(main).contains(main.getString(R.string.create_multi_room)));
        }
    }
}
