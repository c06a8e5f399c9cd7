/*
 * Uses the row menus of a catalogue list, the favourites list and a playlist to add, favourite and
 * delete items. Each outcome is checked in the speaker's stored playlists, read back through held.
 * For deletes, the list on screen is checked as well. openSource fills the main field, which menu
 * and the later checks search, so each case calls it first. held sends get_metadata through
 * SpeakerStandIn.command and collects the title of each item in the reply.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The item menu (MediaPlayFragment) of a catalogue row, a favourite and a playlist track, against the speaker. */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {

    /**
     * The one menu entry that toggles, so tapping it twice adds an item to the favourites and then
     * removes it.
     */
    private static final String FAVOURITE = "Favourite / Unfavourite";
    private PhoneHost host;
    /**
     * Set by openSource; menu and the cases look for views and texts from this screen.
     */
    private FragmentChangeActivity main;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The titles the speaker holds in a playlist ("ref:collection:2": the favourites). */
    private static List<String> held(String id) throws Exception {
        // Asks for at most 100 items from index 0, so held returns no more than a playlist's first
        // 100 titles.
        JSONArray items = SpeakerStandIn.command("127.0.0.1", "/query/media_server", "get_metadata",
                "{\"id\":\"" + id + "\",\"index\":0,\"count\":100}").getJSONObject("data")
                .getJSONArray("mediaCollectionOrMediaMetadata");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // getString throws if an item has no title, which fails the wait's condition.
            out.add(items.getJSONObject(i).getString("title"));
        }
        return out;
    }

    private void openSource(String source) throws Exception {
        main = Screens.openMain(host, "Talk Radio");
        main.findViewById(R.id.ib_left).performClick();
        Screens.tapText(Screens.root(main), source);
        // No text is awaited here; each case waits for the list it needs.
        host.idle(300);
    }

    /** Taps a row's menu button, then the menu's entry. */
    private void menu(AbsListView list, int pos, int buttonId, String entry) throws Exception {
        PhoneHost.tapInRow(list, pos, buttonId);
        // The menu's entries are not inside the list, so they are looked for from the window root.
        assertTrue(host.waitFor(3000, () -> Screens.withText(Screens.root(main), entry) != null));
        Screens.tapText(Screens.root(main), entry);
        host.idle(300);
    }

    @Test
    public void aCatalogueRowGoesToAPlaylistAndIsFavouritedThenUnfavourited() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openSource("Qingting FM");
            assertTrue(host.waitFor(8000, () -> main.findViewById(R.id.listview_media) != null
                    && Screens.withText(main.findViewById(R.id.listview_media), "Top Hits") != null));
            PullToRefreshListView media = (PullToRefreshListView) main.findViewById(R.id.listview_media);
            Screens.tapText(media, "Top Hits");
            assertTrue(host.waitFor(8000, () -> Screens.withText(media, "Evening Tide") != null));
            AbsListView rows = media.getRefreshableView(); // row 0 is the pull header: tracks start at 1

            // Row 2 is the second track, Evening Tide; its menu adds it to Road Trip, which the
            // speaker holds as pl-road-trip.
            menu(rows, 2, R.id.iv_down_music, "Add to a playlist");
            assertTrue(host.waitFor(5000, () -> Screens.withText(Screens.root(main), "Road Trip") != null));
            Screens.tapText(Screens.root(main), "Road Trip");
            assertTrue(host.waitFor(5000, () -> held("pl-road-trip").contains("Evening Tide")));

            // Row 1, Morning Light, is favourited and then unfavourited with the same entry, and
            // each wait reads the favourites back from the speaker.
            menu(rows, 1, R.id.iv_down_music, FAVOURITE);
            assertTrue(host.waitFor(5000, () -> held("ref:collection:2").contains("Morning Light")));
            menu(rows, 1, R.id.iv_down_music, FAVOURITE);
            assertTrue(host.waitFor(5000, () -> !held("ref:collection:2").contains("Morning Light")));
        }
    }

    @Test
    public void aFavouriteIsDeletedFromItsMenu() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openSource("My music");
            assertTrue(host.waitFor(5000, () -> main.findViewById(R.id.txtview_my_favorites) != null));
            main.findViewById(R.id.txtview_my_favorites).performClick();
            assertTrue(host.waitFor(5000, () -> main.findViewById(R.id.lv_favorite_list) != null
                    && Screens.withText(main.findViewById(R.id.lv_favorite_list), "Evening Tide") != null));
            AbsListView rows = (AbsListView) main.findViewById(R.id.lv_favorite_list);
            // This list has no pull header, so row 0 is its only favourite; deleting it must empty
            // the speaker's favourites and remove the row from the screen.
            menu(rows, 0, R.id.iv_menu, "Delete");
            assertTrue(host.waitFor(5000, () -> held("ref:collection:2").isEmpty()));
            assertTrue(host.waitFor(5000, () -> Screens.withText(rows, "Evening Tide") == null));
        }
    }

    @Test
    public void aPlaylistTrackIsDeletedFromItsMenu() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start(); SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openSource("My music");
            assertTrue(host.waitFor(5000, () -> main.findViewById(R.id.gv_play_lists) != null
                    && Screens.withText(main.findViewById(R.id.gv_play_lists), "Road Trip") != null));
            // Row 1 of the playlist grid is tapped on its thumbnail, which opens the playlist that
            // must list Northern Road.
            PhoneHost.tapInRow((AbsListView) main.findViewById(R.id.gv_play_lists), 1, R.id.media_thumb);
            assertTrue(host.waitFor(5000, () -> main.findViewById(R.id.dslv_playlist) != null
                    && Screens.withText(main.findViewById(R.id.dslv_playlist), "Northern Road") != null));
            AbsListView rows = (AbsListView) main.findViewById(R.id.dslv_playlist);
            menu(rows, 0, R.id.iv_menu, "Delete");
            // The track must leave the speaker's pl-road-trip before the row is expected to leave
            // the screen.
            assertTrue(host.waitFor(5000, () -> !held("pl-road-trip").contains("Northern Road")));
            assertTrue(host.waitFor(5000, () -> Screens.withText(rows, "Northern Road") == null));
        }
    }
}
