package com.torvenia.o2player.activity;

import static com.torvenia.o2player.host.SpeakerStandIn.playerState;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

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

/** The music panel strip on the main screen: play and pause, and swiping its pager to change track. */
@RunWith(RobolectricTestRunner.class)
public class MusicPanelStripTest {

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
    public void playsPausesAndSwipesToTheNextTrack() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            host.connectWifi(IP);
            assertTrue(host.waitFor(15000, () -> {
                Device d = DeviceManager.getSelectedDevice();
                // All four conditions must hold so that the panel has a titled track to show when
                // the main screen opens.
                return d != null && d.versionFetched && d.getMedia() != null && d.getMedia().getTitle() != null;
            }));
            FragmentChangeActivity main = host.start(FragmentChangeActivity.class,
                    new Intent(host.app(), FragmentChangeActivity.class));
            ViewPager pager = (ViewPager) main.findViewById(R.id.music_panel_vp);
            // The play button sits inside the pager's page, so the lookup goes through the pager.
            assertTrue(host.waitFor(3000, () -> pager.findViewById(R.id.btn_play).isShown()));

            pager.findViewById(R.id.btn_play).performClick();
            // The first tap must put the speaker into the PLAYING transport state.
            assertTrue(host.waitFor(5000, () -> "PLAYING".equals(playerState(IP).getString("transportState"))));
            // Lets pending UI work run before the same button is tapped again, this time expecting
            // a pause.
            host.idle(300);
            pager.findViewById(R.id.btn_play).performClick();
            assertTrue(host.waitFor(5000, () -> "PAUSED_PLAYBACK".equals(playerState(IP).getString("transportState"))));

            // Moving the pager one page forward stands for a swipe and must make the speaker play
            // track index 1.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            assertTrue(host.waitFor(5000, () -> playerState(IP).getInt("currentTrack") == 1));
            // Reads the title from the pager's first child view.
            TextView title = (TextView) pager.getChildAt(0).findViewById(R.id.txtview_music);
            assertTrue(host.waitFor(5000, () -> "Evening Tide".equals(title.getText().toString())));
            // Paging back must return the speaker to track index 0.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            assertTrue(host.waitFor(5000, () -> playerState(IP).getInt("currentTrack") == 0));
        }
    }
}
