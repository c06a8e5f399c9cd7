/*
 * Connects over Wi-Fi to one speaker while CloudStandIn is running, waits until the selected
 * device has its version and its services, then opens the main screen and waits for its start
 * content. The speaker is then closed, My music is opened from the left menu, and the failure text
 * must show with no playlist listed. A new speaker is then started at the default address, and
 * tapping the failure text must load the playlist and remove the message.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.CloudStandIn;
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

/** My music when the speaker fails to give its playlists: the screen says so, and a tap retries once it is back. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicRetryTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private boolean shown(Activity a, String text) {
        // True when any view under the activity's root shows exactly this text.
        return Screens.withText(Screens.root(a), text) != null;
    }

    @Test
    public void aFailedLoadShowsRetryAndATapLoadsThePlaylistsOnceTheSpeakerIsBack() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) { // the start screen browses the web services
            SpeakerStandIn speaker = SpeakerStandIn.start();
            try {
                host.connectWifi("127.0.0.1");
                // The main screen is started only after the device has fetched its version and
                // reported at least one service. Starting it earlier would test a half-known
                // device.
                assertTrue(host.waitFor(15000, () -> {
                    Device d = DeviceManager.getSelectedDevice();
                    return d != null && d.versionFetched && !d.getServices().isEmpty();
                }));
                Activity main = host.start(FragmentChangeActivity.class,
                        new Intent(host.app(), FragmentChangeActivity.class));
                assertTrue(host.waitFor(10000, () -> shown(main, "Top Hits"))); // the start screen has loaded
                // The speaker is closed after the start screen has loaded, so the first request
                // that fails is the My music load.
                speaker.close(); // the speaker goes away
                main.findViewById(R.id.ib_left).performClick();
                host.idle(300);
                Screens.tapText(Screens.root(main), "My music");
                String failed = main.getString(R.string.fetch_message_failed);
                assertTrue(host.waitFor(15000, () -> shown(main, failed)));
                assertFalse(shown(main, "Road Trip"));
            } finally {
                // Covers an assertion failing before the close above, so the first speaker does
                // not outlive this block.
                speaker.close();
            }
            try (SpeakerStandIn back = SpeakerStandIn.start()) {
                // The activity showing the failure message is taken from host.top() again, because
                // the earlier main variable belongs to the closed block.
                Activity main = host.top();
                // Tapping the failure message itself is what starts the retry.
                Screens.tapText(Screens.root(main), main.getString(R.string.fetch_message_failed));
                assertTrue(host.waitFor(10000, () -> shown(main, "Road Trip")));
                assertFalse(shown(main, main.getString(R.string.fetch_message_failed)));
            }
        }
    }
}
