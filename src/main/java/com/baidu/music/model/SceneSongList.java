/*
 * Holds a list of SceneSong entries that ListParser builds from the "result" array. Its size is
 * the sum of the non-null entries' own estimates.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneSongList extends BaseObject {

	/**
	 * Every parse assigns this, replacing any earlier list.
	 */
	public List<SceneSong> mSceneSongList;

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SceneSongList [mErrorCode=").append(mErrorCode)
				.append(", mErrorDescription=").append(mErrorDescription)
				.append(", mSceneSongList=")
				.append(mSceneSongList == null ? "null" : mSceneSongList.toString())
				.append("]");
		return builder.toString();
	}

	@Override
	public long calculateMemSize() {
		long size = 0;

		if (!CollectionUtils.isEmpty(mSceneSongList)) {
			SceneSong sceneSong = null;
			for (Iterator<SceneSong> iterator = mSceneSongList.iterator(); iterator
					.hasNext();) {
				sceneSong = (SceneSong) iterator.next();
				if (sceneSong != null) {
					size += sceneSong.calculateMemSize();
				}
			}
		}

		return size;
	}

	@Override
	protected void parse(JSONObject propertyjson) {
		// optJSONArray gives null when "result" is missing or is not an array, and that null goes
		// to ListParser unchanged.
		JSONArray sceneRadios = propertyjson.optJSONArray("result");

		ListParser<SceneSong> sceneSongParser = new ListParser<SceneSong>();
		mSceneSongList = sceneSongParser.parseList(sceneRadios, new SceneSong());
	}

}
