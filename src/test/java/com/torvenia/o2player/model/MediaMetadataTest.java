/*
 * Checks the two parsers that turn replies into MediaMetadata lists: one walks a SOAP reply body
 * parsed with ksoap2 and kxml2, the other reads a JSON array of speaker list items. Each test
 * builds its reply in memory, so no network is involved, and asserts field by field on the
 * resulting items.
 */
package com.torvenia.o2player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaMetadataTest {

    /**
     * A metadata reply holding one track item followed by one container item, so both the output
     * order and both item kinds can be checked.
     */
    private static final String SOAP_REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + "<getMetadataResponse xmlns=\"http://www.sonos.com/Services/1.1\"><getMetadataResult>"
            + "<index>0</index><count>2</count><total>2</total>"
            + "<mediaMetadata><id>trk-7</id><parentID>root</parentID><itemType>track</itemType><title>Harbour Song</title>"
            + "<mimeType>audio/mp3</mimeType><trackMetadata><artist>Mira Vale</artist><album>Open Roads</album>"
            + "<duration>215</duration><canPlay>true</canPlay></trackMetadata></mediaMetadata>"
            + "<mediaCollection><id>folder-1</id><itemType>container</itemType><title>Jazz</title>"
            + "<canEnumerate>true</canEnumerate></mediaCollection>"
            + "</getMetadataResult></getMetadataResponse></s:Body></s:Envelope>";

    @Test
    public void parsesSoapItemsOfAServiceReply() throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        KXmlParser parser = new KXmlParser();
        // The envelope matches its Envelope and Body tags by namespace URI, which the pull parser
        // reports only with this feature on.
        parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(SOAP_REPLY));
        envelope.parse(parser);

        // The provider name passed in is stamped on every item, and the last argument names the
        // result element whose children are the items.
        List<MediaMetadata> items = MediaMetadata.parseSoapContent("qingting", (SoapObject) envelope.bodyIn,
                "getMetadataResult");

        assertEquals(2, items.size());
        MediaMetadata track = items.get(0);
        assertEquals("trk-7", track.getMeidaId());
        assertEquals("Harbour Song", track.getTitle());
        assertEquals("Mira Vale", track.getArtist());
        // The duration element's text, 215, comes back as an int.
        assertEquals(215, track.getDuration());
        assertEquals("qingting", track.getProvider());
        assertEquals("Jazz", items.get(1).getTitle());
        // The container's canEnumerate text "true" is read as a boolean.
        assertTrue(items.get(1).getCanEnumerate());
    }

    @Test
    public void parsesJsonItemsOfASpeakerList() throws Exception {
        // The second entry has no trackMetadata and is expected to be dropped, which is why the
        // list below holds one item.
        JSONArray items = new JSONArray("[{\"id\":\"fav-1\",\"itemType\":\"track\",\"title\":\"Evening Tide\","
                + "\"trackMetadata\":{\"artist\":\"The Harbour Band\",\"album\":\"Coastline\",\"duration\":187,"
                + "\"provider\":\"douban\",\"providerMediaId\":\"m-42\",\"mimeType\":\"audio/mpeg\",\"isLoved\":1}},"
                + "{\"id\":\"broken\",\"title\":\"no trackMetadata\"}]");

        List<MediaMetadata> list = MediaMetadata.parseMediaCollection(items);

        assertEquals(1, list.size());
        MediaMetadata m = list.get(0);
        assertEquals("Evening Tide", m.getTitle());
        assertEquals("The Harbour Band", m.getArtist());
        assertEquals("douban", m.getProvider());
        assertEquals("fav-1", m.getMeidaId());
        // providerMediaId is read straight from the field, and isLoved 1 turns into isFavorited
        // true.
        assertEquals("m-42", m.providerMediaId);
        assertTrue(m.isFavorited);
        // The JSON has no canPlay key, yet the kept item reports itself playable.
        assertTrue(m.getCanPlay());
    }
}
