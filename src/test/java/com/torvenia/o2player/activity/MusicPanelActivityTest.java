package com.torvenia.o2player.activity;

import static com.torvenia.o2player.host.SpeakerStandIn.playerState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.widget.HdImageButton;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The now-playing screen against the speaker stand-in: transport, seek, volume, play mode, favourite, share. */
@RunWith(RobolectricTestRunner.class)
public class MusicPanelActivityTest {

    /**
     * The app connects to this address, and the tests query the same speaker through it directly.
     */
    private static final String IP = "127.0.0.1";
    private PhoneHost host;
    /**
     * Set by open or by the test that starts the screen itself, and read by every helper that
     * looks up views.
     */
    private MusicPanelActivity panel;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Connects, waits until the speaker's state is known, and opens the now-playing screen. */
    private void open() throws Exception {
        host.connectWifi(IP);
        // Opening the screen before the device's version and current title are known would show an
        // empty panel, so the test waits up to 15 s.
        assertTrue(host.waitFor(15000, () -> {
            Device d = DeviceManager.getSelectedDevice();
            return d != null && d.versionFetched && d.getMedia() != null && d.getMedia().getTitle() != null;
        }));
        panel = host.start(MusicPanelActivity.class, new Intent(host.app(), MusicPanelActivity.class));
        host.idle(300);
    }

    private static int speakerVolume() throws Exception {
        // Reads the first channel of the speaker's volume list as the current volume.
        return playerState(IP).getJSONArray("volume").getJSONObject(0).getInt("val");
    }

    private String title() {
        return ((TextView) panel.findViewById(R.id.tv_music_title)).getText().toString();
    }

    private HdImageButton playButton() {
        return (HdImageButton) panel.findViewById(R.id.iv_stop_begin);
    }

