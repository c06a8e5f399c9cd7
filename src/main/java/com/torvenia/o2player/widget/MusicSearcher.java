/*
 * Routes an online music search to one of several providers by the service's provider string and
 * turns each provider's raw reply into a list of MediaMetadata handed to one shared Callback,
 * where handleInput receives results and handleResult receives an Exception. Baidu replies are
 * converted field by field, Spotify and SoundCloud JSON is parsed item by item through a provider
 * instance, and Sonos SOAP replies go through MediaMetadata.parseSoapContent. Every call is
 * asynchronous, so the callback fires later from the provider's own callback, and on some parse
 * failures it is never called.
 */
package com.torvenia.o2player.widget;

import android.app.Activity;

import com.baidu.music.model.Music;
import com.baidu.music.model.SearchSceneResult;
import com.baidu.music.onlinedata.SceneManager;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.torvenia.o2player.providers.BaiduMusicProvider;
import com.torvenia.o2player.providers.SoundCloudProvider;
import com.torvenia.o2player.providers.SpotifyProvider;
import com.torvenia.o2player.woker.cloud.sonos.SonosSearcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 在线音乐搜索的封装，为了不同的搜搜回调可以共用一个接口
 */
public class MusicSearcher {

    /**
     * Provider names are compared ignoring case; Baidu ignores page and prePate, and any provider
     * other than the three named ones, including unknown strings, is searched through Sonos.
     */
    public static void search(Activity activity, final MusicService service, final SearchType type, String term, final int page, int prePate, final Callback<List<MediaMetadata>, Exception> callback) {
	if("baidu".equalsIgnoreCase(service.getProvider())) {
	    MusicSearcher.searchBaidu(activity, service, type, term, callback);
	}else if("spotify_sdk".equalsIgnoreCase(service.getProvider())) {
	    MusicSearcher.searchSpotify(service, type, term, page, prePate, callback);
	}else if("soundcloud_sdk".equalsIgnoreCase(service.getProvider())) {
	    MusicSearcher.searchSoundCloud(service, type, term, page, prePate, callback);
	}else {
	    MusicSearcher.searchSonos(service, type, term, callback);
	}
    }

    public static void loadRelated(MediaMetadata media, int page, int prePage, final Callback<List<MediaMetadata>, Exception> callback) {
	// The service comes from the currently selected device, looked up by the media's provider;
	// only spotify_sdk leads to a request, and for every other provider the callback is never
	// invoked.
	MusicService service = DeviceManager.getSelectedDevice().getService(media.getProvider());

	if("spotify_sdk".equalsIgnoreCase(service.getProvider())) {
	    MusicSearcher.loadSpotifyRelated(service, media, page, prePage, callback);
	}else if("soundcloud_sdk".equalsIgnoreCase(service.getProvider())) {
	    // soundCloud 无相关搜索
	}
    }

    private static void searchBaidu(Activity activity, final MusicService service, final SearchType type, String term, final Callback<List<MediaMetadata>, Exception> callback) {
	// RADIO and ARTIST are refused at once with an Exception through handleResult, before any
	// request is sent.
	if(type.equals(SearchType.RADIO)) {
	    callback.handleResult(new Exception("baidu can not search Radio"));
	    return;
	}else if(type.equals(SearchType.ARTIST)) {
	    callback.handleResult(new Exception("baidu can not search Artist"));
	    return;
	}
	BaiduMusicProvider.getInstance().fetchScenes(activity, term, new SceneManager.SearchCallback() {

	    @Override
	    public void onSearchResult(SearchSceneResult searchSceneResult) {
		// An unavailable or null result and a result without music entries both report an
		// Exception; the listMedea null check cannot fail here because convertBaiduMusic only
		// returns null for a null list.
		if(searchSceneResult != null && searchSceneResult.isAvailable()) {
		    if(searchSceneResult.mMusics != null) {
			List<MediaMetadata> listMedea = convertBaiduMusic(searchSceneResult.mMusics);
			if(listMedea != null) {
			    callback.handleInput(listMedea);
			}
		    }else {
			callback.handleResult(new Exception("百度搜索回调 music 内容为空"));
		    }

		}else {
		    callback.handleResult(new Exception("百度搜索回调 searchSceneResult.isAvailable"));
		}
	    }
	});
    }

