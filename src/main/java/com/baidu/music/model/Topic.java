/*
 * Models one topic: parse copies seven text fields from a JSON object and reads its "list" array
 * of songs through ListParser into Music items, which it stores with setItems. calculateMemSize
 * estimates size from string lengths plus each song's own estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.music.data.ListParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic extends BaseObject {

	public String mName;
	public String mPicture;
	public String mPicSmall;
	public String mPic640;
	public String mDescription;
	public String mCreateTime;
	public String mCode;
	public List<Music> mItems;

	@Override
	protected void parse(JSONObject jsonObj) {
		// optString gives an empty string, not null, for a missing key, so after parse these
		// fields hold "" when the response omits them.
		mCreateTime = jsonObj.optString("createTime");
		mName = jsonObj.optString("name");
		mPicture = jsonObj.optString("pic");
		mCode = jsonObj.optString("code");
		mDescription = jsonObj.optString("desc");
		mPicSmall = jsonObj.optString("pic_qq");
		mPic640 = jsonObj.optString("pic_s640");
		JSONArray jsonArrayList = jsonObj.optJSONArray("list");
		List<Music> items = new ListParser<Music>().parseList(jsonArrayList,
				new Music());
		setItems(items);
	}

	public void addMusic(Music item) {
		mItems.add(item);
	}

	public List<Music> getMusicList() {
		return mItems;
	}

	public void setItems(List<Music> items) {
		mItems = items;
	}

	@Override
	public String toString() {
		return "Topic [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mAlbumName=" + mName + ", mAlbumPic="
				+ mPicture + ", mDesc=" + mDescription + ", mCreateTime="
				+ mCreateTime + ", mCode=" + mCode + ", mSongItems=" + mItems
				+ "]";
	}

	@Override
	public long calculateMemSize() {
		// Only five string fields are counted, one unit per character; mPicSmall and mPic640 add
		// nothing, and a null or empty song list contributes 0.
		long size = 0;
		{
			size += mName == null ? 0 : mName.length();
			size += mPicture == null ? 0 : mPicture.length();
			size += mDescription == null ? 0 : mDescription.length();
			size += mCreateTime == null ? 0 : mCreateTime.length();
			size += mCode == null ? 0 : mCode.length();
		}
		if (!CollectionUtils.isEmpty(mItems)) {
			for (Music song : mItems) {
				if (song != null)
					size += song.calculateMemSize();
			}
		}
		return size;
	}

}
