/*
 * Holds a scene's tracks, read from the "songlist" array of the "result" object. When "result" is
 * not an object, the top-level object is read instead. calculateMemSize is the sum of the non-null
 * tracks' estimates, and it logs each element as it goes.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;
import com.baidu.music.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scene  extends BaseObject {	

	/**
	 * Null until parse finds "songlist" or setItems runs; addItem needs it to be set first.
	 */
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
		return "Scene [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mItems=" + mItems + "]";
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		
		if(!CollectionUtils.isEmpty(mItems)){
			Music music = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				music = (Music) iterator.next();
				// Logs every element before the null check, so null ones are logged too.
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
		
		// With no "songlist" key the previous items are kept, so parsing into a reused Scene
		// leaves its old tracks in place.
		if(jsonObject.has("songlist"))
		{
			JSONArray musics = jsonObject.optJSONArray("songlist");
			
			ListParser<Music> musicsParser = new ListParser<Music>();
			
			setItems(musicsParser.parseList(musics, new Music()));	
		}
	}
	
}
