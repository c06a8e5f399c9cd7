/*
 * Parses a song list from many response layouts by trying candidates in a fixed order. It tries
 * top-level "songlist", "result" and "song_list" arrays; a "taginfo" object overrides those; then
 * a key containing "billboard"; then result.songlist; then result.play_list. The count comes from
 * "songnums", "count" or "total", whichever the matching layout uses, and falls back to the parsed
 * list size. Any exception is printed and leaves the fields as far as they had got.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌曲列表model定义
 * 
 * @Package com.baidu.music.model
 * @ClassName: MusicList
 */
public class MusicList extends BaseObject {

	// 暂时用于区分：普通歌曲列表 、 或者类似：音乐人热歌榜的列表
	private String mType;
	public List<Music> mItems;
	/**
	 * This is the server's count when it is positive, otherwise the number of songs parsed.
	 */
	public int mCount;

	public void addItem(Music item) {
		mItems.add(item);
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public List<Music> getItems() {
		return mItems;
	}

	public void setItems(List<Music> items) {
		mItems = items;
	}

	public int getCount() {
		return mCount;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		total += mType == null ? 0 : mType.length();
		// The int mCount is counted as 4.
		total += 4;
		if (!CollectionUtils.isEmpty(mItems)) {
			for (Music item : mItems) {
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
			// 支持多种格式，灰常汗颜:^)
			String count = data.optString("songnums");
			// A non-numeric "songnums" throws NumberFormatException. The outer catch then ends
			// parsing, and mItems keeps its previous value.
			mCount = StringUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
			JSONArray list = data.optJSONArray("songlist");
			if (list == null) {
				list = data.optJSONArray("result");
			}
			if (list == null) {
				list = data.optJSONArray("song_list");
			}

			// 之后的解析都基于 taginfo 对象
			if (data.has("taginfo")) {
				// "taginfo" replaces both the source object and the list, even when a list was
				// already found above, and all later steps read from it.
				data = data.optJSONObject("taginfo");
				mCount = data.optInt("count");
				list = data.optJSONArray("songlist");
			}

			// 专题中billboard等
			if (list == null) {
				JSONObject billboardObj = null;
				Iterator<String> it = data.keys();
				// Scans every key; if several contain "billboard", the last one the iterator
				// returns wins.
				while (it.hasNext()) {
					String key = it.next();
					if (!StringUtils.isEmpty(key) && key.contains("billboard")) {
						billboardObj = data.optJSONObject(key);
					}
				}
				if (billboardObj != null) {
					list = billboardObj.optJSONArray("song_list");
				}
			}

			if(list == null){
				// 等同于专辑
				try {
					// getJSONObject and getJSONArray throw JSONException when the path is missing;
					// that is caught here, list stays null, and the next layout is tried.
					list = data.getJSONObject("result").getJSONArray("songlist");
					String total = data.optString("total");
					mCount = StringUtils.isEmpty(total) ? 0 : Integer.parseInt(total);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	
			// 适配歌单详情中的歌曲列表
			if (list == null) {
				try {
					// Same pattern for playlist detail responses, which keep the songs under
					// "play_list".
					list = data.getJSONObject("result").getJSONArray("play_list");
					String total = data.optString("total");
					mCount = StringUtils.isEmpty(total) ? 0 : Integer.parseInt(total);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			ListParser<Music> parser = new ListParser<Music>();
			List<Music> listData = parser.parseList(list, new Music());
			// For example, with no usable count and 20 songs parsed, mCount becomes 20.
			if (mCount <= 0 && !CollectionUtils.isEmpty(listData)) {
				mCount = listData.size();
			}
			// This runs even when no layout matched, storing whatever parseList returns for a null
			// array.
			setItems(listData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
