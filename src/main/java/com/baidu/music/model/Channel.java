/*
 * Holds one channel's name, ids, thumbnail, song count and songs, all read from a JSON object by
 * parse. parse first picks which object to read: a nested "channelinfo" object wins over a nested
 * "result" object, and the top-level object is used when neither exists. Songs come from that
 * object's "songlist" array, with each entry parsed as a Music. calculateMemSize adds up the
 * string lengths and then each song's own estimate.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;
import com.baidu.music.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表示频道列表中的某个具体频道
 * 
 * @Package com.baidu.music.model
 * @ClassName: Channel
 */
public class Channel extends BaseObject {

	public String mName; // 频道名称

	public String mChannelId; // 频道id

	public String mArtistId; // 艺术家id
	public String mMusicCount;

	public String mThumb; // 缩略图url

	/**
	 * There is no constructor, so this stays null until setItems runs or parse finds "songlist";
	 * calling addItem before that throws NullPointerException.
	 */
	public List<Music> mItems;

	public void addItem(Music item) {
		mItems.add(item);
	}

	public List<Music> getItems() {
		return mItems;
	}

	public void setItems(List<Music> items) {
		mItems = items;
	}

	@Override
	public String toString() {
		return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mName=" + mName + ", mChannelId="
				+ mChannelId + ", mArtistId=" + mArtistId + ", mThumb="
				+ mThumb + ", mCount=" + mMusicCount + ", mItems=" + mItems
				+ "]";
	}

	@Override
	public long calculateMemSize() {
		// Counts characters, not bytes: for example name "Pop" and id "12" add 5 before any songs
		// are counted.
		long total = 0;
		total += mName == null ? 0 : mName.length();
		total += mChannelId == null ? 0 : mChannelId.length();
		total += mArtistId == null ? 0 : mArtistId.length();
		total += mThumb == null ? 0 : mThumb.length();
		total += mMusicCount != null ? mMusicCount.length() : 0;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (Music item : mItems) {
				Logger.debug("caculateMemSize in Channel...music : "+item);
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}

	@Override
	protected void parse(JSONObject data) {
		// 初始化channel基础信息
		JSONObject result = data;
		if (data.optJSONObject("result") != null) {
			result = data.optJSONObject("result");
		}
		// This check comes after the "result" check, so "channelinfo" wins when both are present.
		if (data.optJSONObject("channelinfo") != null) {
			result = data.optJSONObject("channelinfo");
		}
		mName = result.optString("name");
		mArtistId = result.optString("artistid");
		mThumb = result.optString("thumb");
		// Some payloads carry the picture under "avatar" instead of "thumb".
		if(StringUtils.isEmpty(mThumb)){
			mThumb = result.optString("avatar");
		}
		mMusicCount = result.optString("count");
		mChannelId = result.optString("channelid");
		if(StringUtils.isEmpty(mName)){
			mName = result.optString("channel");
		}
		// 初始化频道内部歌曲列表
		if (result.has("songlist")) {
			// Without a "songlist" key, mItems keeps whatever value it had before.
			JSONArray musicListArray = result.optJSONArray("songlist");
			ListParser<Music> parser = new ListParser<Music>();
			setItems(parser.parseList(musicListArray, new Music()));
		}
	}

}
