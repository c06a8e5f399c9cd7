package com.torvenia.o2player.providers;

import android.os.Parcel;

import com.android.volley.Request;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;

/**
 * A music service the app talks to itself through the service's own web API (the "*_sdk"
 * providers), with the signed-in session that MusicServiceFactory.fromProviderSession turns into
 * a MusicService. Also sends the app's plain web requests through the shared request queue.
 */
public abstract class MusicProvider extends MusicServiceInfo {

    /** Access token of the session. */
    public String category;
    /** Refresh token of the session. */
    public String coverUrl;
    /** Id of the signed-in user. */
    public String quality;
    /** Token type, e.g. "Bearer". */
    public String sortKey;
    /** Seconds the access token stays valid. */
    public int pageSize;

    protected MusicProvider() {
    }

    /**
     * Reads the base fields first, then these five in the exact order and types writeToParcel
     * writes them. Changing one side alone shifts every later value.
     */
    protected MusicProvider(Parcel in) {
        super(in);
        category = in.readString();
        coverUrl = in.readString();
        quality = in.readString();
        sortKey = in.readString();
        pageSize = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(category);
        dest.writeString(coverUrl);
        dest.writeString(quality);
        dest.writeString(sortKey);
        dest.writeInt(pageSize);
    }

    /**
     * The lifetime is kept in pageSize and the token type in sortKey, so both travel in the
     * parcel.
     */
    public void setExpiresIn(int seconds) {
        this.pageSize = seconds;
    }

    public void setTokenType(String tokenType) {
        this.sortKey = tokenType;
    }

    /** Adds the request to the app's shared Volley queue. */
    public static void sendRequest(Request<?> request) {
        RequestQueueManager.getRequestQueue().add(request);
    }

    /** The access token the selected speaker holds for this provider, or null. */
    protected static String accessTokenOf(String provider) {
        // Null when no speaker is selected, when it lacks the provider, or when that service holds
        // no token.
        Device device = DeviceManager.getSelectedDevice();
        MusicService service = device == null ? null : device.getService(provider);
        return service == null ? null : service.getmAccessToken();
    }

    /** Appends query parameters to a URL that may already have some. */
    protected static String withQuery(String url, String query) {
        // A "?" anywhere in the URL makes this an extra parameter: ".../me/tracks" with "limit=20"
        // gives ".../me/tracks?limit=20", and ".../x?a=1" gives ".../x?a=1&limit=20".
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
