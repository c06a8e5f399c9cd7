/*
 * Builds SoundCloud web API addresses for a user's library sections, for browse pages and for
 * searches, sends them as Volley GET requests and turns the replies into MediaMetadata items.
 * getUserSections makes the root items, and their browsUrl is what fetchBrowseItems later pages
 * through with limit and offset; parseTracks then converts the reply it delivers. Every request
 * goes through get, which parses the body and passes a JSON object or array to handleInput and any
 * failure to handleResult. The base address is read from a system property on each call, and the
 * OAuth token is added as a query parameter only when one is present.
 */
package com.torvenia.o2player.providers;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.model.Constants;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.torvenia.o2player.widget.MusicSearcher;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The SoundCloud account signed in from the app (provider "soundcloud_sdk"): lists the user's
 * sections, browses them and searches through SoundCloud's web API with the session's OAuth token.
 */
public class SoundCloudProvider extends MusicProvider {

    private static final String TAG = "SoundCloudProvider";
    /**
     * Used both as the provider and as the service id of every item this class creates, and as the
     * key for the session token in fetchBrowseItems.
     */
    private static final String PROVIDER = "soundcloud_sdk";

    /** Setting read at each request: the web API's base address. */
    public static final String BASE_PROPERTY = "o2player.soundcloud.base";

    /** Paths of the sections named by Constants.categoryNames, in the same order; %s is the user. */
    private static final String[] SECTION_PATHS = {
            "/%s/favorites", "/%s/playlists", "/%s/tracks", "/tracks", "/playlists"
    };

    /**
     * Rebuilds a provider from a Parcel through the private constructor, which hands the Parcel to
     * MusicProvider's own constructor.
     */
    public static final Creator<SoundCloudProvider> CREATOR = new Creator<SoundCloudProvider>() {
        @Override
        public SoundCloudProvider createFromParcel(Parcel source) {
            return new SoundCloudProvider(source);
        }

        @Override
        public SoundCloudProvider[] newArray(int size) {
            return new SoundCloudProvider[size];
        }
    };

    public SoundCloudProvider() {
    }

    private SoundCloudProvider(Parcel in) {
        super(in);
    }

    private static String apiBase() {
        // Read again on every call, so setting the property changes the address of all later
        // requests; when it is unset the public API host is used.
        return System.getProperty(BASE_PROPERTY, "https://api.soundcloud.com");
    }

    /**
     * The root sections of the user's library; each carries in browsUrl the address that lists it.
     * Without a user id the signed-in user ("me") is meant.
     */
    public List<MediaMetadata> getUserSections(String userId) {
        // A null or empty id gives "me", and any other id gives "users/<id>"; with id 42 the
        // favourites path becomes "/users/42/favorites".
        String user = TextUtils.isEmpty(userId) ? "me" : "users/" + userId;
        List<MediaMetadata> sections = new ArrayList<MediaMetadata>();
        // The loop stops at the shorter of the two arrays, so a name with no matching path, or a
        // path with no matching name, produces no section.
        for (int i = 0; i < Constants.categoryNames.length && i < SECTION_PATHS.length; i++) {
            String name = Constants.categoryNames[i];
            // Only the entry named "favorites" keeps its own type; every other section is a
            // "container", and because neither is "track", createMediaMetadata marks each section
            // as browsable and not playable.
            String type = name.equals("favorites") ? "favorites" : "container";
            sections.add(createMediaMetadata(name, apiBase() + String.format(SECTION_PATHS[i], user), type, name));
        }
        return sections;
    }

    /**
     * Lists count items from index of the section or playlist the request names (its extraInfo
     * holds the browse address). The callback gets the parsed JSON array or object, or the error.
     */
    public static void fetchBrowseItems(MetadataRequest request, int count, int index, Callback<Object, Object> callback) {
        // With no browse address in extraInfo the request id is put after the base. The query
        // begins with limit and offset, and tokenQuery appends "&oauth_token=…" only when a token
        // exists; count 20, index 40 and token "abc" give "limit=20&offset=40&oauth_token=abc".
        String url = TextUtils.isEmpty(request.extraInfo) ? apiBase() + "/" + request.id : request.extraInfo;
        get(withQuery(url, "limit=" + count + "&offset=" + index + tokenQuery(accessTokenOf(PROVIDER))), callback);
    }

