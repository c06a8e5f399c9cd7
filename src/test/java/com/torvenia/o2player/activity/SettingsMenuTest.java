/*
 * Drives the settings menu, the about screen and the my device page under Robolectric. Each case
 * opens a SpeakerStandIn in a try-with-resources block, connects through PhoneHost and starts one
 * screen. From there it reaches the next screens by clicking views. The open helper clicks, idles
 * and then returns the top screen, and back presses Back on whatever is on top and idles. Most
 * opens are therefore followed by a back before the next click. A fresh PhoneHost is made before
 * each case and shut down after it, so no screen or connection is shared between cases.
 */
package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.fragment.AboutO2Fragment;
import com.torvenia.o2player.fragment.MultiroomFragment;
import com.torvenia.o2player.fragment.RenameDeviceFragment;
import com.torvenia.o2player.fragment.TimingPlayFragment;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings menu, the about screen and the my device page, through their screens, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Clicks a view of the top screen and returns the screen that comes up; it is then closed with Back. */
    private Activity open(Activity from, int id) throws Exception {
        // The click only queues the new screen, so top() is read after the idle below; reading it
        // first would return the screen that was clicked.
        from.findViewById(id).performClick();
        host.idle(300);
        return host.top();
    }

    private void back() throws Exception {
        // Back is sent to the current top screen rather than to a screen the caller holds, so it
        // closes whatever open last brought up.
        host.top().onBackPressed();
        host.idle(300);
    }

    @Test
    public void menuOpensMyDeviceBuyCommonSettingsAboutAndGoesBack() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            // One speaker is connected before the menu starts, so every screen reached from it
            // begins with a device present.
            host.connectSpeakers(1);
            Activity menu = host.start(SettingActivity.class, new Intent(host.app(), SettingActivity.class));
            // Each entry is checked by the class of the screen it brings up, and back returns to
            // the menu before the next entry is clicked.
            assertEquals(MyO2Activity.class, open(menu, R.id.ll_me).getClass());
            back();
            assertEquals(BuyActivity.class, open(menu, R.id.ll_buy).getClass());
            back();
            assertEquals(CommonSettingActivity.class, open(menu, R.id.ll_common_use).getClass());
            back();
            assertEquals(AboutActivity.class, open(menu, R.id.ll_about).getClass());
            back();
            // After four opens and four backs the menu is on top again, which shows that each Back
            // closed only the screen above it.
            assertEquals(menu, host.top());
            // lv_back closes the menu itself, and isFinishing is checked straight after the click,
            // with no idle in between.
            menu.findViewById(R.id.lv_back).performClick();
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void aboutShowsVersionAndOpensContactUsAndTheWebPage() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectSpeakers(1);
            Activity about = host.start(AboutActivity.class, new Intent(host.app(), AboutActivity.class));
            String version = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
            // The label only has to contain the package's versionName, so it may carry more text
            // around it; the label text is the assert message, so a failure shows it.
            assertTrue(version, version.contains(host.app().getPackageManager()
                    .getPackageInfo(host.app().getPackageName(), 0).versionName));
            assertEquals(ContactUsActivity.class, open(about, R.id.ll_callme).getClass());
            back();
            Activity web = open(about, R.id.ll_funcation);
            assertEquals(WebViewActivity.class, web.getClass());
            // Only the http prefix of the url extra is checked, not the address itself.
            assertTrue(web.getIntent().getStringExtra("url").startsWith("http"));
        }
    }

    @Test
    public void myDeviceShowsTheSpeakerAndItsGridOpensEachScreen() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectSpeakers(1);
            MyO2Activity page = host.start(MyO2Activity.class, new Intent(host.app(), MyO2Activity.class));
            // Living Room is the speaker name this test expects from SpeakerStandIn.start() with
            // no arguments, the same name StartTest looks for.
            assertEquals("Living Room", ((TextView) page.findViewById(R.id.tv_connected_dev)).getText().toString());
            assertEquals(page.getString(R.string.status_default),
                    ((TextView) page.findViewById(R.id.tv_connected_status)).getText().toString());
            GridView grid = (GridView) page.findViewById(R.id.gv_all_setting);
            // The grid's items are string resource ids, so item 4 is turned into text with
            // getString before it is compared with the multiroom string.
            assertEquals(page.getString(R.string.multiroom), page.getString((Integer) grid.getAdapter().getItem(4)));
            // screens[i] is the fragment expected for grid position i + 1; position 0 is checked
            // on its own because it opens a different activity.
            Class<?>[] screens = {TimingPlayFragment.class, RenameDeviceFragment.class, AboutO2Fragment.class,
                    MultiroomFragment.class};
            grid.performItemClick(null, 0, 0);
            host.idle(300);
            assertEquals(SetAlarmClockActivity.class, host.top().getClass());
            back();
            // Positions 1 to 4 all open OtherSettingActivity, each with its own fragment in
            // fl_contaier; for example, pos 3 is checked against screens[2], AboutO2Fragment.
            for (int pos = 1; pos <= 4; pos++) {
                grid.performItemClick(null, pos, pos);
                host.idle(300);
                OtherSettingActivity other = (OtherSettingActivity) host.top();
                assertEquals(screens[pos - 1], other.getSupportFragmentManager()
                        .findFragmentById(R.id.fl_contaier).getClass());
                // The screen is finished directly instead of through back(), and the idle lets the
                // page come back on top before the next grid click.
                other.finish();
                host.idle(300);
            }
        }
    }

    @Test
    public void myDeviceChangesToTheOtherSpeaker() throws Exception {
        try (SpeakerStandIn speakers = SpeakerStandIn.start("Hall,MP01,127.0.0.1,spk-hall",
                "Kitchen,MP02,127.0.0.2,spk-kitchen")) {
            // from the start, as a person goes: left menu's settings, My device, Change o2 device
            FragmentChangeActivity main = Screens.openMain(host, "Scene radio");
            // Both speakers must be known before the selection is read, so that other names a
            // speaker the app can actually switch to.
            assertTrue(host.waitFor(10000, () -> DeviceManager.getInstance().getDevices().size() == 2));
            String selected = DeviceManager.getSelectedDevice().getName();
            // Whichever speaker is selected, other is the remaining one: with Hall selected, other
            // is Kitchen.
            String other = selected.equals("Hall") ? "Kitchen" : "Hall";
            // lv_set on the main screen opens the settings menu, and ll_me on that menu opens the
            // my device page.
            Activity page = open(open(main, R.id.lv_set), R.id.ll_me);
            assertEquals(selected, ((TextView) page.findViewById(R.id.tv_connected_dev)).getText().toString());
            Activity change = open(page, R.id.tv_change_other_device);
            assertEquals(ChangeDeviceActivity.class, change.getClass());
            Screens.tapText(change.getWindow().getDecorView(), other);
            // The change screen closes itself after the tap; page is the object captured earlier,
            // so it is compared by reference.
            assertTrue(host.waitFor(5000, () -> page == host.top()));
            assertEquals(other, DeviceManager.getSelectedDevice().getName());
            // Both DeviceManager's selection and the label on the page that comes back must name
            // the new speaker.
            assertEquals(other, ((TextView) page.findViewById(R.id.tv_connected_dev)).getText().toString());
        }
    }
}
