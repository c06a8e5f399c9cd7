/*
 * Models a page of topics: parse reads the "albumList" array into Topic objects through ListParser
 * and keeps the "total" field as text, which getCount turns into a number on demand.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList extends BaseObject {

	public String mCount;
	public List<Topic> mItems;

	@Override
	protected void parse(JSONObject jsonObj) {
		JSONArray jsonArrayList = jsonObj.optJSONArray("albumList");
		List<Topic> items = new ListParser<Topic>().parseList(jsonArrayList,
				new Topic());
		setItems(items);

		mCount = jsonObj.optString("total");
	}

	public void addItem(Topic item) {
		mItems.add(item);
	}

	public List<Topic> getItems() {
		return mItems;
	}
	
	public int getCount() {
		// A null or empty total gives 0; any other text goes to Integer.parseInt, so a value such
		// as "12a" throws NumberFormatException here rather than at parse time.
		return StringUtils.isEmpty(mCount) ? 0 : Integer.parseInt(mCount);
	}

	public void setItems(List<Topic> items) {
		mItems = items;
	}

	@Override
	public String toString() {
		return "TopicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mTotalCount=" + mCount + ", mItems="
				+ mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		{
			size += mCount == null ? 0 : mCount.length();
		}
		if (!CollectionUtils.isEmpty(mItems)) {
			for (Topic artist : mItems) {
				if (artist != null)
					size += artist.calculateMemSize();
			}
		}
		return size;
	}

}