    /**
     * Searches tracks (users for ARTIST, playlists for ALBUM and PLAYLIST) matching term, limit
     * results from offset.
     */
    public static void search(MusicService service, SearchType type, String term, int limit, int offset,
                              Callback<Object, ? super Exception> callback) {
        // Tracks are the default, so any search type other than ARTIST, ALBUM or PLAYLIST searches
        // tracks.
        String path = "/tracks";
        if (type == SearchType.ARTIST) {
            path = "/users";
        } else if (type == SearchType.ALBUM || type == SearchType.PLAYLIST) {
            // Albums and playlists share the "/playlists" endpoint, so both return playlist
            // objects.
            path = "/playlists";
        }
        get(apiBase() + path + "?q=" + Uri.encode(term) + "&limit=" + limit + "&offset=" + offset
                + tokenQuery(service.getmAccessToken()), callback);
    }

    /** Adds the items of a browse reply (an array, a playlist's "tracks" or a page's "collection"). */
    public void parseTracks(Object json, List<MediaMetadata> target) {
        // Any JSONException below is logged and swallowed, so target keeps the items added before
        // the failure and the caller gets no error.
        try {
            JSONArray items = null;
            if (json instanceof JSONArray) {
                items = (JSONArray) json;
            } else if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                // A playlist object holds its tracks under "tracks", and a paged reply holds its
                // items under "collection". getJSONArray throws when "tracks" is not an array,
                // while optJSONArray gives null when "collection" is missing, so an object with
                // neither key adds nothing.
                items = object.has("tracks") ? object.getJSONArray("tracks") : object.optJSONArray("collection");
            }
            // items is still null for null or any input that is neither an array nor an object,
            // and then the loop adds nothing.
            for (int i = 0; items != null && i < items.length(); i++) {
                // An element that is not a JSON object throws here; earlier elements stay in
                // target and the rest are skipped.
                target.add(MusicSearcher.parseSoundCloudTrack(items.getJSONObject(i), this));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "parseTracks: " + e.getMessage());
        }
    }

    /**
     * One item: source is its id and stream address, browseUrl the address listing its children
     * (for a playlist), type SoundCloud's kind ("track", "playlist").
     */
    public MediaMetadata createMediaMetadata(String source, String browseUrl, String type, String title) {
        MediaMetadata media = new MediaMetadata();
        media.setProvider(PROVIDER);
        media.setServiceId(PROVIDER);
        // The same source string serves as both the media id and the stream address.
        media.setMeidaId(source);
        media.audioUrl = source;
        media.browsUrl = browseUrl;
        media.setItemType(type);
        media.setTitle(title);
        // Only the type "track" can be played, and every other type, sections and playlists
        // included, can be enumerated, so each item is exactly one of the two.
        media.setCanPlay("track".equals(type));
        media.setCanEnumerate(!"track".equals(type));
        return media;
    }

    private static String tokenQuery(String token) {
        // Returns an empty string for a null or empty token, so no oauth_token parameter is sent.
        // The leading "&" means the result must follow a query that already has a parameter, which
        // both callers ensure.
        return TextUtils.isEmpty(token) ? "" : "&oauth_token=" + Uri.encode(token);
    }

    private static void get(String url, final Callback<Object, ? super Exception> callback) {
        // The query is cleared before logging, so the oauth_token and the search term are not
        // written to the log.
        Logger.debug(TAG, "GET " + Uri.parse(url).buildUpon().clearQuery().build());
        sendRequest(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Object json;
                try {
                    // nextValue parses only the first JSON value in the body; a body that is not
                    // JSON ends up in handleResult through the catch.
                    json = new JSONTokener(response).nextValue();
                } catch (JSONException e) {
                    callback.handleResult(e);
                    return;
                }
                // A reply that parses to a bare string, number, boolean or JSON null is reported
                // as a failure, so handleInput only ever receives a JSONObject or a JSONArray.
                if (json instanceof JSONObject || json instanceof JSONArray) {
                    callback.handleInput(json);
                } else {
                    callback.handleResult(new JSONException("not a JSON object or array"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and HTTP error statuses go to the same handleResult as parse
                // failures, so the callback cannot tell them apart by the method called.
                callback.handleResult(error);
            }
        }));
    }
}
