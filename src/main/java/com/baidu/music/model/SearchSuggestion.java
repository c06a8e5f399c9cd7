/*
 * Collects search suggestion strings from the "suggestion_list" array, keeping only entries that
 * are non-null and non-empty. Their size is the sum of their character counts.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestion extends BaseObject {

	/**
	 * Starts empty. parse appends to this list rather than replacing it, so parsing twice keeps
	 * the earlier suggestions.
	 */
	public ArrayList<String> mItems = new ArrayList<String>();

	public void addItem(String item) {
		mItems.add(item);
	}

	public ArrayList<String> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;

		if (!CollectionUtils.isEmpty(mItems)) {
			String sugg = null;
			for (Iterator<String> iterator = mItems.iterator(); iterator.hasNext();) {
				sugg = iterator.next();
				if (sugg != null) {
					// Each suggestion adds its character count, so ["love","lov"] gives 7.
					size += sugg.length();
				}
			}
		}

		return size;
	}

	@Override
	protected void parse(JSONObject propertyjson) {
		// A null object, a missing key or a non-array value makes parse return early with the list
		// unchanged.
		if (propertyjson == null
				|| !propertyjson.has("suggestion_list"))
			return;
		
		JSONArray array = propertyjson.optJSONArray("suggestion_list");
		if (array == null)
			return;
		
		int len = array.length();
		for (int i = 0; i < len; i++) {
			if (!array.isNull(i)) {
				String song = null;
				// A failing read is printed and leaves song null, which the emptiness check below
				// then skips.
				try {
					song = array.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!StringUtils.isEmpty(song)) {
					this.addItem(song);
				}
			}
		}

	}

}
