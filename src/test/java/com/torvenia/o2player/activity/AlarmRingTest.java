/*
 * Robolectric tests that pick an alarm ring on the add-alarm screen and then read the saved alarm
 * back from SpeakerStandIn. One CloudStandIn serves the whole class, and each test gets a new
 * PhoneHost and its own SpeakerStandIn. openRingScreen walks from the My device page to the ring
 * screen, and addAlarmWithRing taps a path of texts, confirms, saves and returns the "sound"
 * object the speaker stored. The scene test first adds a service to the speaker directly and
 * fetches the SDK token itself before it opens the screen.
 */
package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;

import com.baidu.music.MusicSdk;
import com.baidu.music.auth.OAuthHelper;
import com.torvenia.o2player.R;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.model.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alarm ring picked from a music service's catalogue and from the music SDK's scene grid, on the add-alarm
 * screen, against the speaker and web-service stand-ins: the speaker's new alarm holds the ring.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    private static CloudStandIn cloud;
    /**
     * A fresh host for each test, shut down in tearDown so that no activities or connections carry
     * over into the next test.
     */
    private PhoneHost host;

    /** Started before the app, which asks the music SDK for its token as it starts. */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** From the alarm list of the My device page: add an alarm, open its ring row, tap each text, confirm, save. */
    private JSONObject addAlarmWithRing(String... taps) throws Exception {
        Activity add = openRingScreen();
        Activity ring = host.top();
        for (String text : taps) {
            // Each level of the catalogue loads asynchronously, so the test waits up to 5 s for
            // the text before tapping it, and then idles so the next level can start loading.
            assertTrue(host.waitFor(5000, () -> Screens.texts(ring).contains(text)));
            Screens.tapText(ring.getWindow().getDecorView(), text);
            host.idle(300);
        }
        assertTrue(host.waitFor(5000, () -> Screens.withText(Screens.root(ring), "Confirm") != null));
        Screens.tapText(Screens.root(ring), "Confirm");
        // Confirming closes the ring screen; the editor must be back on top before its shown ring
        // name is checked.
        assertTrue(host.waitFor(3000, () -> host.top() == add));
        host.idle(300); // the result reaches the editor
        // The editor shows the name of the last item tapped as the chosen ring.
        assertTrue(Screens.texts(add).contains(taps[taps.length - 1]));
        // right_button_1 saves the alarm to the speaker. The speaker is expected to hold one alarm
        // beforehand, so the save is complete when the list reaches two entries and the new alarm
        // is the entry at index 1.
        add.findViewById(R.id.right_button_1).performClick();
        assertTrue(host.waitFor(5000, () -> alarms().length() == 2));
        return alarms().getJSONObject(1).getJSONObject("sound");
    }

    /** Opens the ring screen of a new alarm; returns the alarm editor below it. */
    private Activity openRingScreen() throws Exception {
        // One speaker must be connected, or the device page has no alarms to open.
        host.connectSpeakers(1);
        MyO2Activity page = host.start(MyO2Activity.class, new Intent(host.app(), MyO2Activity.class));
        AdapterView<?> grid = page.findViewById(R.id.gv_all_setting);
        // The first cell of the settings grid opens the alarm list; the longer idle gives that
        // list time to load from the speaker.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.idle(1000);
        // This opens a new alarm's editor, and lv_Ac_ring on that editor opens the ring screen,
        // which becomes host.top().
        host.top().findViewById(R.id.rl_add_alarm_set_activity).performClick();
        host.idle(300);
        Activity add = host.top();
        add.findViewById(R.id.lv_Ac_ring).performClick();
        host.idle(300);
        return add;
    }

    private static JSONArray alarms() throws Exception {
        // Asks the speaker directly rather than through the app, so the result shows what was
        // actually saved.
        return SpeakerStandIn.command("127.0.0.1", "/query/alarm", "LIST_ALARM", "{}").getJSONArray("data");
    }

    @Test
    public void aFolderOfTracksFromAServicesCatalogueBecomesTheRing() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            // Each argument is a screen level: the catalogue service, its Artists category, an
            // artist and then an album, whose id and provider become the alarm sound.
            JSONObject sound = addAlarmWithRing("Qingting FM", "Artists", "The Harbour Band", "Coastline");
            assertEquals("al-coastline", sound.getString("itemId"));
            assertEquals("qingting", sound.getString("provider"));
            assertEquals("Coastline", sound.getString("name"));
        }
    }

    /** The phone parcels the ring screen's state when it goes to the background on a service's catalogue. */
    @Test
    public void aServicesCatalogueOnTheRingScreenSurvivesSavingItsState() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            openRingScreen();
            // Taken as a FragmentActivity so that its support fragment manager can be asked for
            // the fragment showing the service's catalogue.
            FragmentActivity ring = (FragmentActivity) host.top();
            assertTrue(host.waitFor(5000, () -> Screens.texts(ring).contains("Qingting FM")));
            Screens.tapText(ring.getWindow().getDecorView(), "Qingting FM");
            host.idle(300);

            Bundle args = ring.getSupportFragmentManager().findFragmentById(R.id.fl_containerer).getArguments();
            Parcel parcel = Parcel.obtain();
            // Writing and reading the Bundle through a Parcel repeats what happens when the
            // screen's state is saved, so the "Service" entry must survive serialization.
            args.writeToParcel(parcel, 0);
            // Writing leaves the read position at the end of the data; it must go back to 0 before
            // the Bundle can be read back.
            parcel.setDataPosition(0);
            // MusicService's class loader is needed to rebuild the Serializable stored under
            // "Service".
            Bundle restored = parcel.readBundle(MusicService.class.getClassLoader());
            MusicService service = (MusicService) restored.getSerializable("Service");
            assertEquals("qingting", service.getProvider());
            // authParams must come back readable, with its "token" entry present after the round
            // trip.
            assertEquals("", service.authParams.getString("token"));
        }
    }

    @Test
    public void aSceneFromTheSceneGridBecomesTheRing() throws Exception {
        // The service is added to the speaker before the ring screen opens, so the screen lists
        // "Scene music" among its sources.
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            // another phone has added the music SDK's service to the speaker
            SpeakerStandIn.command("127.0.0.1", "/control/service", "ADD_SERVICE",
                    "{\"code\":33,\"provider\":\"baidu\",\"name\":\"Scene music\",\"auth_type\":\"anonymous\"}");
            // the SDK's token, as the app fetched it at its start (its singletons keep an earlier test's app)
            OAuthHelper.fetchClientCredentialsToken(host.app(), MusicSdk.getInstance().getAppKey(),
                    MusicSdk.getInstance().getSecretKey(), MusicSdk.getInstance().getScope());
            // A scene sits one level down, so two taps are enough: the service and then the scene.
            JSONObject sound = addAlarmWithRing("Scene music", "Evening Calm");
            assertEquals("102", sound.getString("itemId"));
            assertEquals("baidu", sound.getString("provider"));
            // A scene is stored with the "program" item type and its id, unlike the catalogue
            // album in the first test.
            assertEquals("program", sound.getString("itemType"));
        }
    }
}
