/*
 * Holds a scene search response: scene lists, tracks, albums and artists taken from
 * "result.scene_info". ListParser parses each of these only when its key is present. parse acts
 * only when "error_code" is 22000, and any other code leaves every list as it was.
 * calculateMemSize sums the scene id and title lengths and the estimates of entries in the parsed
 * lists, guarded by emptiness checks.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSceneResult extends BaseObject {
	public String mSceneId;
	public String mSceneTitle;

	public List<SceneInfo> mSceneInfos;
	
	/**
	 * Starts empty so that addItem and getItems work before parse; it is replaced when "song_list"
	 * is present.
	 */
	public List<Music> mMusics = new ArrayList<Music>();
	
	public List<Album> mAlbums;
	public List<Artist> mArtists;

	public void addItem(Music item) {
		mMusics.add(item);
	}

	public List<Music> getItems() {
		return mMusics;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		size += mSceneId == null ? 0 : mSceneId.length();
		size += mSceneTitle == null ? 0 : mSceneTitle.length();
		if (!CollectionUtils.isEmpty(mSceneInfos)) {
			SceneInfo sceneInfo = null;
			for (Iterator<SceneInfo> iterator = mSceneInfos.iterator(); iterator
					.hasNext();) {
				sceneInfo = (SceneInfo) iterator.next();
				if (sceneInfo != null) {
					size += sceneInfo.calculateMemSize();
				}
			}

			if (!CollectionUtils.isEmpty(mMusics)) {
				Music music = null;
				for (Iterator<Music> iterator = mMusics.iterator(); iterator
						.hasNext();) {
					music = iterator.next();
					if (music != null) {
						size += music.calculateMemSize();
					}
				}

				if (!CollectionUtils.isEmpty(mAlbums)) {
					Album album = null;
					for (Iterator<Album> iterator = mAlbums.iterator(); iterator
							.hasNext();) {
						album = iterator.next();
						if (album != null) {
							size += album.calculateMemSize();
						}
					}
					
					if (!CollectionUtils.isEmpty(mArtists)) {
						Artist artist = null;
						for (Iterator<Artist> iterator = mArtists.iterator(); iterator
								.hasNext();) {
							artist = iterator.next();
							if (artist != null) {
								size += artist.calculateMemSize();
							}
						}
					}
				}
			}
		}

		return size;
	}

	@Override
	protected void parse(JSONObject propertyjson) {
		// optInt yields 0 when "error_code" is missing or not numeric, which fails the 22000
		// check, so such a response parses nothing.
		int errorCode = propertyjson.optInt("error_code");
		if (22000 == errorCode) {
			JSONObject jsonObject = null;
			jsonObject = propertyjson.optJSONObject("result");
			if (jsonObject.has("scene_info")) {
				JSONObject sceneObject = null;
				sceneObject = jsonObject.optJSONObject("scene_info");

				// Each list key is checked separately, so a response may fill any subset of the
				// four lists, and absent ones keep their earlier values.
				if (sceneObject.has("scene_list")) {
					JSONArray sceneList = sceneObject.optJSONArray("scene_list");
					ListParser<SceneInfo> sceneListParser = new ListParser<SceneInfo>();
					mSceneInfos = sceneListParser.parseList(sceneList,
							new SceneInfo());
				}

				if (sceneObject.has("song_list")) {
					JSONArray songs = sceneObject.optJSONArray("song_list");
					ListParser<Music> musicsParser = new ListParser<Music>();
					// Replaces the initial empty list, dropping anything added through addItem.
					mMusics = musicsParser.parseList(songs, new Music());
				}
				
				if (sceneObject.has("album_list")) {
					JSONArray albums = sceneObject.optJSONArray("album_list");
					ListParser<Album> albumsParser = new ListParser<Album>();
					mAlbums = albumsParser.parseList(albums, new Album());
				}
				
				if (sceneObject.has("artist_list")) {
					JSONArray artists = sceneObject.optJSONArray("artist_list");
					ListParser<Artist> artistsParser = new ListParser<Artist>();
					mArtists = artistsParser.parseList(artists, new Artist());
				}
			}
		}
	}
}