    private static void searchSonos(final MusicService service, SearchType type, String term, final Callback<List<MediaMetadata>, Exception> callback) {
	SonosSearcher.search(service, type, term, new SonosSearcher.Callback() {

	    @Override
	    public void onResult(SoapObject object) {
		// A null SOAP reply is reported as an error; otherwise the searchResult element is parsed
		// with the service's provider name.
		if(object == null) {
		    callback.handleResult(new Exception("the return SoapObject could not be null"));
		}else {
		    callback.handleInput(MediaMetadata.parseSoapContent(service.getProvider(), object, "searchResult"));
		}
	    }
	});

    }

    private static void searchSoundCloud(final MusicService service, final SearchType type, String term, int page, int prePate, final Callback<List<MediaMetadata>, Exception> callback) {
	SoundCloudProvider.search(service, type, term, page, prePate, new SimpleCallback<Object, Exception>() {

	    @Override
	    public void handleInput(Object result) {
		super.handleInput(result);
		List<MediaMetadata> medias = new ArrayList<MediaMetadata>();
		// Only TRACK searches are parsed; ARTIST or any other type still calls handleInput, with
		// an empty list.
		if(type.equals(SearchType.TRACK)) {
		    collectSoundCloudTracks(result, medias);
		}else if(type.equals(SearchType.ARTIST)) {

		}
		callback.handleInput(medias);
	    }

	    @Override
	    public void handleResult(Exception result) {
		super.handleResult(result);
		callback.handleResult(result);
	    }
	});
    }

