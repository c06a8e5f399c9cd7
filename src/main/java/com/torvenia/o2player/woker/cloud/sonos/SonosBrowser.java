package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.exception.DevcieException;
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
import org.ksoap2.serialization.g;
import org.ksoap2.serialization.i;

public class SonosBrowser {

    /**
     * Blocks the calling thread. The result is null for unknown third-party providers, on
     * interruption, or when the SOAP call fails.
     */
    public static List<MediaMetadata> browse(final MetadataRequest request, int index, int count) {
        Assertions.assertNotNull(request);
        List<MediaMetadata> mediaItems = null;

        // Throws if authType is null, although buildMetadataRequest allows a null authType.
        if (request.authType.equals("third_party")) {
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
            g soap_ret = buildMetadataRequest(request, index, count);
            mediaItems = MediaMetadata.parseSoapContent(request.provider, soap_ret, "getMetadataResult");
        }
        return mediaItems;
    }

    /**
     * Root comes straight from the provider; other ids block on a latch until the async fetch
     * reports, and an error yields an empty list.
     */
    private static List<MediaMetadata> browseSoundCloud(final MetadataRequest request, int index, int count) throws InterruptedException {
        final SoundCloudProvider soundCloud = new SoundCloudProvider();
        List<MediaMetadata> mediaItems = null;
        if (request.id.equals("root")) {
            mediaItems = soundCloud.getUserSections(request.userId);
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            final List<MediaMetadata> target = new ArrayList<>();
            SoundCloudProvider.fetchBrowseItems(request, count, index, new SimpleCallback<Object, Object>() {
                @Override
                public void handleInput(Object jsonObject) {
                    soundCloud.parseTracks(jsonObject, target);
                    latch.countDown();
                }
                @Override
                public void handleResult(Object error) {
                    Logger.error("MusicServiceBrowser", "browseSoundClound fail message:" + error.toString());
                    latch.countDown();
                }
            });
            // Waits with no timeout; if the provider never calls back, this thread hangs.
            latch.await();
            mediaItems = target;
        }
        return mediaItems;
    }

