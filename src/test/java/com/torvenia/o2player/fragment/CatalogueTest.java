/*
 * Opens a source from the left menu with openSource, then walks its catalogue by tapping rows and
 * the catalogue's own back button. After each play it checks what the speaker reports. playing
 * joins the speaker's title with its currentTrack number. listShows and back limit their searches
 * to listview_media and its parents, because the screen underneath holds matching texts and ids.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A service's catalogue (ListViewMediaFragment over SOAP getMetadata): folders, back, play, empty folder. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static String playing() throws Exception {
        // Queued items play their whole folder from the tapped row: the folder's title and the row's number (from 1).
        return SpeakerStandIn.playing("127.0.0.1", "title") + " "
                + SpeakerStandIn.playerState("127.0.0.1").opt("currentTrack");
    }

    /** Waits for text in the catalogue's list (the home grid behind it shows some of the same titles). */
    private boolean listShows(FragmentChangeActivity main, String text) throws Exception {
        // If the 8-second wait runs out, failWith is given all the texts on the screen so the
        // failure shows them.
        return host.waitFor(8000, () -> Screens.withText(main.findViewById(R.id.listview_media), text) != null)
                || Screens.failWith(Screens.texts(main));
    }

    /** Taps the catalogue's own back button (the home grid behind it has one with the same id). */
    private static void back(FragmentChangeActivity main) {
        android.view.View v = main.findViewById(R.id.listview_media);
        // Walks up the parents from the list until one contains an ib_left, so the button found is
        // the one nearest the catalogue.
        while (v.findViewById(R.id.ib_left) == null) {
            v = (android.view.View) v.getParent();
        }
        v.findViewById(R.id.ib_left).performClick();
    }

    private FragmentChangeActivity openSource(String source, String shown) throws Exception {
        FragmentChangeActivity main = Screens.openMain(host, "Talk Radio");
        main.findViewById(R.id.ib_left).performClick();
        Screens.tapText(Screens.root(main), source);
        // shows waits for the source's first text, so the caller can tap rows at once.
        assertTrue(Screens.shows(host, main, shown));
        return main;
    }

    @Test
    public void foldersOpenGoBackAndPlayAllOrOneTrack() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = openSource("Qingting FM", "Artists");
            Screens.tapText(main.findViewById(R.id.listview_media), "Artists");
            assertTrue(listShows(main, "Mira Vale"));
            back(main);
            assertTrue(listShows(main, "Top Hits"));
            Screens.tapText(main.findViewById(R.id.listview_media), "Top Hits");
            assertTrue(listShows(main, "Evening Tide"));
            Screens.tapText(Screens.root(main), "Play all");
            // Play all queues the folder from its first row, so the speaker reports the folder
            // title Top Hits and track 1.
            assertTrue(host.waitFor(5000, () -> playing().equals("PLAYING Top Hits 1"))
                    || Screens.failWith(playing()));
            Screens.tapText(main.findViewById(R.id.listview_media), "Evening Tide");
            assertTrue(host.waitFor(5000, () -> host.top() instanceof com.torvenia.o2player.activity.MusicPanelActivity));
            // Evening Tide is the folder's second row, so the same folder plays from track 2,
            // after the now-playing screen has come up.
            assertTrue(host.waitFor(5000, () -> playing().equals("PLAYING Top Hits 2"))
                    || Screens.failWith(playing()));
        }
    }

    @Test
    public void anEmptyFolderShowsTheEmptyState() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = openSource("Douban FM", "Channels");
            Screens.tapText(Screens.root(main), "Channels");
            // Night Shift is a folder with no items, so opening it must show the empty-state text.
            assertTrue(Screens.shows(host, main, "Night Shift"));
            Screens.tapText(Screens.root(main), "Night Shift");
            assertTrue(Screens.shows(host, main, "The list is empty"));
        }
    }
}