    private static void searchSpotify(final MusicService service, final SearchType type, String term, int page, int prePate, final Callback<List<MediaMetadata>, Exception> callback) {
	SpotifyProvider.search(service, type, term, page, prePate, new SimpleCallback<JSONObject, Exception>() {

	    @Override
	    public void handleResult(Exception result) {
		super.handleResult(result);
		callback.handleResult(result);
	    }

	    @Override
	    public void handleInput(JSONObject result) {
		super.handleInput(result);
		SpotifyProvider provider = new SpotifyProvider();
		try {
		    JSONObject tracks = null;
		    // tracks stays null for any type other than TRACK or ARTIST, and then nothing is
		    // parsed.
		    if(type.equals(SearchType.TRACK))
			tracks = result.getJSONObject("tracks");
		    else if(type.equals(SearchType.ARTIST)) {
			tracks = result.getJSONObject("artists");
		    }
		    // When the section or its items array is missing, no callback is made; a JSONException
		    // is only printed, so the caller also hears nothing then.
		    if(tracks != null && tracks.has("items")) {
			JSONArray items = tracks.getJSONArray("items");

			List<MediaMetadata> medias = parseSpotifyTracks(items, provider);
			callback.handleInput(medias);
		    }
		}catch(JSONException e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    private static void loadSpotifyRelated(MusicService service, MediaMetadata media, int page, int prePate, final Callback<List<MediaMetadata>, Exception> callback) {
	final SpotifyProvider provider = new SpotifyProvider();

	SpotifyProvider.searchAlbumsByArtist(service, media, page, prePate, new SimpleCallback<JSONObject, Exception>() {

	    @Override
	    public void handleResult(Exception result) {
		// Errors from the album request are not forwarded, so the caller's callback stays silent
		// on failure.
		super.handleResult(result);
	    }

	    @Override
	    public void handleInput(JSONObject result) {
		super.handleInput(result);
		// The reply's top-level items array holds the albums; each is parsed like a search item by
		// provider.parseItem.
		if(result.has("items")) {

		    try {
			JSONArray items = result.getJSONArray("items");
			List<MediaMetadata> medias = parseSpotifyTracks(items, provider);
			callback.handleInput(medias);
		    }catch(JSONException e) {
			e.printStackTrace();
		    }

		}
	    }
	});
    }

    /**
     * Parses items in array order; a JSONException on any item aborts the whole list and
     * propagates to the caller.
     */
    private static List<MediaMetadata> parseSpotifyTracks(JSONArray jArray, SpotifyProvider provider) throws JSONException {
	List<MediaMetadata> tracks = new ArrayList<MediaMetadata>();
	for(int i = 0; i < jArray.length(); i++) {
	    MediaMetadata track = parseSpotifyTrack(jArray.getJSONObject(i), provider);
	    tracks.add(track);
	}
	return tracks;
    }

    private static MediaMetadata parseSpotifyTrack(JSONObject jObject, SpotifyProvider provider) throws JSONException {
	MediaMetadata media = provider.parseItem(jObject);
	return media;
    }

    private static List<MediaMetadata> convertBaiduMusic(List<Music> musicList) {
	// Returns null only for a null list; otherwise each Music becomes a track whose provider,
	// service id and stardard are all baidu and whose mId serves as both media id and
	// providerMediaId.
	List<MediaMetadata> listMedea = null;
	if(musicList != null) {
	    listMedea = new ArrayList<MediaMetadata>();
	    for(Music music : musicList) {
		MediaMetadata media = new MediaMetadata();
		media.setProvider("baidu");
		media.setMeidaId(music.mId);
		media.setItemType("track");
		media.setArtist(music.mArtist);
		media.stardard = "baidu";
		media.setTitle(music.mTitle);
		media.providerMediaId = music.mId;
		media.setServiceId("baidu");
		listMedea.add(media);
	    }
	}
	return listMedea;
    }

    /**
     * soundCloud music 解析
     * 
     * @param result
     * @param soundCloudMusicMedias
     */
    private static List<MediaMetadata> collectSoundCloudTracks(Object result, List<MediaMetadata> soundCloudMusicMedias) {

	// Accepts either a bare JSONArray of tracks or a JSONObject with a tracks array; any other
	// non-array result is cast to JSONObject. Tracks are appended to the given list, and a
	// JSONException stops the loop but keeps the tracks added before it.
	SoundCloudProvider provider = new SoundCloudProvider();
	try {
	    if(result instanceof JSONArray) {
		JSONArray array = (JSONArray) result;
		for(int j = 0; j < array.length(); ++j) {
		    MediaMetadata mediaMetadata = parseSoundCloudTrack(array.getJSONObject(j), provider);
		    soundCloudMusicMedias.add(mediaMetadata);
		}
	    }else {
		JSONObject obj = (JSONObject) result;
		JSONArray array = null;
		if(obj.has("tracks")) {
		    array = obj.getJSONArray("tracks");
		    for(int l = 0; l < array.length(); l++) {
			JSONObject object = array.getJSONObject(l);
			MediaMetadata mediaMetadata = parseSoundCloudTrack(object, provider);
			soundCloudMusicMedias.add(mediaMetadata);
		    }
		}
	    }
	}catch(JSONException e) {
	    e.printStackTrace();
	}

	return soundCloudMusicMedias;
    }

    public static MediaMetadata parseSoundCloudTrack(JSONObject jobj, SoundCloudProvider provider) throws JSONException {
	String source = null;
	String imageUri = null;
	String parentImageUri = null;
	String title = jobj.has("title") ? jobj.getString("title") : null;
	if(jobj.has("id")) {
	    String id = jobj.getString("id");
	    // The source is the tracks stream path on the SoundCloud API built from the id, so id 123
	    // gives a source ending in tracks/123/stream; without an id the source stays null.
	    source = "https://api.soundcloud.com/tracks/" + id + "/stream";
	}
	String type = null;
	if(jobj.has("kind")) {
	    type = jobj.getString("kind");
	    // For a playlist the parent URI is its uri plus a client_id query and the artwork comes
	    // from the first track, if any; a track uses its own artwork_url; other kinds get no image
	    // and no parent URI.
	    if(type.equals("playlist")) {
		if(jobj.has("uri"))
		    parentImageUri = jobj.getString("uri") + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
		if(jobj.has("tracks")) {
		    JSONArray tracksArray = jobj.getJSONArray("tracks");
		    if(tracksArray.length() > 0) {
			JSONObject firstTrackObj = tracksArray.getJSONObject(0);
			if(firstTrackObj.has("artwork_url"))
			    imageUri = firstTrackObj.getString("artwork_url");
		    }
		}
	    }else if(type.equals("track")) {
		if(jobj.has("artwork_url"))
		    imageUri = jobj.getString("artwork_url");
	    }
	}

	// Missing fields stay null and are passed to createMediaMetadata as null.
	MediaMetadata mediaMetadata = provider.createMediaMetadata(source, parentImageUri, type, title);
	mediaMetadata.setAlbumArtURI(imageUri);
	mediaMetadata.stardard = "soundcloud_sdk";
	// 借用var ,存储myMedia Id
	mediaMetadata.providerMediaId = source;
	return mediaMetadata;
    }

}
