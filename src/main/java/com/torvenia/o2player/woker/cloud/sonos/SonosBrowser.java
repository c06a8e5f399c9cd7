/*
 * Loads browse listings for music services and the top-level catalog. browse picks a path from the
 * request's authType. 'third_party' providers go through SDK provider classes, and the calling
 * thread waits on a latch for the async result. Every other auth type sends a SOAP getMetadata
 * call whose credentials header is built from the selected device's MusicService. loadRoot instead
 * sends an async JSON request through CloudClient, either for the root listing from the cloud base
 * or for a radio list, and returns at once.
 */
package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.providers.SoundCloudProvider;
import com.torvenia.o2player.providers.SpotifyProvider;
import com.torvenia.o2player.woker.cloud.request.CloudClient;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class SonosBrowser {

    /**
     * For 'third_party', a provider other than 'spotify_sdk' or 'soundcloud_sdk', or an
     * interrupted wait, leaves the result null; the provider must be non-null there because equals
     * is called on it.
     */
    public static List<MediaMetadata> browse(final MetadataRequest request, int index, int count) {
        Assertions.assertNotNull(request);
        List<MediaMetadata> mediaItems = null;

        // A null authType falls through to buildMetadataRequest, which allows it.
        if ("third_party".equals(request.authType)) {
            if (request.provider.equals("spotify_sdk")) {
                try {
                    mediaItems = browseSpotify(request, index, count);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (request.provider.equals("soundcloud_sdk")) {
                try {
                    mediaItems = browseSoundCloud(request, index, count);
                } catch (InterruptedException e) {
                    e.printStackTrace();;
                }
            }
        } else {
            // The SOAP reply, or null after a failed call, is parsed from its getMetadataResult
            // property.
            SoapObject soap_ret = buildMetadataRequest(request, index, count);
            mediaItems = MediaMetadata.parseSoapContent(request.provider, soap_ret, "getMetadataResult");
        }
        return mediaItems;
    }

    /**
     * The 'root' id is answered from the user's sections with no latch wait; any other id is
     * fetched asynchronously and awaited.
     */
    private static List<MediaMetadata> browseSoundCloud(final MetadataRequest request, int index, int count) throws InterruptedException {
        final SoundCloudProvider soundCloud = new SoundCloudProvider();
        List<MediaMetadata> mediaItems = null;
        if (request.id.equals("root")) {
            mediaItems = soundCloud.getUserSections(request.userId);
        } else {
            // With a count of one, the first of handleInput or handleResult releases the waiting
            // thread. The wait has no timeout, so this must not run on the thread that delivers
            // the callback.
            final CountDownLatch latch = new CountDownLatch(1);
            final List<MediaMetadata> target = new ArrayList<>();
            SoundCloudProvider.fetchBrowseItems(request, count, index, new SimpleCallback<Object, Object>() {
                @Override
                public void handleInput(Object jsonObject) {
                    try {
                        soundCloud.parseTracks(jsonObject, target);
                    } finally {
                        latch.countDown();
                    }
                }
                @Override
                public void handleResult(Object error) {
                    Logger.error("MusicServiceBrowser", "browseSoundClound fail message:" + error.toString());
                    latch.countDown();
                }
            });
            latch.await();
            // On failure target stays empty, so the caller gets an empty list rather than null.
            mediaItems = target;
        }
        return mediaItems;
    }

    /**
     * static synchronized locks the class, so concurrent 'spotify_sdk' browses run one at a time,
     * while browseSoundCloud takes no lock.
     */
    private static synchronized List<MediaMetadata> browseSpotify(final MetadataRequest request, int index, int count) throws InterruptedException {
        final SpotifyProvider spotify = new SpotifyProvider();
        List<MediaMetadata> mediaItems = null;
        // 'root' returns the root sections without waiting on a latch.
        if (request.id.equals("root")) {
            mediaItems = spotify.getRootSections();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            final List<MediaMetadata> target = new ArrayList<>();
            SpotifyProvider.fetchBrowseItems(request, count, index, new SimpleCallback() {
                @Override
                public void handleInput(Object jsonObject) {
                    // The cast assumes Spotify delivers a JSONObject; the latch is released
                    // even if the cast or parsing throws.
                    try {
                        parseBrowseResult((JSONObject) jsonObject);
                    } finally {
                        latch.countDown();
                    }
                }

                public void parseBrowseResult(JSONObject jsonObject) {
                    // Parsed items are appended to target, which the waiting thread returns once
                    // the latch opens.
                    spotify.parseSearchResults(jsonObject, target);
                    latch.countDown();
                }

                @Override
                public void handleResult(Object error) {
                    // Errors are only logged, and the caller then receives the empty target list.
                    Logger.error("MusicServiceBrowser", "browseSpotify fail message:" + error.toString());
                    latch.countDown();
                }
            });
            latch.await();
            mediaItems = target;
        }
        return mediaItems;
    }

    /**
     * Builds and sends a getMetadata SOAP call for request.id, with paging index and count, to
     * request.uri. Returns the response body object, or null when the transport throws, the
     * response is empty or a SOAP fault comes back.
     */
    private static SoapObject buildMetadataRequest(final MetadataRequest request, int index, int count) {
        SoapObject soap_ret = null;
        // setup envelop
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(110);

        final String authType = request.authType;
        // A header is attached only when authType is set; a null authType sends the call with no
        // credentials header at all.
        if (authType != null) {
            // create credentials header
            Element[] hdr = new Element[1];
            hdr[0] = new Element().createElement(null, "credentials");
            hdr[0].setNamespace("http://www.sonos.com/Services/1.1");
            // This provider's service entry on the selected device supplies the session id or the
            // link token.
            MusicService ms = DeviceManager.getSelectedDevice().getService(request.provider);
            Assertions.assertNotNull(ms);
            // Matching ignores case; 'anonymous' and any unrecognized authType both send an empty
            // credentials element.
            if (authType.equalsIgnoreCase("anonymous")) {
                // anonymous access needs no further credentials
            } else if (authType.equalsIgnoreCase("session_id")) {
                Element tmphdr;
                tmphdr = new Element().createElement(null, "sessionId");
                Assertions.assertNotNull(ms.sessionId);
                tmphdr.addChild(7, ms.sessionId);
                hdr[0].addChild(2, tmphdr);
            } else if (authType.equalsIgnoreCase("device_link")) {
                // loginToken
                Element loginToken = new Element().createElement(null, "loginToken");
                // token
                Element tmphdr = new Element().createElement(null, "token");
                // device_link requires a token; key and householdId are added only when present,
                // so a LinkToken without a private key still yields a loginToken holding just the
                // token.
                Assertions.assertNotNull(ms.linkToken);
                Assertions.assertNotNull(ms.linkToken.getToken());
                tmphdr.addChild(7, ms.linkToken.getToken());
                loginToken.addChild(2, tmphdr);
                // privateKey
                if (!TextUtils.isEmpty(ms.linkToken.getKey())) {
                    tmphdr = new Element().createElement(null, "key");
                    tmphdr.addChild(7, ms.linkToken.getKey());
                    loginToken.addChild(2, tmphdr);
                }
                // householdId
                if (ms.linkCode != null && !TextUtils.isEmpty(ms.linkCode.getHouseholdId())) {
                    tmphdr = new Element().createElement(null, "householdId");
                    tmphdr.addChild(7, ms.linkCode.getHouseholdId());
                    loginToken.addChild(2, tmphdr);
                }

                hdr[0].addChild(2, loginToken);

                // deviceProvider
                tmphdr = new Element().createElement(null, "deviceProvider");
                tmphdr.addChild(7, "Sonos");
                hdr[0].addChild(2, tmphdr);

                // deviceId
                tmphdr = new Element().createElement(null, "deviceId");
                tmphdr.addChild(7, DeviceInfo.getUuid());
                hdr[0].addChild(2, tmphdr);
            }
            envelop.headerOut = hdr;
        }

        SoapObject soap_request = new SoapObject(
                "http://www.sonos.com/Services/1.1", "getMetadata");
        soap_request.addProperty("id", request.id);
        // index and count pass straight through from browse; for example, index 0 and count 100
        // request the first 100 entries.
        soap_request.addProperty("index", index);
        soap_request.addProperty("count", count);
        envelop.setOutputSoapObject(soap_request);
        Logger.debug("MusicServiceBrowser", "Body: " + soap_request.toString());

        envelop.dotNet = true;

        // create transportation
        SoapTransport androidHttpTransport = new SoapTransport(request.uri);
        androidHttpTransport.debug = true;

        // send to server
        try {
            androidHttpTransport.call("\"http://www.sonos.com/Services/1.1#getMetadata\"", envelop);
        } catch (Exception ex) {
            Logger.error("MusicServiceBrowser", "browse music failed: " + ex.getLocalizedMessage());
            return soap_ret;
        }

        try {
            if (envelop.getResponse() == null) return soap_ret;
        } catch (SoapFault soapFault) {
            Logger.error("MusicServiceBrowser", "envelope getResponse failed: ");
            if (soapFault != null) {
                Logger.error("MusicServiceBrowser", "fetch token: " + soapFault.toString());
            }
            return null;
        }

        soap_ret = (SoapObject) envelop.bodyIn;
        Logger.debug("MusicServiceBrowser", "Ret: " + soap_ret.toString());
        return soap_ret;
    }

    /**
     * The if unboxes isCloud, so a null value throws NullPointerException; DeviceException can
     * come only from the cloud branch.
     */
    public static void loadRoot(Boolean isCloud, Callback callback) throws DeviceException {
        if (isCloud) {
            loadCloudRoot(callback);
        } else {
            loadRadio(callback);
        }
    }

    /**
     * Fails fast with DeviceException(0) when no device is selected, before any request is queued.
     */
    private static void loadCloudRoot(final Callback callback) throws DeviceException {
        int start = 0;
        int end = 300;
        String id = "root";
        if (DeviceManager.getInstance().getSelectedDevice() == null) {
            throw new DeviceException(0);
        }
        // start and end become the index and count parameters, so the query reads
        // count=300&id=root&includeFavorite=false&index=0&recursive=true, sent as a POST with no
        // body.
        String url = System.getProperty("o2player.cloud.base", "http://primary.cloud.example") + "/getMetadata?" + "count=" +
                end + "&id=" + id + "&includeFavorite=" + false + "&index=" + start
                + "&recursive=" + true;

        HashMap<String, String> params = new HashMap<>();
        // The device UUID travels as a deviceId header, which also replaces Volley's default
        // headers.
        params.put("deviceId", DeviceInfo.getUuid());
        CloudClient.getInstance().sendJsonRequest(
                url,
                Request.Method.POST,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<MediaMetadata> mediaItems = MediaMetadata.parseJsonContent(response);
                        callback.handleInput(mediaItems);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // handleResult receives the raw VolleyError, not a wrapped Exception.
                        callback.handleResult(volleyError);
                    }
                },
                params);
    }

    public static void loadRadio(final Callback callback) {
        // GET to the radio base, which a system property can override, with no extra headers;
        // caching and retries follow CloudClient's JSON settings.
        String url = System.getProperty("o2player.radio.base", "http://api.deezer.com") + "/radio";
        CloudClient.getInstance().sendJsonRequest(
                url,
                Request.Method.GET,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The radio reply uses a different parser from the cloud root listing.
                        List<MediaMetadata> mediaItems = MediaMetadata.parseOverSeaRadioJsonContent(response);
                        callback.handleInput(mediaItems);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        callback.handleResult(volleyError);
                    }
                },
                null);
    }

}
