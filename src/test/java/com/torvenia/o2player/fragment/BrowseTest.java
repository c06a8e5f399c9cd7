/*
 * Opens the main screen with Screens.openMain, which waits for a given text. It then taps through
 * the left menu or the home grid and checks the result on screen or in the speaker's state. Cases
 * run in name order: both cases starting with a run before theSceneRadio..., so the grid case that
 * opens the now-playing screen comes last.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Picking a source in the left menu and browsing a service's catalogue, against both stand-ins. */
// The now-playing screen opened last leaves a receiver behind, so the grid case runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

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
    public void theSceneRadioGridPlaysATappedStationAndOpensNowPlaying() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start();
                SpeakerStandIn speaker = SpeakerStandIn.start("Kitchen,MP02,127.0.0.1")) {
            FragmentChangeActivity main = Screens.openMain(host, "Jazz Radio");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the grid's double-tap guard
            Screens.tapText(Screens.root(main), "Jazz Radio");
            assertTrue(host.waitFor(5000, () -> host.top() instanceof MusicPanelActivity));
            // plays checks the speaker's title field, which must hold the playing state and the
            // station name together.
            assertTrue(SpeakerStandIn.plays(host, "title", "PLAYING Jazz Radio"));
        }
    }

    @Test
    public void aSourcePickedInTheLeftMenuShowsItsCatalogue() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Talk Radio");
            // ib_left opens the left menu, where the sources are listed by name.
            main.findViewById(R.id.ib_left).performClick();
            Screens.tapText(Screens.root(main), "Qingting FM");
            assertTrue(Screens.shows(host, main, "Artists"));
        }
    }

    @Test
    public void aSourceWhoseServerDoesNotAnswerShowsTheFailureAndRetriesOnTap() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start("Kitchen,MP02,127.0.0.1")) {
            FragmentChangeActivity main = Screens.openMain(host, "Could not load");
            // The cloud is started only after the main screen already shows the failure, so the
            // first load finds no server and this tap is the retry that succeeds.
            try (CloudStandIn cloud = CloudStandIn.start()) {
                Screens.tapText(Screens.root(main), "Could not load");
                assertTrue(Screens.shows(host, main, "Jazz Radio"));
            }
        }
    }
}
