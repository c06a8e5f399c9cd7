package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.widget.TrackInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Common settings: clearing the cache and the speaker's region, with the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommonSettingActivityTest {

    /**
     * Comma-separated speaker description: name, model, address and the device id that open()
     * selects; the address is the one speakerRegion() queries.
     */
    private static final String HALL = "Hall,MP01,127.0.0.1,spk-hall";
    private static final String KITCHEN = "Kitchen,MP02,127.0.0.2,spk-kitchen";

    private PhoneHost host;
    /**
     * The settings activity that open() starts; the tests use it for view lookups and to check
     * that they are back on it.
     */
    private Activity settings;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Connects to both speakers, selects one and opens common settings. */
    private void open(String deviceId) throws Exception {
        host.connectWifi("127.0.0.1");
        assertTrue(host.waitFor(15000, () -> DeviceManager.getInstance().getDevices().size() == 2
                && DeviceManager.getSelectedDevice() != null));
        DeviceManager.selectDevice(DeviceManager.getInstance().getDevice(deviceId));
        // as the main screen does when it comes back with another speaker selected
        DeviceManager.getSelectedDevice().requestSystemInfo();
        // The settings screen is started only after the newly selected speaker's protocol version
        // has arrived (a value above zero).
        assertTrue(host.waitFor(10000, () -> DeviceManager.getSelectedDevice().getProtocolVersion() > 0));
        settings = host.start(CommonSettingActivity.class, new Intent(host.app(), CommonSettingActivity.class));
    }

    /** Opens the district screen and waits for the region the speaker reports. */
    private TextView region(String shown) throws Exception {
        settings.findViewById(R.id.btn_district_setting).performClick();
        // Lets the click's screen change settle before the region text is read.
        host.idle(300);
        TextView text = (TextView) settings.findViewById(R.id.tv_show_country);
        // Waits until the text equals the expected region, for example "Dongcheng" for the MP01
        // speaker or "China" for the MP02 speaker.
        assertTrue(host.waitFor(5000, () -> shown.equals(text.getText().toString())));
        return text;
    }

    private void pick(String name) throws Exception {
        // Looks up the list on whatever screen is on top, so each call works on the list shown
        // after the previous pick.
        ListView list = (ListView) host.top().findViewById(R.id.lv);
        assertTrue(host.waitFor(3000, () -> list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view for each position so its tv_name text can be compared, even
            // for rows that are not on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                host.idle(300);
                return;
            }
        }
        // Fails the test when no row carries the name.
        throw new AssertionError("no " + name);
    }

    private int country(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Country entries are TrackInfo items whose uri holds the country name, so the match
            // is made on getUri rather than on a view.
            if (name.equals(((TrackInfo) list.getAdapter().getItem(i)).getUri())) {
                return i;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static JSONObject speakerRegion(String ip) throws Exception {
        return SpeakerStandIn.command(ip, "/query/system", "GET_REGION", "{}").getJSONObject("data");
    }

    @Test
    public void clearsTheCache() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open("spk-hall");
            // Puts a file in the activity's cache directory so the clear button has something to
            // delete.
            File cached = new File(settings.getCacheDir(), "cover.jpg");
            assertTrue(cached.createNewFile());
            settings.findViewById(R.id.btn_clear_cache).performClick();
            assertFalse(cached.exists());
            assertEquals(settings.getString(R.string.cache_clear_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setsProvinceCityAndDistrictOfAnMp01Speaker() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open("spk-hall");
            TextView shown = region("Dongcheng");
            settings.findViewById(R.id.choose_district).performClick();
            host.idle(300);
            assertEquals(CountryListActivity.class, host.top().getClass());
            // Three picks, one per level, move from province to city to district; the district
            // pick takes the app back to settings.
            pick("Guangdong");
            pick("Shenzhen");
            pick("Nanshan");
            assertTrue(host.waitFor(5000, () -> host.top() == settings));
            assertEquals("Nanshan", shown.getText().toString());
            // The speaker must hold all three levels, not just the district shown on screen.
            JSONObject region = speakerRegion("127.0.0.1");
            assertEquals("Guangdong", region.getString("province"));
            assertEquals("Shenzhen", region.getString("city"));
            assertEquals("Nanshan", region.getString("district"));
        }
    }

    @Test
    public void picksACountryForAnMp02Speaker() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open("spk-kitchen");
            TextView shown = region("China");
            settings.findViewById(R.id.choose_district).performClick();
            host.idle(300);
            ListView list = (ListView) host.top().findViewById(R.id.country_lvcountry);
            int germany = country(list, "Germany");
            // The click passes no row view; only the position and id are given.
            list.performItemClick(null, germany, germany);
            assertTrue(host.waitFor(5000, () -> host.top() == settings));
            assertEquals("Germany", shown.getText().toString());
            // The speaker stores the country as a code, so picking Germany must arrive as "DE".
            assertEquals("DE", speakerRegion("127.0.0.2").getString("region"));
        }
    }

    @Test
    public void aRegionTheSpeakerRefusesKeepsTheOldRegion() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start(HALL, KITCHEN)) {
            open("spk-kitchen");
            TextView shown = region("China");
            settings.findViewById(R.id.choose_district).performClick();
            host.idle(300);
            Activity picker = host.top();
            ListView list = (ListView) picker.findViewById(R.id.country_lvcountry);
            int antarctica = country(list, "Antarctica");
            list.performItemClick(null, antarctica, antarctica);
            assertTrue(host.waitFor(5000, () -> settings.getString(R.string.syn_fail)
                    .equals(ShadowToast.getTextOfLatestToast())));
            // The speaker keeps its old code "CN", and the picker stays open until back is
            // pressed.
            assertEquals("CN", speakerRegion("127.0.0.2").getString("region"));
            picker.onBackPressed();
            host.idle(300);
            assertEquals(settings, host.top());
            assertEquals("China", shown.getText().toString());
        }
    }
}
