/*
 * Models the set of ranking lists read from the "bill_list" array of a JSON response. parse builds
 * the list with ListParser and hands it to setItems, and calculateMemSize adds up the non-null
 * lists' own estimates.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取排行榜列表
 *
 */
public class TopLists extends BaseObject {

	public List<TopList> mItems;

	public void setItems(List<TopList> items) {
		this.mItems = items;
	}

	public void addItem(TopList item) {
		// Unlike the other list holders here, this drops an item added before any list exists
		// instead of failing.
		if (mItems != null)
			mItems.add(item);
	}

	public List<TopList> getItems() {
		return mItems;
	}

	@Override
	public String toString() {
		return "TopLists [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (TopList item : mItems) {
				if (item != null)
					size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject jsonObj) {
		JSONArray jsonArrayList = jsonObj
				.optJSONArray("bill_list");
		List<TopList> items = new ListParser<TopList>().parseList(
				jsonArrayList, new TopList());
		setItems(items);
	}

}