    /**
     * Synchronized, so only one Spotify browse runs at a time across all callers.
     */
    private static synchronized List<MediaMetadata> browseSpotify(final MetadataRequest request, int index, int count) throws InterruptedException {
        final SpotifyProvider spotify = new SpotifyProvider();
        List<MediaMetadata> mediaItems = null;
        if (request.id.equals("root")) {
            mediaItems = spotify.getRootSections();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            final List<MediaMetadata> target = new ArrayList<>();
            SpotifyProvider.fetchBrowseItems(request, count, index, new SimpleCallback() {
                @Override
                public void handleInput(Object jsonObject) {
                    // The cast assumes Spotify delivers a JSONObject; any other type throws before
                    // countDown and leaves await blocked.
                    parseBrowseResult((JSONObject) jsonObject);
                }

                public void parseBrowseResult(JSONObject jsonObject) {
                    spotify.parseSearchResults(jsonObject, target);
                    latch.countDown();
                }

                @Override
                public void handleResult(Object error) {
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
     * Returns the parsed getMetadata reply, or null on transport failure, empty reply or SOAP
     * fault.
     */
    private static g buildMetadataRequest(final MetadataRequest request, int index, int count) {
        g soap_ret = null;
        // setup envelop
        i envelop = new i(110);

        final String authType = request.authType;
        if (authType != null) {
            // create credentials header
            org.a.b.a[] hdr = new org.a.b.a[1];
            hdr[0] = new org.a.b.a().a(null, "credentials");
            hdr[0].a("http://www.sonos.com/Services/1.1");
            // Requires a selected device that knows this provider; getSelectedDevice is called
            // statically here.
            MusicService ms = DeviceManager.getSelectedDevice().getMusicService(request.provider);
            Assertions.assertNotNull(ms);
            // Anonymous access sends an empty credentials header; any unrecognised authType does
            // the same.
            if (authType.equalsIgnoreCase("anonymous")) {
                // anonymous access needs no further credentials
            } else if (authType.equalsIgnoreCase("session_id")) {
                org.a.b.a tmphdr;
                tmphdr = new org.a.b.a().a(null, "sessionId");
                Assertions.assertNotNull(ms.sessionId);
                tmphdr.a(7, ms.sessionId);
                hdr[0].a(2, tmphdr);
            } else if (authType.equalsIgnoreCase("device_link")) {
                // loginToken
                org.a.b.a loginToken = new org.a.b.a().a(null, "loginToken");
                // token
                org.a.b.a tmphdr = new org.a.b.a().a(null, "token");
                Assertions.assertNotNull(ms.linkToken);
                Assertions.assertNotNull(ms.linkToken.getToken());
                tmphdr.a(7, ms.linkToken.getToken());
                loginToken.a(2, tmphdr);
                // privateKey
                if (!TextUtils.isEmpty(ms.linkToken.getKey())) {
                    tmphdr = new org.a.b.a().a(null, "key");
                    tmphdr.a(7, ms.linkToken.getKey());
                    loginToken.a(2, tmphdr);
                }
                // householdId
                if (!TextUtils.isEmpty(ms.linkCode.getHouseholdId())) {
                    tmphdr = new org.a.b.a().a(null, "householdId");
                    tmphdr.a(7, ms.linkCode.getHouseholdId());
                    loginToken.a(2, tmphdr);
                }

                hdr[0].a(2, loginToken);

                // deviceProvider
                tmphdr = new org.a.b.a().a(null, "deviceProvider");
                tmphdr.a(7, "Sonos");
                hdr[0].a(2, tmphdr);

                // deviceId
                tmphdr = new org.a.b.a().a(null, "deviceId");
                tmphdr.a(7, DeviceInfo.getUuid());
                hdr[0].a(2, tmphdr);
            }
            envelop.d = hdr;
        }

        g soap_request = new g(
                "http://www.sonos.com/Services/1.1", "getMetadata");
        soap_request.b("id", request.id);
        // index and count are the paging window: count items starting at index.
        soap_request.b("index", index);
        soap_request.b("count", count);
        envelop.a(soap_request);
        Logger.debug("MusicServiceBrowser", "Body: " + soap_request.toString());

        envelop.o = true;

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
            if (envelop.a() == null) return soap_ret;
        } catch (SoapFault soapFault) {
            Logger.error("MusicServiceBrowser", "envelope getResponse failed: ");
            if (soapFault != null) {
                Logger.error("MusicServiceBrowser", "fetch token: " + soapFault.toString());
            }
            return null;
        }

        soap_ret = (g) envelop.a;
        Logger.debug("MusicServiceBrowser", "Ret: " + soap_ret.toString());
        return soap_ret;
    }

    public static void loadRoot(Boolean isCloud, Callback callback) throws DevcieException {
        if (isCloud) {
            loadCloudRoot(callback);
        } else {
            loadRadio(callback);
        }
    }

    /**
     * Fetches the cloud root tree recursively, up to 300 items from index 0, sending the device
     * UUID as a header.
     */
    private static void loadCloudRoot(final Callback callback) throws DevcieException {
        int start = 0;
        int end = 300;
        String id = "root";
        if (DeviceManager.getInstance().getSelectedDevice() == null) {
            // Fails early, before any network call, when no device is selected.
            throw new DevcieException(0);
        }
        String url = "http://primary.cloud.example/getMetadata?" + "count=" +
                end + "&id=" + id + "&includeFavorite=" + false + "&index=" + start
                + "&recursive=" + true;

        HashMap<String, String> params = new HashMap<>();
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
                        callback.handleResult(volleyError);
                    }
                },
                params);
    }

    public static void loadRadio(final Callback callback) {
        String url = "http://api.deezer.com/radio";
        CloudClient.getInstance().sendJsonRequest(
                url,
                Request.Method.GET,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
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
