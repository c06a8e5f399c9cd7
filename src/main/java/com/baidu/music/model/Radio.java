/*
 * Holds one radio category: a title, an id taken from "cid", and the channels that ListParser
 * builds from "channellist". calculateMemSize adds the two strings' character counts to each
 * non-null channel's own estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Radio extends BaseObject {

	public String mId;

	public String mTitle;

	public List<Channel> mItems;

	/**
	 * Appends to the current list. mItems has no initial value, so parse or setItems must assign a
	 * list first.
	 */
	public void addItem(Channel item) {
		this.mItems.add(item);
	}

	public List<Channel> getItems() {
		return mItems;
	}

	public void setItems(List<Channel> mItems) {
		this.mItems = mItems;
	}
	
	@Override
	public String toString() {
		return "Radio [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mTitle=" + mTitle + ", mType=" + mId
				+ ", mItems=" + mItems + "]";
	}
	
	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		size += (mTitle == null ? 0 : mTitle.length());

		size += (mId == null ? 0 : mId.length());
		
		if(!CollectionUtils.isEmpty(mItems)){
			Channel channel = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();) {
				channel = (Channel) iterator.next();
				if(channel != null)
				{
					size += channel.calculateMemSize();
				}
			}
		}
		
		return size;

	}
	
	@Override
	protected void parse(JSONObject propertyjson) {
		mTitle = propertyjson.optString("title");
		mId = propertyjson.optString("cid");

		JSONArray channels = propertyjson.optJSONArray("channellist");

		ListParser<Channel> channelsParser = new ListParser<Channel>();
		
		// Every parse replaces the channel list with whatever ListParser builds from
		// "channellist".
		setItems(channelsParser.parseList(channels, new Channel()));
	}

}
