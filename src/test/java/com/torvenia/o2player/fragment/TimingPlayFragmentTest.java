/*
 * Sets a sleep timer through MyO2Activity's settings grid at position 1, which opens
 * OtherSettingActivity, by choosing the second option in its list. The speaker's ALARM_TIMING
 * query, read by stopTime, must then hold a stop time about 600 seconds ahead, while the screen
 * header counts down from 9:5x. The timer screen is then opened again from MusicPanelActivity's
 * timing shortcut and must still show the running timer. Cancel must set the speaker's stop time
 * to 0 and bring the header back to no timing.
 */
package com.torvenia.o2player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.activity.MyO2Activity;
import com.torvenia.o2player.activity.OtherSettingActivity;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sleep timer from the My device page and from the now-playing shortcut, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimingPlayFragmentTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static long stopTime() throws Exception {
        // The data is 0 when no timer is set. Otherwise it is the stop time in Unix seconds, as
        // the comparison with the clock below shows.
        return SpeakerStandIn.command("127.0.0.1", "/query/alarm", "ALARM_TIMING", "{}").getLong("data");
    }

    private static String header(Activity a) {
        // The header shows either the no-timing text or the remaining time, for example 9:58.
        return ((TextView) a.findViewById(R.id.tv_headerText)).getText().toString();
    }

    @Test
    public void setsCountsDownShowsTheRunningTimerAgainAndCancels() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectSpeakers(1);
            MyO2Activity page = host.start(MyO2Activity.class, new Intent(host.app(), MyO2Activity.class));
            AdapterView<?> grid = page.findViewById(R.id.gv_all_setting);
            // The view, position and id are given together, as a real tap on the second grid item
            // would pass them.
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            host.idle(500);
            final Activity timer = host.top();
            assertTrue(timer instanceof OtherSettingActivity);
            // No timer is running at the start.
            assertTrue(host.waitFor(3000, () -> header(timer).equals(timer.getString(R.string.noTiming))));

            ListView options = Screens.firstOfType(timer.getWindow().getDecorView(), ListView.class);
            options.performItemClick(options.getChildAt(1), 1, 1); // 10 minutes
            // The time is taken after the tap, and up to 2 seconds of drift are allowed. For
            // example, now=1000 expects 1600 and accepts anything from 1598 to 1602.
            long now = System.currentTimeMillis() / 1000;
            assertTrue(host.waitFor(5000, () -> Math.abs(stopTime() - (now + 600)) <= 2));
            // A header starting with "9:5" covers 9:50 to 9:59, the first ten seconds after the
            // 10:00 start.
            assertTrue(host.waitFor(3000, () -> header(timer).startsWith("9:5")));
            String before = header(timer);
            // A second and a half guarantees at least one whole-second tick, so the text must have
            // changed.
            host.idle(1500);
            assertTrue(!before.equals(header(timer))); // it counts down
            // The timer screen is closed, but the timer must keep running on the speaker.
            timer.finish();
            host.idle(300);

            // the now-playing screen's shortcut opens the same timer, still running
            MusicPanelActivity panel = host.start(MusicPanelActivity.class,
                    new Intent(host.app(), MusicPanelActivity.class));
            panel.findViewById(R.id.iv_timing_stop).performClick();
            host.idle(500);
            final Activity again = host.top();
            assertTrue(again instanceof OtherSettingActivity);
            // Only the "9:" prefix is checked, because more than ten seconds may have passed by
            // now.
            assertTrue(host.waitFor(5000, () -> header(again).startsWith("9:")));

            // The cancel control is found by its text.
            Screens.withText(again.getWindow().getDecorView(), again.getString(R.string.cancel)).performClick();
            assertTrue(host.waitFor(5000, () -> stopTime() == 0));
            assertTrue(host.waitFor(3000, () -> header(again).equals(again.getString(R.string.noTiming))));
            // The speaker's value is checked once more, after the header has settled.
            assertEquals(0, stopTime());
        }
    }
}
