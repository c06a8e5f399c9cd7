/*
 * Holds a search response: the query, related words, the total count, a track list, and an
 * optional artist and album. parse reads each part independently, so a missing key leaves its
 * field untouched. calculateMemSize adds the string lengths to the estimates of the artist, the
 * album and each non-null track.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResult  extends BaseObject {
	
	public String mQuery;
	
	public String mRsWords;

	/**
	 * The total count is kept as the raw "total" string under "pages", and stays null if "pages"
	 * was absent.
	 */
	public String mCount;
	
	public Artist mArtist;
	
	public Album mAlbum;
	
	/**
	 * Starts as an empty list so that addItem works before parse; parse replaces it when
	 * "song_list" is present.
	 */
	public List<Music> mItems = new ArrayList<Music>();
	
	public void addItem(Music item) {
		mItems.add(item);
	}

	public List<Music> getItems() {
		return mItems;
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		size += mQuery == null ? 0 : mQuery.length();
		size += mRsWords == null ? 0 : mRsWords.length();
		size += mArtist == null ? 0 : mArtist.calculateMemSize();
		size += mAlbum == null ? 0 : mAlbum.calculateMemSize();
		size += mCount == null ? 0 : mCount.length();
		if(!CollectionUtils.isEmpty(mItems)){
			Music music = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				music = (Music) iterator.next();
				if(music != null){
					size += music.calculateMemSize();
				}
			}
		}
		
		return size;
	}

	@Override
	protected void parse(JSONObject propertyjson) 
	{
		mQuery = propertyjson.optString("query");
		mRsWords = propertyjson.optString("rs_words");
		// With no "song_list" key the existing items stay, including any added through addItem.
		if(propertyjson.has("song_list"))
		{
			JSONArray musics = propertyjson.optJSONArray("song_list");
			
			ListParser<Music> musicsParser = new ListParser<Music>();
			
			mItems = musicsParser.parseList(musics, new Music());	
		}
		
		JSONObject pages = propertyjson.optJSONObject("pages");
		if(pages != null)
		{
			mCount = pages.optString("total");
		}
		
		JSONObject artistJson = propertyjson.optJSONObject("artist");
		if(artistJson != null){
			this.mArtist = new Artist();
			// Artist is parsed from the JSON text, unlike Album below; a non-object "artist" is
			// skipped.
			this.mArtist.parse(artistJson.toString());
		}
		
		// Here the presence of the key alone decides whether an Album is created.
		if(propertyjson.has("album")){
			this.mAlbum = new Album();
			this.mAlbum.parse(propertyjson.optJSONObject("album"));
		}
	}
	
}
