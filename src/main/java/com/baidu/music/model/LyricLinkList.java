/*
 * Holds the result of a lyric-link search: the query text, the "total" and "rn_num" paging values
 * from a nested "pages" object, and a list of LyricLink read from "lrcys_list". calculateMemSize
 * adds the string lengths to each link's estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricLinkList extends BaseObject {

	/**
	 * A list of lyric link, which is the return object of lyric link search
	 * method,
	 */
	public List<LyricLink> mItems;

	public String mQuery;

	/**
	 * This stays as the raw string from "pages"; it keeps its prior value, null on a new object,
	 * when "pages" is absent.
	 */
	public String mTotal;

	public String mRnNum;

	/**
	 * mItems is null until setItems or parse runs, so calling this first throws
	 * NullPointerException.
	 */
	public void addItem(LyricLink item) {
		mItems.add(item);
	}

	public List<LyricLink> getItems() {
		return mItems;
	}

	public void setItems(List<LyricLink> items) {
		mItems = items;
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		total += mQuery == null ? 0 : mQuery.length();
		total += mTotal == null ? 0 : mTotal.length();
		total += mRnNum != null ? mRnNum.length() : 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (LyricLink item : mItems) {
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}

	@Override
	protected void parse(JSONObject data) {
		mQuery = data.optString("query");
		JSONObject pages = data.optJSONObject("pages");
		if (pages != null) {
			mTotal = pages.optString("total");
			mRnNum = pages.optString("rn_num");
		}

		// This is read whether or not "pages" exists.
		JSONArray listData = data.optJSONArray("lrcys_list");
		ListParser<LyricLink> parser = new ListParser<LyricLink>();
		setItems(parser.parseList(listData, new LyricLink()));
	}

}
