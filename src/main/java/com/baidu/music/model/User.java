/*
 * Models a signed-in user read from one of two JSON shapes: parse takes full profile data from a
 * nested "result" object, or only the id and name from the top level when there is none. The
 * numeric profile fields arrive as text and are converted to ints, with empty text giving 0.
 * calculateMemSize gives a rough size from fixed int widths and string lengths, and the getters
 * expose the parsed values.
 */
package com.baidu.music.model;

import com.baidu.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseObject {
	/**
	 * Prefix joined in front of the raw "portrait" value to form the portrait address.
	 */
	private static final String imagePre = "http://portrait.example/sys/portraitn/item/";

	private String uid;// uid
	private String name;// 用户名
	private String portrait;// 大图像
	private String avatarBig;// 图像
	private String avatarSmall;// 小图像
	private int songCollectNum;// 收藏歌曲数
	private int spaceTotal;// 空间大小
	private int spaceUsed;// 以使用量
	private int userGedanNum;// 用户歌单數量
	private String vipStartTime;// vip開始時間
	private String vipEndTime;// vip到期時間
	private int level;// 用戶等級
	private int userId;//用户id

	public User() {
		super();
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		{
			// Adds four units for each of the six int fields (five here and one after the
			// strings), then one unit per character of each string field that is set.
			size += 4;
			size += 4;
			size += 4;
			size += 4;
			size += 4;
			size += uid == null ? 0 : uid.length();
			size += name == null ? 0 : name.length();
			size += portrait == null ? 0 : portrait.length();
			size += avatarBig == null ? 0 : avatarBig.length();
			size += avatarSmall == null ? 0 : avatarSmall.length();
			size += vipStartTime == null ? 0 : vipStartTime.length();
			size += vipEndTime == null ? 0 : vipEndTime.length();
			size += 4;
		}
		return size;
	}

	@Override
	protected void parse(JSONObject obj) {
		// When a "result" object is present the profile fields are filled from it; otherwise only
		// uid and name are set and the rest keep their defaults.
		try {
			// 返回数据的result里有uid
			if (obj.has("result")) {
				JSONObject result = obj.getJSONObject("result");
				uid = result.optString("uid");
				if(result.has("uname")){
					name = result.optString("uname");
				}
				// When both "uname" and "username" exist, "username" wins because it is read last;
				// with neither, name stays null.
				if(result.has("username")){
					name = result.optString("username");
				}
				// The prefix is added even when "portrait" is missing, and in that case the result
				// is the bare prefix.
				portrait = imagePre + result.optString("portrait");
				avatarBig = result.optString("avatar_big");
				avatarSmall = result.optString("avatar_small");
				vipStartTime = result.optString("vip_start_time");
				vipEndTime = result.optString("vip_end_time");
				// Falls back to the "start_time" and "end_time" keys when the vip-prefixed ones
				// are absent or empty.
				if (StringUtils.isEmpty(vipStartTime))
					vipStartTime = result.optString("start_time");
				if (StringUtils.isEmpty(vipEndTime))
					vipEndTime = result.optString("end_time");
				String stempSongCollectNum = result
						.optString("song_collect_num");
				// Non-numeric text makes parseInt throw NumberFormatException, which the
				// JSONException handler below does not catch, so the exception leaves parse.
				songCollectNum = StringUtils.isEmpty(stempSongCollectNum) ? 0
						: Integer.parseInt(stempSongCollectNum);
				
				String stempSpaceTotal = result
						.optString("space_total");
				spaceTotal = StringUtils.isEmpty(stempSpaceTotal) ? 0
						: Integer.parseInt(stempSpaceTotal);
				String stempUserGedanNum = result
						.optString("user_gedan_num");
				userGedanNum = StringUtils.isEmpty(stempUserGedanNum) ? 0
						: Integer.parseInt(stempUserGedanNum);
				String stempLevel = result.optString("level");
				level = StringUtils.isEmpty(stempLevel) ? 0 : Integer
						.parseInt(stempLevel);
				String stempSpaceUsed = result
						.optString("space_used");
				spaceUsed = StringUtils.isEmpty(stempSpaceUsed) ? 0 : Integer
						.parseInt(stempSpaceUsed);
				
				String stempUserId = result
						.optString("userid");
				userId = StringUtils.isEmpty(stempUserId) ? 0 : Integer
						.parseInt(stempUserId);
				
			} else {
				uid = obj.optString("uid");
				if(obj.has("uname")){
					name = obj.optString("uname");
				}
				if(obj.has("username")){
					name = obj.optString("username");
				}
			}
		} catch (JSONException e) {
			// Only getJSONObject can throw here, when "result" is not an object; the error is
			// printed and the fields keep whatever values they already had.
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "User [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", uid=" + uid + ", name=" + name
				+ ", portrait=" + portrait + ", avatarBig=" + avatarBig
				+ ", avatarSmall=" + avatarSmall + ", vipStartTime="
				+ vipStartTime + ", vipEndTime=" + vipEndTime + ", level="
				+ level + ", userId="+ userId + ", userGedanNum=" + userGedanNum + "]";
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getAvatarBig() {
		return avatarBig;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public int getSongCollectNum() {
		return songCollectNum;
	}

	public int getSpaceTotal() {
		return spaceTotal;
	}

	public int getSpaceUsed() {
		return spaceUsed;
	}

	public int getUserGedanNum() {
		return userGedanNum;
	}

	public String getVipStartTime() {
		return vipStartTime;
	}

	public String getVipEndTime() {
		return vipEndTime;
	}

	public int getLevel() {
		return level;
	}

	public int getUserIdCode() {
		return userId;
		
	}


}
