/*
 * Reads a list of tag strings from the "result" array of a response. Its size is the sum of the
 * strings' character counts.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistTag extends BaseObject{	

	/**
	 * After parse this is null when "result" was missing or empty; it is never an empty list.
	 */
	private List<String> mItems;
	

	public List<String> getItems() {
		return mItems;
	}
	public void setItems(List<String> items) {
		this.mItems = items;
	}
	
	@Override
	public long calculateMemSize() {
		long size = 0;
		if(!CollectionUtils.isEmpty(mItems)){
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				String tagString = (String) iterator.next();
				// Each tag adds its character count, so ["rock","jazz"] sizes to 8.
				size += tagString == null ? 0 : tagString.length();
			}
		}
		return size;
	}
	
	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mItems=" + mItems + "]";
	}


	@Override
	protected void parse(JSONObject propertyjson) 
	{		
		setItems( parseJSONArray(propertyjson.optJSONArray("result")));
	}
	
	private List<String> parseJSONArray(JSONArray tags){
		// Input that is missing, not an array, or zero-length yields null rather than an empty
		// list.
		if(tags == null || tags.length() == 0){
			return null;
		}
		List<String> tagList = new ArrayList<String>();
		int len = tags.length();
		for(int i = 0; i < len; i++){
			// When one element fails to read, the error is printed and that element is skipped, so
			// the remaining tags still load.
			try {
				String t = tags.getString(i);
				if(t != null){
					tagList.add(t);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tagList;
	}
}
