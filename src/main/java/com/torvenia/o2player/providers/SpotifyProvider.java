package com.torvenia.o2player.providers;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Spotify account signed in from the app (provider "spotify_sdk"): browses and searches
 * through Spotify's web API, sending the session's access token as a Bearer token.
 */
public class SpotifyProvider extends MusicProvider {

    private static final String TAG = "SpotifyProvider";
    private static final String PROVIDER = "spotify_sdk";

    /** Setting read at each request: the web API's base address. */
    public static final String BASE_PROPERTY = "o2player.spotify.base";

    /** Title and API path of each root section. */
    private static final String[][] ROOT_SECTIONS = {
            {"Featured playlists", "/browse/featured-playlists"},
            {"New releases", "/browse/new-releases"},
            {"My playlists", "/me/playlists"},
            {"Saved tracks", "/me/tracks"},
    };

    public static final Creator<SpotifyProvider> CREATOR = new Creator<SpotifyProvider>() {
        @Override
        public SpotifyProvider createFromParcel(Parcel source) {
            return new SpotifyProvider(source);
        }

        @Override
        public SpotifyProvider[] newArray(int size) {
            return new SpotifyProvider[size];
        }
    };

    public SpotifyProvider() {
    }

    private SpotifyProvider(Parcel in) {
        super(in);
    }

    private static String apiBase() {
        // When the property is unset, requests go to the public v1 API.
        return System.getProperty(BASE_PROPERTY, "https://api.spotify.com/v1");
    }

    /** The root sections; each carries in browsUrl the address that lists it. */
    public List<MediaMetadata> getRootSections() {
        List<MediaMetadata> sections = new ArrayList<MediaMetadata>();
        for (String[] section : ROOT_SECTIONS) {
            MediaMetadata media = newMedia();
            // The id is the bare path, which fetchBrowseItems appends to the base when extraInfo
            // is empty.
            media.setMeidaId(section[1]);
            media.setTitle(section[0]);
            media.setItemType("container");
            media.setCanEnumerate(true);
            media.browsUrl = apiBase() + section[1];
            sections.add(media);
        }
        return sections;
    }

    /**
     * Lists count items from index of the container the request names (its extraInfo holds the
     * browse address). The callback gets the reply's JSONObject, or the error.
     */
    public static void fetchBrowseItems(MetadataRequest request, int count, int index, Callback<Object, Object> callback) {
        String url = TextUtils.isEmpty(request.extraInfo) ? apiBase() + request.id : request.extraInfo;
        get(withQuery(url, "limit=" + count + "&offset=" + index), accessTokenOf(PROVIDER), callback);
    }

    /**
     * Searches the service for term (tracks, artists, albums or playlists by type), limit results
     * from offset; the reply holds one page object per searched type, e.g. "tracks".
     */
    public static void search(MusicService service, SearchType type, String term, int limit, int offset,
                              Callback<? super JSONObject, ? super Exception> callback) {
        // TRACK, and any type not named below, searches tracks; RADIO searches playlists.
        String kind = "track";
        if (type == SearchType.ARTIST) {
            kind = "artist";
        } else if (type == SearchType.ALBUM) {
            kind = "album";
        } else if (type == SearchType.PLAYLIST || type == SearchType.RADIO) {
            kind = "playlist";
        }
        get(apiBase() + "/search?q=" + Uri.encode(term) + "&type=" + kind + "&limit=" + limit + "&offset=" + offset,
                service.getmAccessToken(), callback);
    }

    /** Lists the albums of an artist found by search, limit results from offset. */
    public static void searchAlbumsByArtist(MusicService service, MediaMetadata artist, int limit, int offset,
                                            Callback<? super JSONObject, ? super Exception> callback) {
        // Without the provider id, the part after the last colon of the URI is used:
        // "spotify:artist:abc" gives "abc". A URI without a colon is used whole.
        String id = artist.providerMediaId;
        if (TextUtils.isEmpty(id)) {
            id = artist.getMeidaId().substring(artist.getMeidaId().lastIndexOf(':') + 1);
        }
        get(apiBase() + "/artists/" + id + "/albums?limit=" + limit + "&offset=" + offset,
                service.getmAccessToken(), callback);
    }

