/*
 * Models a list of top-list description entries: parse reads the "desc" array of a JSON object
 * through ListParser and stores the result with setItems. calculateMemSize sums the estimates of
 * the non-null entries and gives 0 for a null or empty list. addItem appends to whatever list is
 * held, so parse or setItems must set a list first.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopListDescriptionList extends BaseObject {

	public List<TopListDescription> mItems;

	public TopListDescriptionList() {
		super();
	}

	public void setItems(List<TopListDescription> items) {
		mItems = items;
	}

	public void addItem(TopListDescription item) {
		mItems.add(item);
	}

	public List<TopListDescription> getItems() {
		return mItems;
	}

	@Override
	public String toString() {
		return "TopListDescriptionList [mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (TopListDescription item : mItems) {
				if (item != null)
					size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject jsonObj) {
		JSONArray jsonArrayList = jsonObj.optJSONArray("desc");
		List<TopListDescription> items = new ListParser<TopListDescription>()
				.parseList(jsonArrayList, new TopListDescription());
		setItems(items);
	}

}
