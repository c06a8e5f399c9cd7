/*
 * Holds a radio channel's status, names and track list from a response's "result". parse reads the
 * object form first. When "result" is not an object, it falls back to treating "result" as an
 * array of tracks. calculateMemSize adds the three strings' lengths to each non-null track's
 * estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServRadio extends BaseObject {

	private String mStatus;
	private String mChName;
	private String mChSname;
	/**
	 * Null until a track array is found or setItems runs.
	 */
	private List<Music> mItems;
	

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getCh_name() {
		return mChName;
	}

	public void setCh_name(String ch_name) {
		this.mChName = ch_name;
	}

	public String getCh_sname() {
		return mChSname;
	}

	public void setCh_sname(String ch_sname) {
		this.mChSname = ch_sname;
	}
	
	public List<Music> getItems() {
		return mItems;
	}

	public void setItems(List<Music> items) {
		this.mItems = items;
	}
	
	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mStatus="
				+ mStatus + ", mChName=" + mChName + ", mChSname=" + mChSname + ", mItems="
				+ mItems + "]";
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		size += mStatus == null ? 0 : mStatus.length();
		size += mChName == null ? 0 : mChName.length();
		size += mChSname == null ? 0 : mChSname.length();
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
		try {
			
			// Throws JSONException when "result" is missing or is not an object, which sends
			// control to the fallback in the catch below.
			JSONObject jsonObject = propertyjson.getJSONObject("result");
			mStatus = jsonObject.optString("status");
			mChName = jsonObject.optString("ch_name");
			mChSname = jsonObject.optString("ch_sname");
			// Both "songinfo" and "list" are tried. When both are arrays, the "list" tracks
			// replace the "songinfo" ones because they are set second.
			JSONArray musicArray = jsonObject.optJSONArray("songinfo");
			if(musicArray != null){
				ListParser<Music> musicsParser = new ListParser<Music>();
				setItems(musicsParser.parseList(musicArray, new Music()));
			}
			musicArray = jsonObject.optJSONArray("list");
			if(musicArray != null){
				ListParser<Music> musicsParser = new ListParser<Music>();
				setItems(musicsParser.parseList(musicArray, new Music()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Handles the array form. For example, {"result":[...]} makes getJSONObject throw, and
			// the tracks are then read from that array directly while status and names stay as
			// before.
			JSONArray musicArray = propertyjson.optJSONArray("result");
			if(musicArray != null){
				ListParser<Music> musicsParser = new ListParser<Music>();
				setItems(musicsParser.parseList(musicArray, new Music()));
			}
		}
	}
}
