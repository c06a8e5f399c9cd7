/*
 * Holds one page of automatic playlists: a total, a "havemore" flag and a list of PlaylistItems,
 * all read from the response's "result" object. Counts arrive as strings and are parsed to ints,
 * with 0 used when they are empty. calculateMemSize counts the two ints as 4 each plus each item's
 * estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的音乐 自动歌单列表
 * @Package com.baidu.music.model
 * @ClassName: Playlist
 */
public class Playlist extends BaseObject {

	/**
	 * parse never sets this; only setTag does, and calculateMemSize ignores it.
	 */
	private String mTag;
	private int mTotal;
	private int mHavemore;
	private List<PlaylistItems> mItems;

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public int getTotal() {
		return mTotal;
	}

	public void setTotal(int total) {
		mTotal = total;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public void setHavemore(int havemore) {
		mHavemore = havemore;
	}

	public List<PlaylistItems> getItems() {
		return mItems;
	}

	public void setItems(List<PlaylistItems> items) {
		mItems = items;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + "mTotal=" + mTotal + "mHavemore="
				+ mHavemore + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		// One 4 is for mTotal and the other for mHavemore.
		total += 4;
		total += 4;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (PlaylistItems item : mItems) {
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}

	@Override
	protected void parse(JSONObject data) {
		try {
			// A missing or non-object "result" throws JSONException, which is caught below and
			// leaves every field unchanged.
			JSONObject taginfo = data.getJSONObject("result");
			String total = taginfo.optString("total");
			// A non-numeric "total" throws NumberFormatException, which the JSONException catch
			// does not handle, so it leaves parse.
			mTotal = StringUtils.isEmpty(total) ? 0 : Integer.parseInt(total);
			String havemore = taginfo.optString("havemore");
			// "havemore" is parsed the same way and becomes 0 when empty.
			mHavemore = StringUtils.isEmpty(havemore) ? 0 : Integer
					.parseInt(havemore);
			JSONArray list = taginfo.optJSONArray("content");
			ListParser<PlaylistItems> parser = new ListParser<PlaylistItems>();
			setItems(parser.parseList(list, new PlaylistItems()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