    /**
     * Adds the items of a browse reply: a page object with "items", or an object holding one
     * (e.g. "playlists", "albums"). Saved and playlist entries wrap their track or album.
     */
    public void parseSearchResults(JSONObject json, List<MediaMetadata> target) {
        JSONObject page = json;
        Iterator<String> keys = json.keys();
        // Stops at the first child with "items"; any other pages in the reply are ignored.
        while (!page.has("items") && keys.hasNext()) {
            JSONObject child = json.optJSONObject(keys.next());
            if (child != null && child.has("items")) {
                page = child;
            }
        }
        // When no page has items, nothing is added.
        JSONArray items = page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries without a type are saved or playlist entries, so their track is parsed
            // instead, or their album when there is no track. An entry with neither is skipped.
            if (item != null && !item.has("type")) {
                item = item.has("track") ? item.optJSONObject("track") : item.optJSONObject("album");
            }
            if (item == null) {
                continue;
            }
            // A bad item is logged and skipped; the rest are still added.
            try {
                target.add(parseItem(item));
            } catch (JSONException e) {
                Logger.error(TAG, "parseSearchResults: " + e.getMessage());
            }
        }
    }

    /** One track, album, playlist or artist of the web API. */
    public MediaMetadata parseItem(JSONObject item) throws JSONException {
        MediaMetadata media = newMedia();
        // A missing type is treated as a track.
        String type = item.optString("type", "track");
        media.setMeidaId(item.optString("uri"));
        media.providerMediaId = item.optString("id");
        media.setTitle(item.optString("name"));
        media.setItemType(type);
        JSONArray artists = item.optJSONArray("artists");
        if (artists != null && artists.length() > 0) {
            // Only the first artist is kept.
            media.setArtist(artists.getJSONObject(0).optString("name"));
        }
        JSONObject album = item.optJSONObject("album");
        if (album != null) {
            media.setAlbum(album.optString("name"));
        }
        // The item's own images come first, then the album's. Only the first image's address is
        // kept.
        JSONArray images = item.has("images") ? item.optJSONArray("images")
                : album != null ? album.optJSONArray("images") : null;
        if (images != null && images.length() > 0) {
            media.setAlbumArtURI(images.getJSONObject(0).optString("url"));
        }
        // Milliseconds become whole seconds, rounded down: 215999 gives 215. A missing duration
        // gives 0.
        media.setDuration(item.optLong("duration_ms") / 1000);
        boolean track = "track".equals(type);
        media.setCanPlay(track);
        media.setCanEnumerate(!track);
        if (!track) {
            JSONObject tracks = item.optJSONObject("tracks");
            String href = item.optString("href");
            // Albums and playlists carry their tracks' address. Otherwise it is built from href,
            // so an artist gives <href>/albums; with no href either, browsUrl is just "/albums" or
            // "/tracks".
            if (tracks != null && tracks.has("href")) {
                media.browsUrl = tracks.getString("href");
            } else {
                media.browsUrl = href + ("artist".equals(type) ? "/albums" : "/tracks");
            }
        }
        return media;
    }

    private static MediaMetadata newMedia() {
        MediaMetadata media = new MediaMetadata();
        media.setProvider(PROVIDER);
        media.setServiceId(PROVIDER);
        media.stardard = PROVIDER;
        return media;
    }

    private static void get(String url, final String token, final Callback<? super JSONObject, ? super Exception> callback) {
        Logger.debug(TAG, "GET " + url);
        sendRequest(new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.handleInput(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.handleResult(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // With no token, the request goes without an Authorization header. The map is
                // built anew on each call.
                if (!TextUtils.isEmpty(token)) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        });
    }
}
