package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play queue screen against the speaker stand-in: the speaker's queue, 20 a page, tap to play. */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueActivityTest {

    private static final String IP = "127.0.0.1";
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
    public void pagesTheSpeakersQueueAndPlaysATappedItem() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            // another phone fills the queue to 25 tracks
            for (int i = 4; i <= 25; i++) {
                SpeakerStandIn.command(IP, "/control/audio", "ADD_URI_TO_QUEUE", "{\"instances\":[{\"instanceID\":0,"
                        + "\"enqueuedItemID\":\"extra-" + i + "\",\"enqueuedURIMetaData\":{\"title\":\"Extra " + i
                        + "\",\"artist\":\"Mira Vale\"}}]}");
            }
            host.connectWifi(IP);
            assertTrue(host.waitFor(15000, () -> {
                Device d = DeviceManager.getSelectedDevice();
                return d != null && d.versionFetched && d.getMedia() != null;
            }));
            PlayQueueActivity queue = host.start(PlayQueueActivity.class,
                    new Intent(host.app(), PlayQueueActivity.class));
            final ListView list = (ListView) queue.findViewById(R.id.dslv_playlist);
            // The first page holds 20 of the 25 entries.
            assertTrue(host.waitFor(5000, () -> list.getAdapter().getCount() == 20));

            list.setSelection(19);
            host.idle(200);
            // Reports the scroll coming to rest at row 19, the last row of the first page; this
            // must trigger loading the remaining 5.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertTrue(host.waitFor(5000, () -> list.getAdapter().getCount() == 25));

            list.setSelection(0);
            host.idle(200);
            // With the list back at the top, child view 2 is position 2, the third track.
            list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
            assertTrue(host.waitFor(5000, () -> SpeakerStandIn.status(IP).getJSONArray("instances")
                    .getJSONObject(0).getInt("currentTrack") == 2));
            // Position 2 is one of the three starting tracks, and the speaker must report it as
            // the current track along with its title.
            assertEquals("Northern Road", SpeakerStandIn.status(IP).getJSONArray("instances").getJSONObject(0)
                    .getJSONObject("currentTrackMetaData").getString("title"));
        }
    }
}
