package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.OtherSettingActivity;
import com.torvenia.o2player.adapter.MultiroomAdapter;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.model.gson.MultiRoomItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The multiroom screen (my device, multiroom) with the speaker stand-in's two speakers. */
@RunWith(RobolectricTestRunner.class)
public class MultiroomFragmentTest {

    private static final String HALL = "Hall,MP01,127.0.0.1,spk-hall";
    private static final String KITCHEN = "Kitchen,MP02,127.0.0.2,spk-kitchen";

    private PhoneHost host;
    private Activity screen;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Connects to the speakers and opens the multiroom screen as the my device grid does. */
    private void open(int speakers) throws Exception {
        // The count must match the number of speakers started, or open waits for devices that
        // never appear.
        host.connectSpeakers(speakers);
        screen = host.start(OtherSettingActivity.class, new Intent(host.app(), OtherSettingActivity.class)
                .putExtra("FragmentType", 4));
        // The idle lets the screen's first device and group data arrive before any row is looked
        // up.
        host.idle(1000);
    }

    private Button control() {
        return (Button) screen.findViewById(R.id.btn_control_multi);
    }

    /** The list row of a speaker, laid out as on the screen. */
    private View row(String deviceId) {
        ListView list = (ListView) screen.findViewById(R.id.lv_multiroom_item);
        // In a test the ListView creates no children until it is measured and laid out. Without
        // this, getChildCount would be 0 and every lookup would end in the AssertionError below.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 600);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position getFirstVisiblePosition()+i. For example, if position
            // 3 were the first one visible, child 0 would hold item 3.
            MultiRoomItem item = (MultiRoomItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (deviceId.equals(item.getDevice_id())) {
                return list.getChildAt(i);
            }
        }
        // Throwing here makes a missing speaker fail at the lookup, instead of as a null view
        // later.
        throw new AssertionError("no row for " + deviceId);
    }

    private static JSONArray members() throws Exception {
        return SpeakerStandIn.command("127.0.0.1", "/query/group", "get_all", "{}").getJSONObject("data")
                .getJSONArray("slave_states");
    }

    private static JSONObject member(String deviceId) throws Exception {
        JSONArray all = members();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("device_id").equals(deviceId)) {
                return all.getJSONObject(i);
            }
        }
        // Null means the device is not in the group; the tests wait on this after a speaker
        // leaves.
        return null;
    }

    private static String transport(String ip) throws Exception {
        // Only the first instance's transportState is read.
        return SpeakerStandIn.status(ip).getJSONArray("instances").getJSONObject(0).getString("transportState");
    }

    /**
     * Opens the kitchen row's channel picker, taps the given button in the dialog it shows, and
     * allows half a second for the command to reach the speaker before the caller reads the track.
     */
    private void channel(int button) throws Exception {
        row("spk-kitchen").findViewById(R.id.tv_lr_multi).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.idle(500);
    }

    @Test
    public void groupsTheTwoSpeakersAndControlsTheGroup() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open(2);
            // Checking the kitchen row and then pressing the control button is what creates the
            // group.
            row("spk-kitchen").findViewById(R.id.tb_select_multi).performClick();
            control().performClick();
            assertTrue(host.waitFor(5000, () -> member("spk-kitchen") != null));
            assertEquals(screen.getString(R.string.destroy_multi_room), control().getText().toString());
            // Every adapter item, the hall row included, must be marked as in the room.
            assertTrue(host.waitFor(5000, () -> MultiroomAdapter.getItems().stream().allMatch(MultiRoomItem::isInRoom)));

            // Right, then left, then stereo: each step changes the value, so each read-back proves
            // a new command arrived.
            channel(R.id.right_track);
            assertEquals("right", member("spk-kitchen").getString("track"));
            channel(R.id.left_track);
            assertEquals("left", member("spk-kitchen").getString("track"));
            channel(R.id.stereo_track);
            assertEquals("stereo", member("spk-kitchen").getString("track"));

            SeekBar volume = (SeekBar) row("spk-kitchen").findViewById(R.id.sb_volume_multi);
            // setProgress alone sends nothing here. The listener's onStopTrackingTouch is called
            // by hand, as at the end of a real drag.
            volume.setProgress(64);
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            assertTrue(host.waitFor(5000, () -> member("spk-kitchen").getInt("volume") == 64));

            // The play tap is on the hall row, yet both speakers must report PLAYING, which shows
            // the group plays as one.
            row("spk-hall").findViewById(R.id.iv_play_pause_multi).performClick();
            assertTrue(host.waitFor(5000, () -> "PLAYING".equals(transport("127.0.0.1"))
                    && "PLAYING".equals(transport("127.0.0.2"))));
            // The pause lets the screen take in the playing state, so the next tap on the same
            // button must pause both speakers.
            host.idle(500);
            row("spk-hall").findViewById(R.id.iv_play_pause_multi).performClick();
            assertTrue(host.waitFor(5000, () -> "PAUSED_PLAYBACK".equals(transport("127.0.0.1"))
                    && "PAUSED_PLAYBACK".equals(transport("127.0.0.2"))));

            // Unchecking the kitchen row removes only that member. The group itself stays until
            // the control button ends it below.
            row("spk-kitchen").findViewById(R.id.tb_select_multi).performClick();
            assertTrue(host.waitFor(5000, () -> member("spk-kitchen") == null));

            control().performClick();
            // An empty slave list on the speaker confirms the group was ended, and the button
            // label must return to create.
            assertTrue(host.waitFor(5000, () -> members().length() == 0));
            assertEquals(screen.getString(R.string.create_multi_room), control().getText().toString());
        }
    }

    @Test
    public void groupPushesFromTheSpeakerUpdateTheScreen() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open(2);
            // Before any push arrives, the button offers to create a group.
            assertEquals(screen.getString(R.string.create_multi_room), control().getText().toString());
            // another phone makes the group, then ends it
            SpeakerStandIn.command("127.0.0.1", "/control/group", "create",
                    "{\"device_id\":\"spk-hall\",\"slaves\":[{\"device_id\":\"spk-hall\"},{\"device_id\":\"spk-kitchen\"}]}");
            // The app sent nothing itself, so only the speaker's push can turn the label to
            // destroy and check the kitchen row.
            assertTrue(host.waitFor(5000, () -> screen.getString(R.string.destroy_multi_room)
                    .equals(control().getText().toString())));
            assertTrue(((android.widget.ToggleButton) row("spk-kitchen").findViewById(R.id.tb_select_multi)).isChecked());
            SpeakerStandIn.command("127.0.0.1", "/control/group", "destroy", "{\"device_id\":\"spk-hall\"}");
            assertTrue(host.waitFor(5000, () -> screen.getString(R.string.create_multi_room)
                    .equals(control().getText().toString())));
        }
    }

    @Test
    public void aSingleSpeakerCannotMakeAGroup() throws Exception {
        // The no-argument start serves one speaker, matching open(1); with nothing selectable, the
        // control button must refuse.
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            open(1);
            control().performClick();
            host.idle(300);
            // The refusal shows as a toast, and the speaker's group stays empty.
            assertEquals(screen.getString(R.string.no_item_selected_multi), ShadowToast.getTextOfLatestToast());
            assertEquals(0, members().length());
        }
    }
}
