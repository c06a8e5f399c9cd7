/*
 * Describes a music service: its identity, endpoints, capability flags and search command strings.
 * Instances come from the full constructor, which the two static factories call with fixed values
 * for ids 1 and 2; copy duplicates them and writeToParcel flattens them. configureSearch writes
 * search commands onto a separate MusicService object chosen by its serviceName. getIconResource
 * maps a descriptor's id to a resource id constant.
 */
package com.torvenia.o2player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 音乐服务描述符
 */
public class MusicServiceDesc implements Parcelable, Cloneable {
	int id;
	String name;
	String description;
	String logo;
	String key;
	String sessionField;
	String endpoint;
	String secureEndpoint;
	String authUrl;
	String searchUrl;
	String browseUrl;
	String featuredUrl;
	/**
	 * The three flags are boxed Booleans. The no-argument constructor leaves them null, while the
	 * full constructor always sets them from primitive arguments.
	 */
	Boolean supportsLogin;
	Boolean supportsSearch;
	Boolean requiresAuth;
	String albumSearchCommand;
	String playlistSearchCommand;
	String songSearchCommand;
	String artistSearchCommand;
	String trackSearchCommand;

	public MusicServiceDesc(){}

	/**
	 * The search-command parameters come in the order album, artist, playlist, song, track, which
	 * differs from the field declarations. Callers must follow this parameter order, not the field
	 * list.
	 */
	public MusicServiceDesc(int id,
					 String name,
					 String description,
					 String logo,
					 String key,
					 String sessionField,
					 String endpoint,
					 String secureEndpoint,
					 String authUrl,
					 String searchUrl,
					 String browseUrl,
					 String featuredUrl,
					 boolean supportsLogin,
					 boolean supportsSearch,
					 boolean requiresAuth,
					 String albumSearchCommand,
					 String artistSearchCommand,
					 String playlistSearchCommand,
					 String songSearchCommand,
					 String trackSearchCommand) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.logo = logo;
		this.key = key;
		this.sessionField = sessionField;
		this.endpoint = endpoint;
		this.secureEndpoint = secureEndpoint;
		this.authUrl = authUrl;
		this.searchUrl = searchUrl;
		this.browseUrl = browseUrl;
		this.featuredUrl = featuredUrl;
		this.supportsLogin = supportsLogin;
		this.supportsSearch = supportsSearch;
		this.requiresAuth = requiresAuth;
		this.albumSearchCommand = albumSearchCommand;
		this.artistSearchCommand = artistSearchCommand;
		this.playlistSearchCommand = playlistSearchCommand;
		this.songSearchCommand = songSearchCommand;
		this.trackSearchCommand = trackSearchCommand;
	}

	public int getId() {
		return id;
	}

	/**
	 * Takes a boxed value, so it can put null back into supportsSearch after construction.
	 */
	public void setSupportsSearch(Boolean supportsSearch) {
		this.supportsSearch = supportsSearch;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 克隆一个副本
	 */
	public MusicServiceDesc copy() {
		MusicServiceDesc copy = null;
		try {
			// Every field is an int, a String or a Boolean, all immutable, so the shallow copy
			// from Object.clone is fully independent of the original. Cloneable is implemented, so
			// copy is not left null.
			copy = (MusicServiceDesc) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return copy;
	}

	@Override
	public Object clone() {
		// Returns the same result as copy, typed as Object, so both entry points yield the same
		// duplicate.
		return copy();
	}

	/**
	 * 将对象写入Parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Values are written in constructor parameter order, so the search commands go album,
		// artist, playlist, song, track. A reader must take them back in this same order.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(logo);
		dest.writeString(key);
		dest.writeString(sessionField);
		dest.writeString(endpoint);
		dest.writeString(secureEndpoint);
		dest.writeString(authUrl);
		dest.writeString(searchUrl);
		dest.writeString(browseUrl);
		dest.writeString(featuredUrl);
		// Each flag is unboxed and stored as an int 1 or 0. All three must therefore be non-null,
		// as they are after the full constructor, or the write throws NullPointerException.
		dest.writeInt(supportsLogin ? 1 : 0);
		dest.writeInt(supportsSearch ? 1 : 0);
		dest.writeInt(requiresAuth ? 1 : 0);
		dest.writeString(albumSearchCommand);
		dest.writeString(artistSearchCommand);
		dest.writeString(playlistSearchCommand);
		dest.writeString(songSearchCommand);
		dest.writeString(trackSearchCommand);
	}

	// 解析器(用于恢复)
	public static final Parcelable.Creator<MusicServiceDesc> CREATOR = new MusicServiceDescCreator();

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getKey() {
		return key;
	}
	public String getSessionField() {
		return sessionField;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public String getAuthUrl() {
		return authUrl;
	}
	public String getSecureEndpoint() {
		return secureEndpoint;
	}

	public String getSearchUrl() {
		return searchUrl;
	}
	public String getBrowseUrl() {
		return browseUrl;
	}
	public String getFeaturedUrl() {
		return featuredUrl;
	}
	public Boolean getSupportsLogin() {
		return supportsLogin;
	}
	public Boolean getSupportsSearch() {
		return supportsSearch;
	}
	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	/**
	 * 创建豆瓣FM的默认服务描述符
	 *
	 * @return 服务描述符
	 */
	public static MusicServiceDesc createDoubanService() {
		// Unused URLs and commands are empty strings rather than null, so every String field of
		// this descriptor is non-null. Id 1 matches the first case in getIconResource.
		return new MusicServiceDesc(
				1,
				"豆瓣FM",                                            //name
				"豆瓣FM是你专属的个性化音乐收听工具。它简单方便,打开就能收听。在收听过程中,你可以用“红心”、“垃圾桶”或者“跳过” 告诉豆瓣FM你的喜好。", //description
				"",                                                  // logo
				"DOUBAN",                                            // key
				"session_id",                                        // sessionField
				"http://douban.fm/partner/sonos/ws",                 // endpoint
				"https://www.douban.com/partner/sonos/ws",           // secureEndpoint
				"",                                                  // authUrl
				"",                                                  // searchUrl
				"",                                                  // browseUrl
				"",                                                  // featuredUrl
				false,                                               // supportsLogin
				false,                                               // supportsSearch
				true,                                                // requiresAuth
				"",                                                  // albumSearchCommand
				"",                                                  // artistSearchCommand
				"search:chl",                                        // playlistSearchCommand
				"",                                                  // songSearchCommand
				"");                                                 // trackSearchCommand
	}

	/**
	 * 创建网易云音乐的默认服务描述符
	 *
	 * @return 服务描述符
	 */
	public static MusicServiceDesc createNeteaseService() {
		// Id 2 matches the second case of getIconResource. Unlike the first factory, this one
		// enables login, leaves the secure endpoint empty and fills the auth, search, browse and
		// featured URLs.
		return new MusicServiceDesc(
				2,
				"网易云音乐",                                         //name
				"网易云音乐是一款专注于发现与分享的音乐产品，依托专业音乐人、DJ、好友推荐及社交功能，为用户打造全新的音乐生活。", //description
				"",                                                  // logo
				"WANGYI",                                            // key
				"device_link",                                       // sessionField
				"http://music.163.com/ws/smapi-1.0/Sonos",           // endpoint
				"",                                                  // secureEndpoint
				"http://music.163.com/ws/smapi-1.0/Sonos",           // authUrl
				"http://music.163.com/ws/smapi-1.0/Sonos",           // searchUrl
				"http://music.163.com/ws/smapi-1.0/Sonos",           // browseUrl
				"https://music.163.com/sonos/oauthcallback?",        // featuredUrl
				true,                                                // supportsLogin
				false,                                               // supportsSearch
				true,                                                // requiresAuth
				"search:albums",                                     // albumSearchCommand
				"search:artists",                                    // artistSearchCommand
				"",                                                  // playlistSearchCommand
				"search:tracks",                                     // songSearchCommand
				"search:artists"                                     // trackSearchCommand
		);
	}

	/**
	 * Matches serviceName case-insensitively, so serviceName must be non-null. For example,
	 * "wangyi" takes the second branch and sets five commands, four of them non-empty. A name that
	 * matches no branch leaves every command on s unchanged.
	 */
	public static void configureSearch (MusicService s) {
	    if (s.serviceName.equalsIgnoreCase("QQ")){
            s.setAlbumSearchCommand("T_2_AlbumSearch");
            s.setArtistSearchCommand("T_2_ArtistSearch");
            s.setPlaylistSearchCommand("");
            s.setChannelSearchCommand("");
            s.setSongSearchCommand("T_2_SongSearch");
        }
        else if (s.serviceName.equalsIgnoreCase("WANGYI")) {
            s.setAlbumSearchCommand("search:albums");
            s.setArtistSearchCommand("search:artists");
            s.setPlaylistSearchCommand("search:playlists");
            s.setChannelSearchCommand("");
            s.setSongSearchCommand("search:tracks");
        }
        else if (s.serviceName.equalsIgnoreCase("XIAMI")) {
            s.setAlbumSearchCommand("SALB");
            s.setArtistSearchCommand("SART");
            s.setPlaylistSearchCommand("SCOL");
            s.setChannelSearchCommand("");
            s.setSongSearchCommand("STRK");
        }
        else if (s.serviceName.equalsIgnoreCase("QQ")){
            s.setAlbumSearchCommand("T_2_AlbumSearch");
            s.setArtistSearchCommand("T_2_ArtistSearch");
            s.setPlaylistSearchCommand("");
            s.setChannelSearchCommand("");
            s.setSongSearchCommand("T_2_SongSearch");
        }
        else if (s.serviceName.equalsIgnoreCase("DOUBAN")) {
            s.setAlbumSearchCommand("");
            s.setArtistSearchCommand("");
            s.setPlaylistSearchCommand("");
            s.setChannelSearchCommand("search:chl");
            s.setSongSearchCommand("");
        }
    }

	/**
	 * 获取服务的Logo图标资源
	 *
	 * @param serviceDesc 服务描述符
	 *
	 * @return 资源ID
	 */
	public static int getIconResource(MusicServiceDesc serviceDesc) {
		// Stays 0 for any id outside 1 to 4, which makes the condition passed to Verify.check
		// false. The constants are not in id order: id 3 gets a smaller value than id 2.
		int resource = 0;
		switch (serviceDesc.getId()) {
			case 1:
				resource = 2130837718;
				break;
			case 2:
				resource = 2130837720;
				break;
			case 3:
				resource = 2130837719;
				break;
			case 4:
				resource = 2130837721;
				break;
		}

		com.valdanor.util.Verify.check(resource > 0);
		return resource;
	}
}
