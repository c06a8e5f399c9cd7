/*
 * Robolectric tests of My music against a SpeakerStandIn: the playlist grid, history, favourites
 * and a playlist's tracks, together with the speaker state each edit must leave behind.
 * openMyMusic waits for the speaker's services, opens the main screen and picks My music in its
 * left menu. Small helpers look up views on whatever activity is on top, and collection reads a
 * list straight from the speaker. Tests that send commands to the speaker directly check that the
 * screen follows its pushes, and tearDown clears the LocalBroadcastManager singleton so that
 * receivers do not reach the next test.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My music against the speaker stand-in: playlists, history, favourites, their tracks and the speaker's pushes. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    private PhoneHost host;
    private Activity main;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        // receivers left by an activity of this test (the now-playing screen) must not outlive it
        java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        // Setting the static instance to null makes the next getInstance build a new manager, so
        // the next test starts with no registered receivers.
        f.set(null, null);
    }

    /** Finds the speaker, opens the main screen and picks My music in its left menu. */
    private void openMyMusic() throws Exception {
        host.connectWifi("127.0.0.1");
        assertTrue(host.waitFor(15000, () -> {
            Device d = DeviceManager.getSelectedDevice();
            // My music is built from the device's services, so the test waits until they are known
            // before opening the main screen.
            return d != null && d.versionFetched && !d.getServices().isEmpty();
        }));
        main = host.start(FragmentChangeActivity.class, new Intent(host.app(), FragmentChangeActivity.class));
        host.idle(500);
        main.findViewById(R.id.ib_left).performClick();
        host.idle(300);
        clickText("My music");
        // "Road Trip" is one of the speaker's playlists; seeing it means the grid has loaded.
        assertTrue(host.waitFor(5000, () -> shown("Road Trip")));
    }

    private View root() {
        // Always searches the activity currently on top, so the helpers keep working after a tap
        // opens a new screen.
        return Screens.root(host.top());
    }

    private boolean shown(String text) {
        return Screens.withText(root(), text) != null;
    }

    /** A tap on the shown text: a clickable view clicks, a list row is picked. */
    private void clickText(String text) throws Exception {
        Screens.tapText(root(), text);
        host.idle(300);
    }

    private void click(int id) throws Exception {
        root().findViewById(id).performClick();
        host.idle(300);
    }

    private AbsListView list(int id) {
        return (AbsListView) root().findViewById(id);
    }

    private static List<String> titles(JSONArray tracks) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            out.add(tracks.getJSONObject(i).getString("title"));
        }
        return out;
    }

    private static JSONArray collection(String id) throws Exception {
        // Asks the speaker for up to 100 entries of a list, which is enough for every list these
        // tests read.
        return SpeakerStandIn.command("127.0.0.1", "/query/media_server", "get_metadata",
                "{\"id\":\"" + id + "\",\"index\":0,\"count\":100}").getJSONObject("data")
                .getJSONArray("mediaCollectionOrMediaMetadata");
    }

    @Test
    public void showsThePlaylistsAndOpensTheHistory() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            assertTrue(shown("Long Mix") && shown("Empty List") && shown("My favorites"));
            click(R.id.txtview_play_history);
            assertTrue(host.waitFor(5000, () -> shown("Evening Tide") && shown("Morning Light")));
            // The history list offers no edit button.
            assertEquals(View.GONE, root().findViewById(R.id.tv_edit_fragment_playlist).getVisibility());
        }
    }

    @Test
    public void createsRenamesAndDeletesAPlaylist() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            // Row 0 of the playlist grid opens the create dialog, and confirming adds the named
            // playlist to "id:content:diy".
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 0, R.id.media_thumb);
            host.idle(300);
            ((EditText) root().findViewById(R.id.ed_name)).setText("Party Mix");
            click(R.id.tv_confrim);
            assertTrue(host.waitFor(5000, () -> shown("Party Mix")));
            assertTrue(titles(collection("id:content:diy")).contains("Party Mix"));

            click(R.id.tv_edit);
            clickText("Party Mix");
            Screens.firstOfType(root(), EditText.class).setText("Dance Mix");
            clickText("Confirm");
            assertTrue(host.waitFor(5000, () -> shown("Dance Mix")));
            assertTrue(titles(collection("id:content:diy")).contains("Dance Mix"));

            // The three starting lists sit at rows 1 to 3 after the create tile, so the renamed
            // fourth list is at row 4; deleting it brings "id:content:diy" back to 3 entries.
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 4, R.id.iv_delete);
            host.idle(300);
            clickText("Confirm");
            assertTrue(host.waitFor(5000, () -> !shown("Dance Mix")));
            assertEquals(3, collection("id:content:diy").length());
        }
    }

    @Test
    public void opensAPlaylistPagesMovesRemovesAndPlays() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            // Row 2 is "Long Mix" (pl-long-mix), whose 23 tracks arrive 20 at a time; scrolling to
            // the end loads the last 3.
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 2, R.id.media_thumb);
            assertTrue(host.waitFor(5000, () -> shown("Amber Song")));
            host.scrollToEnd(list(R.id.dslv_playlist));
            assertTrue(host.waitFor(5000, () -> list(R.id.dslv_playlist).getCount() == 23));
            // Scrolled back to the top so that rows 0 to 2 are laid out for the drag and the
            // remove.
            list(R.id.dslv_playlist).setSelection(0);
            host.idle(300);

            click(R.id.tv_edit_fragment_playlist);
            // The order goes from [Amber, Birch, …] to [Birch, …, Amber at 2]; the idle below lets
            // the move settle before the next edit.
            PhoneHost.dragRow(list(R.id.dslv_playlist), 0, 2, R.id.iv_drag_handle_playlist_fragment);
            assertTrue(host.waitFor(5000, () -> titles(collection("pl-long-mix")).indexOf("Amber Song") == 2));
            host.idle(1000);
            // Row 0 is now Birch Song, which the remove deletes, leaving Amber Song at row 1.
            PhoneHost.tapInRow(list(R.id.dslv_playlist), 0, R.id.iv_click_remove_playlist_fragment);
            assertTrue(host.waitFor(5000, () -> !titles(collection("pl-long-mix")).contains("Birch Song")));
            host.idle(300);
            assertTrue(!shown("Birch Song"));
            click(R.id.tv_edit_fragment_playlist);

            AdapterView<?> rows = (AdapterView<?>) list(R.id.dslv_playlist);
            // Tapping row 1 (Amber Song) outside edit mode plays it and opens the now-playing
            // screen.
            rows.performItemClick(rows.getChildAt(1), 1, 1);
            assertTrue(host.waitFor(5000, () -> host.top() instanceof MusicPanelActivity && shown("Amber Song")));
            assertTrue(SpeakerStandIn.plays(host, "title", "PLAYING Amber Song"));
            assertTrue(host.waitFor(5000, () -> host.top().findViewById(R.id.iv_stop_begin).isShown()));
        }
    }

    @Test
    public void aTrackRemovedBeforeTheNextPageLeavesTheRestToLoad() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 2, R.id.media_thumb);
            assertTrue(host.waitFor(5000, () -> shown("Amber Song")));
            // Only the first page of 20 of the 23 tracks is shown at this point.
            assertEquals(20, list(R.id.dslv_playlist).getCount());
            click(R.id.tv_edit_fragment_playlist);
            PhoneHost.tapInRow(list(R.id.dslv_playlist), 0, R.id.iv_click_remove_playlist_fragment);
            // One removal leaves 22 on the speaker and 19 rows shown; the next page must bring the
            // 3 remaining tracks so the count reaches 22 without skipping a track.
            assertTrue(host.waitFor(5000, () -> collection("pl-long-mix").length() == 22));
            host.idle(300);
            click(R.id.tv_edit_fragment_playlist);
            host.scrollToEnd(list(R.id.dslv_playlist));
            assertTrue(host.waitFor(5000, () -> list(R.id.dslv_playlist).getCount() == 22));
        }
    }

    @Test
    public void favouritesFollowAnotherPhoneAndMoveRemoveAndPlay() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            click(R.id.txtview_my_favorites);
            assertTrue(host.waitFor(5000, () -> shown("Evening Tide")));
            // Acts as another phone adding "Northern Road" to favourites; the open list must show
            // it from the speaker's push alone.
            SpeakerStandIn.command("127.0.0.1", "/control/media_server", "add_media_to_playlist",
                    "{\"playlist_id\":\"ref:collection:2\",\"tracks\":[{\"id\":\"track-3\",\"title\":\"Northern Road\"}]}");
            assertTrue(host.waitFor(5000, () -> shown("Northern Road")));

            click(R.id.tv_edit_fragment_playlist);
            // Dragging row 0 (Evening Tide) down one row puts Northern Road first, which the
            // speaker's order must match.
            PhoneHost.dragRow(list(R.id.lv_favorite_list), 0, 1, R.id.iv_drag_handle_playlist_fragment);
            assertTrue(host.waitFor(5000, () -> titles(collection("ref:collection:2")).indexOf("Northern Road") == 0));
            host.idle(1000);
            // Removing row 0 deletes Northern Road and leaves only Evening Tide, which "play
            // album" then plays.
            PhoneHost.tapInRow(list(R.id.lv_favorite_list), 0, R.id.iv_click_remove_playlist_fragment);
            assertTrue(host.waitFor(5000, () -> collection("ref:collection:2").length() == 1 && !shown("Northern Road")));
            click(R.id.tv_edit_fragment_playlist);
            click(R.id.txtview_play_album);
            assertTrue(host.waitFor(5000, () -> host.top() instanceof MusicPanelActivity && shown("Evening Tide")));
            assertTrue(SpeakerStandIn.plays(host, "title", "PLAYING Evening Tide"));
        }
    }

    @Test
    public void anEmptyOrDuplicateNameIsRefused() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 0, R.id.media_thumb);
            host.idle(300);
            // Confirming with an empty name and then with an existing name must each show their
            // own toast and create nothing, so "id:content:diy" keeps 3 entries.
            click(R.id.tv_confrim);
            assertEquals(host.app().getString(R.string.rename_hint_empty1), ShadowToast.getTextOfLatestToast());
            ((EditText) root().findViewById(R.id.ed_name)).setText("Road Trip");
            click(R.id.tv_confrim);
            assertEquals(host.app().getString(R.string.rename_duplicate), ShadowToast.getTextOfLatestToast());
            assertEquals(3, collection("id:content:diy").length());
        }
    }

    @Test
    public void anEmptyPlaylistShowsItsEmptyState() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openMyMusic();
            // Row 3 is "Empty List"; it shows the empty-list text and hides its play-all button.
            PhoneHost.tapInRow(list(R.id.gv_play_lists), 3, R.id.media_thumb);
            assertTrue(host.waitFor(5000, () -> shown(host.app().getString(R.string.list_empty))));
            assertEquals(View.INVISIBLE, root().findViewById(R.id.tv_play_all_item).getVisibility());
        }
    }
}
