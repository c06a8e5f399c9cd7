package com.torvenia.o2player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.host.Screens;
import com.torvenia.o2player.host.SpeakerStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.MusicServiceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/**
 * The music services of the speaker through the app's screens: the list from the left menu, a service's detail (add or
 * remove), and adding a service by each of its sign-in kinds, against the speaker and web-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServicesTest {

    private static final String IP = "127.0.0.1";
    private PhoneHost host;
    /**
     * Default locale saved in setUp, restored in tearDown after the device-link test sets it to
     * China.
     */
    private Locale locale;

    @Before
    public void setUp() {
        host = new PhoneHost();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        // Clears any toasts still queued so they cannot carry over into the next test.
        SuperActivityToast.cancelAllSuperActivityToasts();
        Locale.setDefault(locale);
        host.shutdown();
    }

    /** Connects to the speaker and opens the service list once the speaker's services are known. */
    private ListView openList() throws Exception {
        host.connectWifi(IP);
        // the speaker's own list (beside the app's default service) has arrived
        assertTrue(host.waitFor(15000, () -> DeviceManager.getSelectedDevice() != null
                && DeviceManager.getSelectedDevice().getServices().size() > 1));
        Activity list = host.start(EditServiceActivity.class, new Intent(host.app(), EditServiceActivity.class));
        ListView view = (ListView) list.findViewById(R.id.listview_service);
        host.waitFor(5000, () -> view.getAdapter().getCount() > 0);
        return view;
    }

    /**
     * Returns the list item whose provider matches, or null when there is none.
     */
    private static MusicServiceInfo row(ListView list, String provider) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MusicServiceInfo s = (MusicServiceInfo) list.getAdapter().getItem(i);
            if (s.getProvider().equals(provider)) {
                return s;
            }
        }
        return null;
    }

    /** Taps the provider's row and then the detail's add/remove button; returns the detail screen. */
    private Activity openDetailAndTapButton(ListView list, String provider) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MusicServiceInfo) list.getAdapter().getItem(i)).getProvider().equals(provider)) {
                // Clicks by position only; no row view is passed.
                list.performItemClick(null, i, i);
            }
        }
        host.idle(300);
        Activity detail = host.top();
        assertTrue(detail instanceof ServiceDetailActivity);
        detail.findViewById(R.id.btn_add_remove_service).performClick();
        // A longer idle gives the detail screen time to handle the tap, which may open a dialog or
        // a new screen.
        host.idle(600);
        return detail;
    }

    private static boolean speakerHas(String provider) throws Exception {
        JSONArray services = SpeakerStandIn.command(IP, "/query/service", "LIST_SERVICE", "{}").getJSONArray("data");
        for (int i = 0; i < services.length(); i++) {
            if (provider.equals(services.getJSONObject(i).getString("provider"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as speakerHas(), but returns the matching entry, or null.
     */
    private static JSONObject speakerService(String provider) throws Exception {
        JSONArray services = SpeakerStandIn.command(IP, "/query/service", "LIST_SERVICE", "{}").getJSONArray("data");
        for (int i = 0; i < services.length(); i++) {
            if (provider.equals(services.getJSONObject(i).getString("provider"))) {
                return services.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theListShowsTheCloudServicesMarkedFromTheSpeaker() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            ListView list = openList();
            // The app's service list and each row's provider and added flag go into the assertion
            // message, so a failure shows what the screen held.
            StringBuilder rows = new StringBuilder(DeviceManager.getSelectedDevice().getServices().toString());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                MusicServiceInfo s = (MusicServiceInfo) list.getAdapter().getItem(i);
                rows.append(' ').append(s.getProvider()).append('=').append(s.getIsAdded());
            }
            // qingting and douban come marked as added from the speaker, while ximalaya is offered
            // but not added.
            assertTrue(rows.toString(), row(list, "qingting").getIsAdded());
            assertTrue(row(list, "douban").getIsAdded());
            assertFalse(row(list, "ximalaya").getIsAdded());
            host.idle(200);
            // Both section headings must appear on the list screen.
            assertTrue(Screens.texts((Activity) list.getContext()).contains("Already added"));
            assertTrue(Screens.texts((Activity) list.getContext()).contains("Can be added"));
        }
    }

    @Test
    public void aFailingCloudListShowsTheRetryTextAndATapRetries() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            ListView list = openList();
            Activity screen = (Activity) list.getContext();
            View fail = screen.findViewById(R.id.tv_requestFail);
            assertTrue(host.waitFor(15000, () -> fail.getVisibility() == View.VISIBLE));
            assertEquals(0, list.getAdapter().getCount());
            try (CloudStandIn cloud = CloudStandIn.start()) {
                fail.performClick();
                assertTrue(host.waitFor(5000, () -> list.getAdapter().getCount() > 0));
                assertEquals(View.GONE, fail.getVisibility());
            }
        }
    }

    @Test
    public void theDetailRemovesAnAddedService() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            ListView list = openList();
            Activity detail = openDetailAndTapButton(list, "qingting");
            AlertDialog confirm = Screens.alertDialog();
            // Removing asks for confirmation; the positive button commits it.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.waitFor(5000, () -> !speakerHas("qingting")));
            Device device = DeviceManager.getSelectedDevice();
            // The app's device model must drop the service too, not just the speaker.
            assertTrue(host.waitFor(5000, () -> device.getService("qingting") == null));
            // The detail screen's button switches to offering to add the service again.
            assertTrue(host.waitFor(2000, () -> Screens.texts(detail).contains("Add service")));
        }
    }

    /** Removes the provider at the speaker as another phone would, then opens its add screen from the list. */
    private Activity openAddScreen(String provider) throws Exception {
        ListView list = openList();
        if (speakerHas(provider)) {
            SpeakerStandIn.command(IP, "/control/service", "REMOVE_SERVICE", "{\"provider\":\"" + provider + "\"}");
            // Waits until the app has seen the removal, so the detail screen offers adding rather
            // than removing.
            assertTrue(host.waitFor(5000, () -> DeviceManager.getSelectedDevice().getService(provider) == null));
        }
        openDetailAndTapButton(list, provider);
        assertTrue(host.waitFor(3000, () -> host.top() instanceof AddServiceActivity));
        Activity add = host.top();
        // Lets the add screen finish building its sign-in views before a test fills them.
        host.idle(500);
        return add;
    }

    private void signIn(Activity add, String name, String password) throws Exception {
        ((EditText) add.findViewById(R.id.et_login_sessinid_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_login_sessionid_pwd)).setText(password);
        add.findViewById(R.id.btn_login_sessionid_commit).performClick();
    }

    @Test
    public void aSessionIdServiceSignsInAndIsAdded() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            Activity add = openAddScreen("douban");
            signIn(add, "demo", "demo-pass");
            assertTrue(host.waitFor(8000, () -> speakerHas("douban")));
            assertTrue(host.waitFor(5000, () -> DeviceManager.getSelectedDevice().getService("douban") != null));
            // After a successful add, the add screen closes itself.
            assertTrue(host.waitFor(5000, add::isFinishing));
        }
    }

    @Test
    public void aWrongPasswordShowsTheSignInFailure() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            Activity add = openAddScreen("douban");
            signIn(add, "demo", "wrong-password");
            // the app's failure notice (a toast view laid over the screen)
            assertTrue(host.waitFor(8000,
                    () -> Screens.withText(add.getWindow().getDecorView(), "Sign-in failed") != null));
            // A refused sign-in must not add the service to the speaker.
            assertFalse(speakerHas("douban"));
        }
    }

    @Test
    public void anAnonymousServiceIsAdded() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            Activity add = openAddScreen("ximalaya");
            // This provider needs no sign-in, so the commit button adds it directly.
            add.findViewById(R.id.btn_add_service_commit).performClick();
            assertTrue(host.waitFor(5000, () -> speakerHas("ximalaya")));
            assertTrue(host.waitFor(5000, () -> DeviceManager.getSelectedDevice().getService("ximalaya") != null));
        }
    }

    @Test
    public void aDeviceLinkServiceIsAddedOnceTheLinkIsConfirmed() throws Exception {
        Locale.setDefault(Locale.CHINA);
        try (SpeakerStandIn speaker = SpeakerStandIn.start(); CloudStandIn cloud = CloudStandIn.start()) {
            Activity add = openAddScreen("xiami");
            WebView web = (WebView) add.findViewById(R.id.webView);
            assertTrue(host.waitFor(5000, () -> shadowOf(web).getLastLoadedUrl() != null));
            // the person confirms the link on the service's page
            try (Scanner page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
                assertTrue(page.useDelimiter("\\A").next().contains("Linked"));
            }
            assertTrue(host.waitFor(10000, () -> speakerHas("xiami")));
            // The speaker's entry for the service must include the dl- text once the link is
            // confirmed.
            assertTrue(speakerService("xiami").toString().contains("dl-"));
        }
    }

    @Test
    public void aThirdPartyServiceSignsInOnItsPageAndIsAdded() throws Exception {
        try (SpeakerStandIn speaker = SpeakerStandIn.start()) {
            host.connectWifi(IP);
            assertTrue(host.waitFor(15000, () -> DeviceManager.getSelectedDevice() != null
                    && DeviceManager.getSelectedDevice().versionFetched));
            Intent intent = new Intent(host.app(), AddServiceActivity.class)
                    .putExtra("Service", ServiceDefinition.createSoundcloudProvider());
            Activity add = host.start(AddServiceActivity.class, intent);
            host.idle(500);
            WebView web = (WebView) add.findViewById(R.id.webView);
            assertNotNull(shadowOf(web).getLastLoadedUrl());
            // the sign-in page sends the browser back to the app's callback address with the tokens
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "appscheme://soundcloud/callback?code=c1#access_token=tok-1&expires_in=3600&scope=non-expiring");
            // Screen texts go into the failure message to show what the add screen displayed.
            assertTrue(Screens.texts(add).toString(),
                    host.waitFor(5000, () -> speakerHas("soundcloud_sdk")));
            assertTrue(host.waitFor(5000,
                    () -> DeviceManager.getSelectedDevice().getService("soundcloud_sdk") != null));
        }
    }
}
