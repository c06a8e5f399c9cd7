package com.torvenia.o2player.woker.cloud.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing a music service's folders over SOAP against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SonosBrowserTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    /** The selected speaker has the services as the speaker describes them. */
    @Before
    public void selectSpeaker() throws Exception {
        Device speaker = new Device("spk-test");
        // The service entry is given in the speaker's JSON form: provider, name, plain and secure
        // uri, and auth type.
        speaker.putService("qingting", MusicService.parseJson(new JSONObject("{\"provider\":\"qingting\","
                + "\"name\":\"Qingting FM\",\"uri\":\"http://127.0.0.1:8090/smapi/qingting\","
                + "\"secure_uri\":\"http://127.0.0.1:8090/smapi/qingting\",\"auth_type\":\"anonymous\"}")));
        DeviceManager.selectDevice(speaker);
    }

    static MetadataRequest request(String provider, String authType, String id) {
        MetadataRequest request = new MetadataRequest();
        request.uri = "http://127.0.0.1:8090/smapi/" + provider;
        request.provider = provider;
        request.authType = authType;
        request.id = id;
        return request;
    }

    static List<String> titles(List<MediaMetadata> items) {
        List<String> titles = new ArrayList<>();
        for (MediaMetadata item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void browsesAFolderPageByPage() {
        MetadataRequest hits = request("qingting", "anonymous", "qt-hits");
        // Two pages of two items start at index 0 and 2, then index 4 asks for 20. The folder
        // holds five tracks, so the last page returns only the one that is left.
        assertEquals(Arrays.asList("Morning Light", "Evening Tide"), titles(SonosBrowser.browse(hits, 0, 2)));
        List<MediaMetadata> next = SonosBrowser.browse(hits, 2, 2);
        assertEquals(Arrays.asList("Northern Road", "Paper Lanterns"), titles(next));
        // Track metadata comes through browsing too: the artist, and the duration as 243.
        assertEquals("Mira Vale", next.get(0).getArtist());
        assertEquals(243, next.get(0).getDuration());
        assertEquals(Arrays.asList("Harbour Lights"), titles(SonosBrowser.browse(hits, 4, 20)));

        List<MediaMetadata> root = SonosBrowser.browse(request("qingting", "anonymous", "root"), 0, 20);
        assertEquals(Arrays.asList("Top Hits", "Artists", "Long Play", "Talk Radio"), titles(root));
        // Each item carries the provider named in the request.
        assertEquals("qingting", root.get(0).getProvider());
    }

    @Test
    public void anUnknownFolderGivesNoList() {
        // An unknown folder gives null rather than an empty list.
        assertNull(SonosBrowser.browse(request("qingting", "anonymous", "no-such-folder"), 0, 20));
    }

    @Test
    public void aSessionServiceOpensWithItsSessionOnly() throws Exception {
        Device speaker = DeviceManager.getSelectedDevice();
        // The format slot takes the session id that the selected speaker holds for this service.
        String douban = "{\"provider\":\"douban\",\"name\":\"Douban FM\",\"uri\":\"http://127.0.0.1:8090/smapi/douban\","
                + "\"secure_uri\":\"http://127.0.0.1:8090/smapi/douban\",\"auth_type\":\"session_id\","
                + "\"auth_params\":{\"sessionId\":\"%s\"}}";
        // With the same session id the sign-in test receives, the root lists two folders.
        speaker.putService("douban", MusicService.parseJson(new JSONObject(String.format(douban, "session-demo"))));
        assertEquals(Arrays.asList("Channels", "Liked Songs"),
                titles(SonosBrowser.browse(request("douban", "session_id", "root"), 0, 20)));

        // Replacing the entry under the same key with an old session makes browsing return null,
        // so the session that gets sent is the one in the selected speaker's current entry.
        speaker.putService("douban", MusicService.parseJson(new JSONObject(String.format(douban, "session-old"))));
        assertNull(SonosBrowser.browse(request("douban", "session_id", "root"), 0, 20));
    }
}