    private void seek(int id, int value) {
        SeekBar bar = (SeekBar) panel.findViewById(id);
        // Calling start and stop tracking around setProgress repeats a user's drag on the bar's
        // own listener, which a bare setProgress would not do.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void playPauseNextAndPrevious() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // The same button both plays and pauses; this first click is expected to start
            // playback from the paused state.
            panel.findViewById(R.id.iv_stop_begin).performClick();
            assertTrue(host.waitFor(5000, () -> "PLAYING".equals(playerState(IP).getString("transportState"))));
            assertTrue(host.waitFor(3000, () -> playButton().getStatus() == Device.PlayerStatus.Playing));

            panel.findViewById(R.id.iv_down_music).performClick();
            // Next moves the speaker to track index 1, and the title then follows; previous brings
            // it back to index 0, "Morning Light".
            assertTrue(host.waitFor(5000, () -> playerState(IP).getInt("currentTrack") == 1));
            assertTrue(host.waitFor(5000, () -> "Evening Tide".equals(title())));
            panel.findViewById(R.id.iv_up_music).performClick();
            assertTrue(host.waitFor(5000, () -> "Morning Light".equals(title())));
            assertEquals(0, playerState(IP).getInt("currentTrack"));

            panel.findViewById(R.id.iv_stop_begin).performClick();
            assertTrue(host.waitFor(5000, () -> "PAUSED_PLAYBACK".equals(playerState(IP).getString("transportState"))));
            assertTrue(host.waitFor(3000, () -> playButton().getStatus() == Device.PlayerStatus.Pause));
        }
    }

    @Test
    public void seekVolumeMuteAndVolumeKeys() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // The track is 3:35, that is 215 s, and 50 % of that is 107.5 s, which the speaker
            // reports whole as 00:01:47.
            seek(R.id.sb_time, 50); // half of 3:35
            assertTrue(host.waitFor(5000, () -> "00:01:47".equals(playerState(IP).getString("relTime"))));

            seek(R.id.sb_voice, 60);
            assertTrue(host.waitFor(5000, () -> speakerVolume() == 60));
            // Muting sets the speaker to 0 and selects the mute icon; the second click restores
            // the 60 set just before.
            panel.findViewById(R.id.iv_voice).performClick();
            assertTrue(host.waitFor(5000, () -> speakerVolume() == 0));
            assertTrue(panel.findViewById(R.id.iv_voice).isSelected());
            panel.findViewById(R.id.iv_voice).performClick();
            assertTrue(host.waitFor(5000, () -> speakerVolume() == 60));

            // Not asserted: this lets the device's cached Master volume catch up to 60 before the
            // keys are pressed, since the key handling starts from that cached value.
            host.waitFor(2000, () -> DeviceManager.getSelectedDevice().findVolume("Master") == 60);
            PhoneHost.pressVolumeKey(host.app(), true);
            host.idle(200);
            PhoneHost.pressVolumeKey(host.app(), true);
            // Two presses of the volume-up key are expected to take the speaker from 60 to 66.
            assertTrue(host.waitFor(5000, () -> speakerVolume() == 66));
        }
    }

    @Test
    public void cyclesThePlayMode() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // Each tap moves to the next play mode, LOOP_SINGLE, then SHUFFLE, then LOOP_LIST, so
            // three taps go round the whole cycle; the idles let the panel show each mode before
            // the next tap.
            panel.findViewById(R.id.iv_play_mode).performClick();
            assertTrue(host.waitFor(5000, () -> "LOOP_SINGLE".equals(playerState(IP).getString("currentPlayMode"))));
            host.idle(300);
            panel.findViewById(R.id.iv_play_mode).performClick();
            assertTrue(host.waitFor(5000, () -> "SHUFFLE".equals(playerState(IP).getString("currentPlayMode"))));
            host.idle(300);
            panel.findViewById(R.id.iv_play_mode).performClick();
            assertTrue(host.waitFor(5000, () -> "LOOP_LIST".equals(playerState(IP).getString("currentPlayMode"))));
        }
    }

    private static boolean favourite(String id) throws Exception {
        // The test reads the collection with id "ref:collection:2" as the favourites list.
        return inList("ref:collection:2", id);
    }

    private static boolean inList(String list, String id) throws Exception {
        // Reads at most the first 100 entries of the list and looks for an exact id match.
        JSONArray items = SpeakerStandIn.command(IP, "/query/media_server", "GET_METADATA",
                "{\"id\":\"" + list + "\",\"index\":0,\"count\":100}").getJSONObject("data")
                .getJSONArray("mediaCollectionOrMediaMetadata");
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.getJSONObject(i).getString("id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouritesTheTrackAndAddsItToAPlaylist() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // The collect button toggles the current track, "track-1", in and out of favourites,
            // and its selected state follows.
            panel.findViewById(R.id.iv_collect).performClick();
            assertTrue(host.waitFor(5000, () -> favourite("track-1")));
            assertTrue(panel.findViewById(R.id.iv_collect).isSelected());
            host.idle(300);
            panel.findViewById(R.id.iv_collect).performClick();
            assertTrue(host.waitFor(5000, () -> !favourite("track-1")));
            assertFalse(panel.findViewById(R.id.iv_collect).isSelected());

            // Sent straight to the speaker, so the panel must follow the pushed change to "Evening
            // Tide" (track-2) before it adds that track to a list.
            SpeakerStandIn.command(IP, "/control/audio", "NEXT", "{}");
            assertTrue(host.waitFor(5000, () -> "Evening Tide".equals(title())));
            panel.findViewById(R.id.iv_addaddtolist).performClick();
            assertTrue(host.waitFor(5000, () -> ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            ListView lists = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_play_lists);
            // The row is built from the dialog's adapter and passed to performItemClick; picking
            // "Road Trip" must add track-2 to the speaker's "pl-road-trip".
            View row = lists.getAdapter().getView(0, null, lists);
            assertEquals("Road Trip", ((TextView) row.findViewById(R.id.media_title)).getText().toString());
            lists.performItemClick(row, 0, 0);
            assertTrue(host.waitFor(5000, () -> inList("pl-road-trip", "track-2")));
        }
    }

    @Test
    public void sleepTimerShortcutAndShare() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            panel.findViewById(R.id.iv_timing_stop).performClick();
            host.idle(300);
            // The sleep-timer shortcut opens OtherSettingActivity; finishing it returns to the
            // panel for the share check.
            assertTrue(host.top() instanceof OtherSettingActivity);
            host.top().finish();
            host.idle(300);

            // Cleared first so that the "OnekeyShare" logs checked below come only from this share
            // tap.
            ShadowLog.clear();
            panel.findViewById(R.id.iv_share).performClick();
            host.idle(300);
            String shared = ShadowLog.getLogsForTag("OnekeyShare").toString();
            assertTrue(shared, shared.contains("Morning Light"));
            assertTrue(shared, shared.contains("/art/coastline.png"));
        }
    }

    @Test
    public void showsStatePushedByTheSpeaker() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // Every change here comes from the speaker side; the panel must reflect each one,
            // volume 12, playing, the next title and paused, without any tap.
            SpeakerStandIn.command(IP, "/control/render", "SET_VOLUME",
                    "{\"volume\":[{\"channel\":\"Master\",\"val\":12}],\"instanceID\":0}");
            assertTrue(host.waitFor(5000, () -> ((SeekBar) panel.findViewById(R.id.sb_voice)).getProgress() == 12));
            SpeakerStandIn.command(IP, "/control/audio", "PLAY", "{}");
            assertTrue(host.waitFor(5000, () -> playButton().getStatus() == Device.PlayerStatus.Playing));
            SpeakerStandIn.command(IP, "/control/audio", "NEXT", "{}");
            assertTrue(host.waitFor(5000, () -> "Evening Tide".equals(title())));
            SpeakerStandIn.command(IP, "/control/audio", "PAUSE", "{}");
            assertTrue(host.waitFor(5000, () -> playButton().getStatus() == Device.PlayerStatus.Pause));
        }
    }

    @Test
    public void aRefusedCommandShowsTheFailureToast() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            // another phone empties the queue: the speaker has nothing to play and refuses PLAY
            SpeakerStandIn.command(IP, "/control/media_server", "REMOVE_MEDIA_FROM_PLAYLIST",
                    "{\"playlist_id\":\"id:playlist:cache\",\"media_ids\":[{\"media_global_id\":\"track-1\"},"
                            + "{\"media_global_id\":\"track-2\"},{\"media_global_id\":\"track-3\"}]}");
            panel.findViewById(R.id.iv_stop_begin).performClick();
            assertTrue(host.waitFor(5000, () -> panel.getString(R.string.request_failed)
                    .equals(ShadowToast.getTextOfLatestToast())));
            // After the refusal the button must stay on Pause and the speaker must stay paused, so
            // the screen does not show playback that never started.
            assertEquals(Device.PlayerStatus.Pause, playButton().getStatus());
            assertEquals("PAUSED_PLAYBACK", playerState(IP).getString("transportState"));
        }
    }

    @Test
    public void volumeKeysSendNothingPastTheLimit() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            SpeakerStandIn.command(IP, "/control/render", "SET_VOLUME",
                    "{\"volume\":[{\"channel\":\"Master\",\"val\":100}],\"instanceID\":0}");
            // The app's cached volume must read 100 before the key press, since the key handling
            // works from that cached value.
            assertTrue(host.waitFor(5000, () -> DeviceManager.getSelectedDevice().findVolume("Master") == 100));
            PhoneHost.pressVolumeKey(host.app(), true);
            host.idle(200);
            // Counted after one press at the limit; the second press must add no SET_VOLUME line
            // within 1.5 s, and the speaker stays at 100.
            long before = volumeCommands();
            PhoneHost.pressVolumeKey(host.app(), true);
            host.idle(1500);
            assertEquals(before, volumeCommands());
            assertEquals(100, speakerVolume());
        }
    }

    @Test
    public void aVolumeKeyWithThePhoneAtItsLowestStillTurnsTheSpeakerDown() throws Exception {
        try (SpeakerStandIn s = SpeakerStandIn.start()) {
            open();
            SpeakerStandIn.command(IP, "/control/render", "SET_VOLUME",
                    "{\"volume\":[{\"channel\":\"Master\",\"val\":60}],\"instanceID\":0}");
            assertTrue(host.waitFor(5000, () -> DeviceManager.getSelectedDevice().findVolume("Master") == 60));
            ((AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            PhoneHost.pressVolumeKey(host.app(), false);
            host.idle(1500);
            int before = speakerVolume();
            PhoneHost.pressVolumeKey(host.app(), false);
            // Even with the phone's own volume at its lowest, the second down press must still
            // lower the speaker below the level read before it.
            assertTrue(host.waitFor(5000, () -> speakerVolume() < before));
        }
    }

    @Test
    public void aTrackHandedInWithNoSpeakerClosesTheScreen() {
        MediaMetadata track = new MediaMetadata();
        track.setMeidaId("track-1");
        // No speaker is connected in this test, so the screen finishes itself as soon as it is
        // handed the track.
        panel = host.start(MusicPanelActivity.class,
                new Intent(host.app(), MusicPanelActivity.class).putExtra("MEDIA_METADATA", track));
        assertTrue(panel.isFinishing());
    }

    /** How many SET_VOLUME commands the stand-in has logged. */
    private static long volumeCommands() throws Exception {
        // Counts every log line that mentions SET_VOLUME, so the count only goes up as the test
        // runs; the test compares two readings.
        return Files.readAllLines(Paths.get("target/speaker.log")).stream().filter(l -> l.contains("SET_VOLUME")).count();
    }
}
