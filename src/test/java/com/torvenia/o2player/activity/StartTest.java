/*
 * Starts the app through Screens.launch and judges each step only by what the top screen shows.
 * host.waitFor polls a condition until it holds or the time runs out. With no speaker, the splash
 * must hand over to the search screen. With a SpeakerStandIn and a CloudStandIn both open, the
 * main screen must show a track and a catalogue title. Its sliding menu must then show the
 * speaker's name and the source names.
 */
package com.torvenia.o2player.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app opened from its launcher, as a phone starts it, with and without a speaker on the network. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void withoutASpeakerTheSplashLeadsToTheSearchScreen() throws Exception {
        Activity splash = Screens.launch(host, "127.0.0.1");
        // The splash is checked at once, before any waiting, so its texts are read while it is
        // still the screen on top.
        assertTrue(splash instanceof SplashActivity);
        List<String> texts = Screens.texts(splash);
        assertTrue(texts.toString(), texts.contains("O2 Player") && texts.contains("Music in every room"));

        // Up to 15 seconds for the splash to give way; no SpeakerStandIn is started in this case.
        assertTrue(host.waitFor(15000, () -> host.top() instanceof SearchDeviceActivty));
        assertTrue(Screens.texts(host.top()).contains("Searching"));
    }

    @Test
    public void withASpeakerTheMainScreenShowsItsNameSourcesAndTrack() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            Screens.launch(host, "127.0.0.1");
            assertTrue(host.waitFor(20000, () -> host.top() instanceof FragmentChangeActivity
                    && Screens.texts(host.top()).contains("Morning Light")
                    && Screens.texts(host.top()).contains("Top Hits")));
            FragmentChangeActivity main = (FragmentChangeActivity) host.top();
            // The speaker's name and the source names are in the sliding menu, so the menu is
            // opened before they are looked for.
            main.getSlidingMenu().showMenu();
            // If the wait times out, failWith is called with the texts on screen, so the failure
            // lists what was actually shown.
            assertTrue(host.waitFor(5000, () -> {
                List<String> t = Screens.texts(main);
                return t.contains("Living Room") && t.contains("Scene radio") && t.contains("Qingting FM")
                        && t.contains("Douban FM");
            }) || Screens.failWith(Screens.texts(main)));
        }
    }
}
