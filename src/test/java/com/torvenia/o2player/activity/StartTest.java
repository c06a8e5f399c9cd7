package com.torvenia.o2player.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app opened from its launcher, as a phone starts it, with and without a speaker on the network. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private PhoneHost host;

    @Before
    public void setUp() {
        DeviceManager.getInstance().clearDevices();
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
        DeviceManager.getInstance().clearDevices();
    }

    static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static boolean fail(List<String> texts) {
        throw new AssertionError(texts.toString());
    }

    private Activity launch() throws Exception {
        host.connectWifi("127.0.0.1");
        Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
        return host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    @Test
    public void withoutASpeakerTheSplashLeadsToTheSearchScreen() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        List<String> texts = visibleTexts(splash.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("O2 Player") && texts.contains("Music in every room"));

        assertTrue(host.waitFor(15000, () -> host.top() instanceof SearchDeviceActivty));
        assertTrue(visibleTexts(host.top().getWindow().getDecorView()).contains("Searching"));
    }

    @Test
    public void withASpeakerTheMainScreenShowsItsNameSourcesAndTrack() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            launch();
            assertTrue(host.waitFor(20000, () -> host.top() instanceof FragmentChangeActivity
                    && visibleTexts(host.top().getWindow().getDecorView()).contains("Morning Light")
                    && visibleTexts(host.top().getWindow().getDecorView()).contains("Top Hits")));
            FragmentChangeActivity main = (FragmentChangeActivity) host.top();
            main.getSlidingMenu().showMenu();
            assertTrue(host.waitFor(5000, () -> {
                List<String> t = visibleTexts(main.getWindow().getDecorView());
                return t.contains("Living Room") && t.contains("Scene radio") && t.contains("Qingting FM")
                        && t.contains("Douban FM");
            }) || fail(visibleTexts(main.getWindow().getDecorView())));
        }
    }
}
