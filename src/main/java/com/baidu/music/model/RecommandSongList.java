/*
 * Holds recommended tracks and their count. They are read from a "result" object, or from the
 * top-level object when no such object is present. The tracks come from the "list" array through
 * ListParser. calculateMemSize adds the count string's length to each non-null track's estimate
 * and logs every element it visits.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;
import com.baidu.music.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommandSongList extends BaseObject {

	/**
	 * The count is kept as the raw string from "count", and is empty when the key is missing.
	 */
	public String mMusicCount;


	public List<Music> mItems;

	public void addItem(Music item) {
		this.mItems.add(item);
	}

	public List<Music> getItems() {
		return mItems;
	}

	public void setItems(List<Music> mItems) {
		this.mItems = mItems;
	}
	
	@Override
	public String toString() {
		return "RecommandSongList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mCount=" + mMusicCount + ", mItems="
				+ mItems + "]";
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		
		size += mMusicCount == null ? 0 : mMusicCount.length();
		
		if(!CollectionUtils.isEmpty(mItems)){
			Music music = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				music = (Music) iterator.next();
				// Logs once per element before the null check, so null entries are logged too.
				Logger.log("caculateMemSize in Channel...music : " + music);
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
		JSONObject jsonObject = null;
		
		// A "result" that is not an object is passed over and the object itself is read.
		if (propertyjson.optJSONObject("result") != null)
		{
			jsonObject = propertyjson.optJSONObject("result");
		}
		else
		{
			jsonObject = propertyjson;
		}
		
		mMusicCount = jsonObject.optString("count");
		// Without a "list" key the items stay as they were, which is null on a fresh object. A
		// "list" that is not an array still reaches ListParser, as null.
		if(jsonObject.has("list"))
		{
			JSONArray musics = jsonObject.optJSONArray("list");
			
			ListParser<Music> musicsParser = new ListParser<Music>();
			
			setItems(musicsParser.parseList(musics, new Music()));	
		}
	}
	
}
