package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speaker rings an alarm: the ringing screen opens, and closes when the alarm is stopped here or elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

    /**
     * A fresh host for each test, created in setUp and shut down in tearDown.
     */
    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Starts the speaker with alarm 1 ringing a few seconds later and waits for the ringing screen. */
    private AlarmRingingActivty ringing() throws Exception {
        host.connectWifi("127.0.0.1");
        // Allows up to 20 seconds for the alarm to fire and the ringing screen to reach the top of
        // the activity stack.
        assertTrue(host.waitFor(20000, () -> host.top() instanceof AlarmRingingActivty));
        AlarmRingingActivty screen = (AlarmRingingActivty) host.top();
        assertEquals("07:00", ((TextView) screen.findViewById(R.id.tv_alarm_time)).getText().toString());
        assertEquals("Wake up", ((TextView) screen.findViewById(R.id.tv_alarm_label)).getText().toString());
        return screen;
    }

    private static boolean allRingingScreensGone(PhoneHost host) {
        // Looks only at the topmost activity; this returns true as soon as that activity is
        // anything other than a ringing screen.
        Activity top = host.top();
        return !(top instanceof AlarmRingingActivty);
    }

    @Test
    public void theRingingScreenStopsTheAlarm() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.startWith("--ring", "spk-living-room:1:10")) {
            AlarmRingingActivty screen = ringing();
            screen.findViewById(R.id.btn_stop_alarm).performClick();
            assertTrue(host.waitFor(5000, () -> allRingingScreensGone(host)));
            // The speaker's status must not hold a saveAlarmState entry once the alarm has been
            // stopped from this phone.
            assertFalse(SpeakerStandIn.status("127.0.0.1").has("saveAlarmState"));
        }
    }

    @Test
    public void theRingingScreenClosesWhenTheSpeakerReportsTheAlarmInvalid() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.startWith("--ring", "spk-living-room:1:10")) {
            ringing();
            // another phone stops the alarm; the speaker tells every phone
            SpeakerStandIn.command("127.0.0.1", "/control/alarm", "ALARM_INVALID", "{\"alarmID\":1}");
            assertTrue(host.waitFor(5000, () -> allRingingScreensGone(host)));
        }
    }
}
