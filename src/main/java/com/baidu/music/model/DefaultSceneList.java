/*
 * Holds a list of SceneInfo read from the "result" array, but only when the error code is 50000.
 * calculateMemSize adds up each entry's own estimate.
 */
package com.baidu.music.model;

import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultSceneList extends BaseObject {

	private static final long serialVersionUID = 1L;
	public List<SceneInfo> mSceneInfo;

	@Override
	public String toString() {
		return "DefaultSceneItem [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + "]";
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		// mSceneInfo stays null unless a parse filled the list.
		if (mSceneInfo == null) {
			return total;
		}
		for (int i = 0; i < mSceneInfo.size(); i++) {
			total += mSceneInfo.get(i).calculateMemSize();
		}
		return total;
	}

	@Override
	public void parse(JSONObject data) {
		// For any other error code, or when "result" is missing, mSceneInfo keeps its previous
		// value, which is null on a new object.
		if (getErrorCode() == 50000 && data.has("result")) {
			JSONArray itemData = data.optJSONArray("result");
			ListParser<SceneInfo> parser = new ListParser<SceneInfo>();
			mSceneInfo = parser.parseList(itemData, new SceneInfo());
		}
	}
}
