package com.torvenia.o2player.woker.cloud.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvenia.o2player.host.CloudStandIn;
import com.torvenia.o2player.host.PhoneHost;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Searching a music service over SOAP against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SonosSearcherTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    private static List<MediaMetadata> search(MusicService service, String term) throws Exception {
        final AtomicReference<SoapObject> reply = new AtomicReference<>();
        final boolean[] done = {false};
        SonosSearcher.search(service, SearchType.TRACK, term, new SonosSearcher.Callback() {
            @Override
            public void onResult(SoapObject ret) {
                reply.set(ret);
                done[0] = true;
            }
        });
        // The new PhoneHost is used here only for its waitFor polling, capped at 10 seconds.
        assertTrue(new PhoneHost().waitFor(10000, () -> done[0]));
        return MediaMetadata.parseSoapContent(service.getProvider(), reply.get(), "searchResult");
    }

    @Test
    public void aTermFindsTheMatchingTracksAndAnUnknownTermNothing() throws Exception {
        // Compared with the entry in the browse test, this one adds search_track, the key for
        // track searches.
        MusicService qingting = MusicService.parseJson(new JSONObject("{\"provider\":\"qingting\",\"name\":\"Qingting FM\","
                + "\"uri\":\"http://127.0.0.1:8090/smapi/qingting\",\"secure_uri\":\"http://127.0.0.1:8090/smapi/qingting\","
                + "\"auth_type\":\"anonymous\",\"search_track\":\"search_track\"}"));
        List<MediaMetadata> tide = search(qingting, "tide");
        assertEquals(Collections.singletonList("Evening Tide"), SonosBrowserTest.titles(tide));
        assertEquals("The Harbour Band", tide.get(0).getArtist());
        // "HARBOUR" in capitals still matches, so matching ignores case. It also returns "Evening
        // Tide", whose title lacks the word but whose artist has it.
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Harbour Lights"),
                SonosBrowserTest.titles(search(qingting, "HARBOUR")));
        // A term that matches nothing gives an empty list from the parser, not null.
        assertTrue(search(qingting, "no such song").isEmpty());
    }
}
