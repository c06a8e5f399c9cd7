/*
 * Holds the radio categories from the "catalog" array, each parsed as a Radio. Its size is the sum
 * of the non-null radios' estimates, which in turn include their channels.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioList extends BaseObject {

	public List<Radio> mItems;

	/**
	 * mItems starts null, so parse or setItems must run before an item is added.
	 */
	public void addItem(Radio item) {
		this.mItems.add(item);
	}

	public List<Radio> getItems() {
		return mItems;
	}

	public void setItems(List<Radio> mItems) {
		this.mItems = mItems;
	}
	
	@Override
	public String toString() {
		return "RadioList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		
		// This class has no fields of its own to count, so with no radios the result is 0.
		if(!CollectionUtils.isEmpty(mItems)){
			Radio radio = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				radio = (Radio) iterator.next();
				if(radio != null)
				{
					size += radio.calculateMemSize();
				}
			}
		}
		
		return size;
	}

	@Override
	protected void parse(JSONObject propertyjson) {
		JSONArray radios = propertyjson.optJSONArray("catalog");

		ListParser<Radio> radiosParser = new ListParser<Radio>();
		
		setItems(radiosParser.parseList(radios, new Radio()));
	}

}
