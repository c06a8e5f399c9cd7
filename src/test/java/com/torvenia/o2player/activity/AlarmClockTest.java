/*
 * Robolectric tests that drive the alarm screens the way a user would. They go from the My device
 * page through the alarm list, the editor and its ring, duration and repeat pickers. Results are
 * checked both on screen and in the alarm data the SpeakerStandIn returns from its command
 * endpoint. Each test starts its own speaker server, and tearDown shuts down the per-test
 * PhoneHost. The speaker starts with alarm 1, labelled Wake up, at 07:00 on weekdays, ringing
 * track-1.
 */
package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The alarm list, adding, editing and deleting alarms, from the My device page, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        // Each test gets its own PhoneHost, and tearDown shuts it down even when the test fails.
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Connects, waits for the speaker's version, and taps the alarm cell of the My device page. */
    private Activity openAlarmCell() throws Exception {
        // Returns whatever activity is on top after the tap. For a new enough speaker that is the
        // alarm list; otherwise it is the page itself, which the last test relies on.
        host.connectSpeakers(1);
        MyO2Activity page = host.start(MyO2Activity.class, new Intent(host.app(), MyO2Activity.class));
        AdapterView<?> grid = page.findViewById(R.id.gv_all_setting);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.idle(300);
        return host.top();
    }

    private SetAlarmClockActivity openList() throws Exception {
        final SetAlarmClockActivity list = (SetAlarmClockActivity) openAlarmCell();
        // The list fills only after the speaker answers, so a first row shows that the query has
        // finished.
        assertTrue(host.waitFor(5000, () -> rows(list) > 0));
        return list;
    }

    private static int rows(Activity list) {
        return ((ListView) list.findViewById(R.id.lv_all_alarm_clock)).getCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONArray alarms() throws Exception {
        // Reads the alarms straight from the speaker's command endpoint rather than from the app,
        // so assertions see what was actually saved.
        return SpeakerStandIn.command("127.0.0.1", "/query/alarm", "LIST_ALARM", "{}").getJSONArray("data");
    }

    private static JSONObject alarm(int id) throws Exception {
        // Linear search by alarmID; returns null when no alarm has that id.
        JSONArray all = alarms();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("alarmID") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** A finger drags the picker up by one entry. */
    private void dragUpOneEntry(View picker) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Drag distance taken from the picker's height: a height of 400 gives 400/8*2.8*0.6 = 84
        // pixels, so the finger moves from y=200 to y=116.
        float step = picker.getHeight() / 8f * 2.8f * 0.6f;
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200 - step, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200 - step, 0));
        // Idles 600 ms after the gesture so that later steps see the picker's final state.
        host.idle(600);
    }

    @Test
    public void listShowsTheSpeakersAlarmsAndSwitchesOneOff() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            SetAlarmClockActivity list = openList();
            View first = Screens.row(list.findViewById(R.id.lv_all_alarm_clock), 0);
            assertEquals("07:00", text(first, R.id.tv_clock_name));
            // Each repeat day is followed by a space, so the description ends in a trailing space.
            assertEquals("Wake up, Monday Tuesday Wednesday Thursday Friday ", text(first, R.id.tv_clock_des));
            assertEquals("ON", text(first, R.id.tb_clock_status));

            first.findViewById(R.id.tb_clock_status).performClick();
            // The toggle has to reach the speaker: the check polls the speaker's own data until
            // alarm 1 reports isActive 0.
            assertTrue(host.waitFor(5000, () -> alarm(1).getInt("isActive") == 0));
        }
    }

    @Test
    public void addsAnAlarmWithRingDurationRepeatAndLabel() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            SetAlarmClockActivity list = openList();
            list.findViewById(R.id.rl_add_alarm_set_activity).performClick();
            host.idle(300);
            final AddAlarmClockActivity add = (AddAlarmClockActivity) host.top();
            assertEquals("Add alarm", text(add.getWindow().getDecorView(), R.id.title_text));

            dragUpOneEntry(add.findViewById(R.id.hour_pv));
            SeekBar volume = add.findViewById(R.id.sb_regulate_volume);
            volume.setProgress(55);
            // Setting the progress updates the percentage label at once, with no idle needed.
            assertEquals("55%", text(add.getWindow().getDecorView(), R.id.tv_volume_value));

            // the label keeps at most 8 characters
            add.findViewById(R.id.lv_Ac_lable).performClick();
            // Types 11 characters; only the first 8 survive, "Weekday " with its trailing space.
            Screens.firstOfType(Screens.alertDialog().getWindow().getDecorView(), EditText.class).setText("Weekday run");
            Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Weekday ", text(add.getWindow().getDecorView(), R.id.tv_Ac_lable_des));

            // ring: one of the speaker's playlists, under My musics
            add.findViewById(R.id.lv_Ac_ring).performClick();
            host.idle(300);
            Activity ring = host.top();
            Screens.tapText(ring.findViewById(R.id.lv_all_service), "My music");
            // The ring list fills after the speaker answers; at least two rows have to be there
            // before Road Trip can be tapped.
            assertTrue(host.waitFor(5000, () -> ring.findViewById(R.id.lv_ring_detail) != null
                    && ((ListView) ring.findViewById(R.id.lv_ring_detail)).getCount() >= 2));
            Screens.tapText(ring.findViewById(R.id.lv_ring_detail), "Road Trip");
            assertTrue(host.waitFor(5000, () -> Screens.alertDialog() != null));
            Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each picker hands its choice back through an activity result, so the test waits
            // until the editor is on top again and then idles before reading the label.
            assertTrue(host.waitFor(3000, () -> host.top() == add));
            host.idle(300); // the result reaches the editor
            assertEquals("Road Trip", text(add.getWindow().getDecorView(), R.id.tv_Ac_ring_des));

            add.findViewById(R.id.lv_Ac_duration).performClick();
            host.idle(300);
            Activity duration = host.top();
            Screens.tapText(duration.findViewById(R.id.lv_repeat), "10 Minute");
            duration.findViewById(R.id.right_button).performClick();
            assertTrue(host.waitFor(3000, () -> host.top() == add));
            host.idle(300); // the result reaches the editor
            assertEquals("10 Minute", text(add.getWindow().getDecorView(), R.id.tv_Ac_duration_des));

            add.findViewById(R.id.lv_Ac_repeat).performClick();
            host.idle(300);
            Activity repeat = host.top();
            // Row 1 of the repeat list is Monday, which the saved repeat array [0,1,0,0,0,0,0]
            // later shows at index 1.
            Screens.row(repeat.findViewById(R.id.lv_repeat), 1).findViewById(R.id.cb_item_checked).performClick();
            // Leaving through return_view, with no confirm button, still delivers the chosen days
            // to the editor.
            repeat.findViewById(R.id.return_view).performClick();
            assertTrue(host.waitFor(3000, () -> host.top() == add));
            host.idle(300); // the result reaches the editor
            assertEquals("Monday ", text(add.getWindow().getDecorView(), R.id.tv_Ac_repeat_des));

            add.findViewById(R.id.right_button_1).performClick();
            // The new alarm is appended after alarm 1, so it is read back at index 1.
            assertTrue(host.waitFor(5000, () -> alarms().length() == 2));
            JSONObject saved = alarms().getJSONObject(1);
            assertEquals("Weekday ", saved.getString("label"));
            assertEquals(55, saved.getInt("volume"));
            assertEquals(10, saved.getInt("duration"));
            assertEquals("[0,1,0,0,0,0,0]", saved.getJSONArray("repeat").toString());
            // pl-road-trip is the item id the speaker holds for the Road Trip playlist picked
            // above.
            assertEquals("pl-road-trip", saved.getJSONObject("sound").getString("itemId"));
            // After the save the editor closes and the list reloads to show both alarms.
            assertTrue(host.waitFor(3000, () -> host.top() == list && rows(list) == 2));
        }
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            SetAlarmClockActivity list = openList();
            list.findViewById(R.id.rl_add_alarm_set_activity).performClick();
            host.idle(300);
            AddAlarmClockActivity add = (AddAlarmClockActivity) host.top();
            // Moving the minute picker counts as an unsaved change, which is what makes return ask
            // before leaving.
            dragUpOneEntry(add.findViewById(R.id.min_pv));

            add.findViewById(R.id.return_view).performClick();
            assertFalse(add.isFinishing());
            assertEquals(add.getString(R.string.save_alarm_cofrim),
                    ((TextView) Screens.alertDialog().findViewById(android.R.id.message)).getText().toString());
            // The dialog keeps the editor open; its negative button leaves without saving, so the
            // speaker still has its single alarm.
            Screens.alertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.idle(300);
            assertTrue(add.isFinishing());
            assertEquals(1, alarms().length());
        }
    }

    @Test
    public void editsAnAlarmByTapAndDeletesOneByLongPress() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            final SetAlarmClockActivity list = openList();
            Screens.tapRow(list.findViewById(R.id.lv_all_alarm_clock), 0);
            host.idle(300);
            AddAlarmClockActivity edit = (AddAlarmClockActivity) host.top();
            assertEquals("Edit alarm", text(edit.getWindow().getDecorView(), R.id.title_text));
            // The editor opens with alarm 1's existing values, seen here through its label.
            assertEquals("Wake up", text(edit.getWindow().getDecorView(), R.id.tv_Ac_lable_des));
            ((SeekBar) edit.findViewById(R.id.sb_regulate_volume)).setProgress(70);
            edit.findViewById(R.id.right_button_1).performClick();
            assertTrue(host.waitFor(5000, () -> alarm(1).getInt("volume") == 70));
            assertEquals("track-1", alarm(1).getJSONObject("sound").getString("itemId")); // the ring is kept
            assertTrue(host.waitFor(3000, () -> host.top() == list));
            assertEquals(1, alarms().length());

            ListView rows = list.findViewById(R.id.lv_all_alarm_clock);
            // Calls the list's long-press listener directly for row 0; confirming the dialog
            // deletes the speaker's only alarm and empties the list.
            rows.getOnItemLongClickListener().onItemLongClick(rows, Screens.row(rows, 0), 0, 0);
            assertNotNull(Screens.alertDialog());
            Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.waitFor(5000, () -> alarms().length() == 0));
            assertEquals(0, rows(list));
        }
    }

    @Test
    public void aFailedSaveKeepsTheEditorOpenWithTheFailureMessage() throws Exception {
        // Not try-with-resources, because the server is closed partway through; the finally block
        // closes it whether or not that earlier close ran.
        SpeakerStandIn speaker = SpeakerStandIn.start();
        try {
            SetAlarmClockActivity list = openList();
            list.findViewById(R.id.rl_add_alarm_set_activity).performClick();
            host.idle(300);
            AddAlarmClockActivity add = (AddAlarmClockActivity) host.top();
            speaker.close(); // the speaker goes away before the save
            add.findViewById(R.id.right_button_1).performClick();
            // The save has to fail against the missing speaker first, so this wait is longer than
            // the others; afterwards the editor must still be on top.
            assertTrue(host.waitFor(15000, () -> add.getString(R.string.alarm_save_failed)
                    .equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(add.isFinishing());
            assertEquals(add, host.top());
        } finally {
            speaker.close();
        }
    }

    @Test
    public void aSpeakerBelowProtocol45GetsTheMessageInsteadOfTheList() throws Exception {
        // The speaker starts from a protocol 4.0 data file; tapping the alarm cell then keeps the
        // My device page and shows the version hint toast instead of opening the list.
        try (SpeakerStandIn speaker = SpeakerStandIn.startWith("--data", "src/test/resources/speaker-protocol-4.0.json")) {
            Activity shown = openAlarmCell();
            assertTrue(shown instanceof MyO2Activity);
            assertEquals(shown.getString(R.string.verison_hint), ShadowToast.getTextOfLatestToast());
        }
    }
}
