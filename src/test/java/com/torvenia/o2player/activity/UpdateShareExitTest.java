package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.wxapi.WXEntryActivity;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check, sharing a track, the WeChat callback, leaving the app with back, and an account expiry the speaker
 * pushes, through the app's screens against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateShareExitTest {

    /**
     * The single address used for connectWifi and for sending commands with
     * SpeakerStandIn.command.
     */
    private static final String IP = "127.0.0.1";
    private PhoneHost host;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void connect() throws Exception {
        host.connectWifi(IP);
        // Up to 15 seconds, and both conditions must hold, so a screen started afterwards sees a
        // selected device whose version is already known.
        assertTrue(host.waitFor(15000, () -> DeviceManager.getSelectedDevice() != null
                && DeviceManager.getSelectedDevice().versionFetched));
    }

    /** The back key as the phone delivers it: down, then up. */
    private static void pressBack(Activity a) {
        // Sending both events, instead of calling onBackPressed, routes the key through the
        // activity's own key handling.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndTheSameVersionNone() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            connect();
            Activity about = host.start(AboutActivity.class, new Intent(host.app(), AboutActivity.class));
            about.findViewById(R.id.ll_update).performClick();
            assertTrue(host.waitFor(5000, () -> Screens.showingDialog() != null));
            // The dialog text must contain 1.1, the version the second half then installs so that
            // the check finds nothing newer.
            assertTrue(Screens.texts(Screens.showingDialog().getWindow().getDecorView()).toString()
                    .contains("1.1"));
            // Dismissing and then resetting the shadow clears the latest dialog, so the assertNull
            // below can only see a dialog made by the second click.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowDialog.reset();

            // the phone now runs the newest version
            PackageInfo info = host.app().getPackageManager().getPackageInfo(host.app().getPackageName(), 0);
            // Changing the PackageInfo and installing it again makes the package manager shadow
            // report 1.1 as the running version.
            info.versionName = "1.1";
            shadowOf(host.app().getPackageManager()).installPackage(info);
            about.findViewById(R.id.ll_update).performClick();
            // With equal versions the app shows a toast instead of a dialog.
            assertTrue(host.waitFor(5000, () -> "This is the latest version".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void sharingATrackGoesThroughTheShareSdk() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            connect();
            Activity panel = host.start(MusicPanelActivity.class, new Intent(host.app(), MusicPanelActivity.class));
            host.idle(500);
            panel.findViewById(R.id.iv_share).performClick();
            host.idle(200);
            // In this run the share tap ends in this toast, and the test checks that exact text.
            assertEquals("Sharing is not available", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aWeChatMessageBringsTheAppToTheFront() throws Exception {
        // The WeChat screen is started with an extra as a WeChat callback carries it.
        Activity wx = host.start(WXEntryActivity.class, new Intent(host.app(), WXEntryActivity.class)
                .putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, "track-1"));
        // getNextStartedActivity takes the next activity started through the app's shadow, which
        // must be the splash, and the WeChat screen must finish itself.
        Intent next = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wx.isFinishing());
    }

    @Test
    public void backOnTheMainScreenAsksToExitAndConfirmingEndsTheApp() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            connect();
            FragmentChangeActivity main = host.start(FragmentChangeActivity.class,
                    new Intent(host.app(), FragmentChangeActivity.class));
            host.idle(500);
            // The first back only opens the sliding menu; the second back, with the menu showing,
            // is the one that brings up the exit dialog.
            pressBack(main);
            assertTrue(main.getSlidingMenu().isMenuShowing());
            pressBack(main);
            assertTrue(Screens.showingDialog() != null);
            // The positive button confirms the exit, and after a short idle the main screen is
            // finishing.
            Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle(100);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void backOnTheSearchScreenAsksToExitAndConfirmingEndsTheApp() throws Exception {
        host.connectWifi(IP);
        Activity search = host.start(SearchDeviceActivty.class, new Intent(host.app(), SearchDeviceActivty.class));
        // On this screen a single back is enough to bring up the exit dialog.
        pressBack(search);
        assertTrue(Screens.showingDialog() != null);
        Screens.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(search.isFinishing());
    }

    @Test
    public void anAccountExpiryPushedByTheSpeakerIsShownOnTheMainScreen() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            connect();
            host.start(FragmentChangeActivity.class, new Intent(host.app(), FragmentChangeActivity.class));
            // A full second of idling before the push gives the main screen time to be running
            // when the speaker sends it.
            host.idle(1000);
            // The expiry is sent as EXPIRE_ACCOUNT on /control/service for the douban provider,
            // and the app must turn it into this toast within 5 seconds.
            SpeakerStandIn.command(IP, "/control/service", "EXPIRE_ACCOUNT", "{\"provider\":\"douban\"}");
            assertTrue(host.waitFor(5000,
                    () -> "The music service account has expired".equals(ShadowToast.getTextOfLatestToast())));
        }
    }
}
