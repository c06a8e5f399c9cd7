/*
 * Opens the main screen with CloudStandIn and SpeakerStandIn running and types terms into its
 * search field, then reads results from the pages of the fragment tagged searchFragment. tab finds
 * each page by the tag FragmentPagerAdapter gives it, and shows polls that page's list for a row
 * with the given text. The tests add or remove services on the speaker with commands and wait
 * through servicesAre before searching, because the services present decide which results and
 * dialogs appear.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditServiceActivity;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching the speaker's music services from the main screen's search button, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Another phone adds Xiami Music, the catalogue's service that searches artists. */
    private static final String XIAMI = "{\"code\":4,\"provider\":\"xiami\",\"name\":\"Xiami Music\","
            + "\"uri\":\"http://127.0.0.1:8090/smapi/xiami\",\"secure_uri\":\"http://127.0.0.1:8090/smapi/xiami\","
            + "\"auth_type\":\"device_link\",\"auth_params\":{\"token\":\"xm-demo-token\",\"key\":\"xm-demo-key\"}}";

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private boolean servicesAre(int n) throws Exception {
        // The count is polled on the selected device because the change only reaches the app after
        // the speaker reports it.
        return host.waitFor(5000, () -> DeviceManager.getSelectedDevice().getServices().size() == n);
    }

    /**
     * Only the text is set, with no key press, so these tests rely on the text change alone to
     * start a search.
     */
    private static void type(FragmentChangeActivity main, String term) {
        ((EditText) main.findViewById(R.id.search_edit)).setText(term);
    }

    /** The result list of the search tab at pos (0 tracks, 1 artists, 2 radio). */
    private static ListView tab(FragmentChangeActivity main, int pos) {
        Fragment search = main.getSupportFragmentManager().findFragmentByTag("searchFragment");
        // The pager gives each page the tag "android:switcher:" plus the pager id and the
        // position; for pos 1 that is the artists page.
        Fragment page = search.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
        return (ListView) page.getView().findViewById(R.id.tableView_search_result);
    }

    private boolean shows(FragmentChangeActivity main, int pos, String text) throws Exception {
        // When the wait runs out, Screens.failWith is handed all the texts on screen.
        return host.waitFor(8000, () -> Screens.withText(tab(main, pos), text) != null)
                || Screens.failWith(Screens.texts(main));
    }

    @Test
    public void aKnownTermShowsHitsOfEachServiceOnTheTabsAndATappedTrackPlays() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Top Hits");
            SpeakerStandIn.command("127.0.0.1", "/control/service", "ADD_SERVICE", XIAMI);
            assertTrue(servicesAre(4)); // scene radio, Qingting FM, Douban FM, Xiami Music
            main.findViewById(R.id.iv_search).performClick();
            host.idle(300);
            type(main, "June");
            assertTrue(shows(main, 0, "Quiet Streets"));
            // Tapping a tab label switches the pager; results are then read from that tab's own
            // list, here position 1.
            Screens.tapText(Screens.root(main), "Artist");
            assertTrue(shows(main, 1, "June Park"));
            Screens.tapText(Screens.root(main), "Radio");
            // A new term is typed for the radio tab. Both the channel and its service name must
            // appear there.
            type(main, "Channel");
            assertTrue(shows(main, 2, "Chill Channel") && shows(main, 2, "Douban FM"));
            Screens.tapText(Screens.root(main), "Music");
            type(main, "Harbour");
            // On the music tab, the Harbour term must show both the service name and the track.
            assertTrue(shows(main, 0, "Qingting FM") && shows(main, 0, "Harbour Lights"));
            // The tap is made inside tab 0's list rather than the whole screen, so the same text
            // shown elsewhere is not hit.
            Screens.tapText(tab(main, 0), "Harbour Lights");
            assertTrue(SpeakerStandIn.plays(host, "title", "PLAYING Harbour Lights"));
            // After playback starts, the top screen must show its stop/begin control.
            assertTrue(host.waitFor(5000, () -> host.top().findViewById(R.id.iv_stop_begin).isShown()));
        }
    }

    @Test
    public void aTermNoServiceKnowsLeavesTheTabWithoutResults() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Top Hits");
            main.findViewById(R.id.iv_search).performClick();
            host.idle(300);
            type(main, "Harbour");
            assertTrue(shows(main, 0, "Harbour Lights"));
            // A term no service matches must empty the list that the previous term filled.
            type(main, "Zzyzx");
            assertTrue(host.waitFor(5000, () -> tab(main, 0).getAdapter().getCount() == 0));
            // The count is checked again after the wait, so late answers must not add rows either.
            host.idle(2000); // every service has answered by now: still no rows
            assertTrue(tab(main, 0).getAdapter().getCount() == 0);
        }
    }

    @Test
    public void withFewerThanTwoServicesTheDialogLeadsToTheServiceList() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            FragmentChangeActivity main = Screens.openMain(host, "Top Hits");
            // Two services are removed by provider, leaving a single one.
            SpeakerStandIn.command("127.0.0.1", "/control/service", "REMOVE_SERVICE", "{\"provider\":\"douban\"}");
            SpeakerStandIn.command("127.0.0.1", "/control/service", "REMOVE_SERVICE", "{\"provider\":\"qingting\"}");
            assertTrue(servicesAre(1)); // only the built-in scene radio is left
            main.findViewById(R.id.iv_search).performClick();
            host.idle(300);
            type(main, "Harbour");
            // With fewer than two services the search offers "Add service", and tapping it must
            // open EditServiceActivity.
            assertTrue(host.waitFor(5000, () -> Screens.withText(Screens.root(main), "Add service") != null));
            Screens.tapText(Screens.root(main), "Add service");
            assertTrue(host.waitFor(5000, () -> host.top() instanceof EditServiceActivity));
        }
    }
}
