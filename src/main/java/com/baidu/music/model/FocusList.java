/*
 * Reads the "pic" array into FocusItem objects, then drops each non-null item whose validate()
 * returns false. The constructor starts with an empty list, so addItem and size work before any
 * parse. parse replaces that list, and validate() then filters it in place.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusList extends BaseObject {

	public List<FocusItem> mItems;

	public FocusList() {
		mItems = new ArrayList<FocusItem>();
	}

	public void addItem(FocusItem item) {
		mItems.add(item);
	}

	public void setItems(List<FocusItem> items) {
		mItems = items;
	}

	public List<FocusItem> getItems() {
		return mItems;
	}

	public int size() {
		// Guards against null because setItems and parse can store whatever list they are handed.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	protected void parse(JSONObject data) {
		JSONArray itemData = data.optJSONArray("pic");
		ListParser<FocusItem> parser = new ListParser<FocusItem>();
		setItems(parser.parseList(itemData, new FocusItem()));
		// This must run after setItems, because it filters the list that parse just stored.
		validate();
	}

	private void validate() {
		if (mItems != null) {
			// 遍历
			for (Iterator<FocusItem> iterator = mItems.iterator(); iterator
					.hasNext();) {
				FocusItem focusItem = iterator.next();
				// 校验，将非法数据的对象剔除掉
				if (focusItem != null && !focusItem.validate()) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public String toString() {
		return "TopicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (FocusItem item : mItems) {
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}
}
