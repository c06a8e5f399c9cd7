/*
 * Defines the built-in music services as Parcelable records and builds the list of services the
 * app offers. Each factory method passes a long run of positional arguments to the constructor,
 * then sets the image drawable id and a selector drawable id, which it stores in rank.
 * listServices collects nine of these definitions plus two provider objects built through setters
 * into a new list. writeToParcel and the CREATOR reader depend on one shared field order, so they
 * must always change together. configureSearchKeys works on a separate MusicService object and
 * overwrites its search keys according to its provider name.
 */
package com.torvenia.o2player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvenia.o2player.R;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.torvenia.o2player.providers.SoundCloudProvider;
import com.torvenia.o2player.providers.SpotifyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds endpoints, per-category search keys, an auth flag and locale fields to the inherited
 * service info; both clone and copy go through super.clone.
 */
public class ServiceDefinition extends MusicServiceInfo implements Cloneable
{
  /**
   * Base request address; every factory here fills it except createBaidu, where getEndpoint()
   * returns an empty string.
   */
  String endpoint;
  String secureEndpoint;
  String searchAlbumKey;
  String searchArtistKey;
  String searchPlaylistKey;
  /**
   * A boxed value, so it is null on an object made with the no-arg constructor until it is set;
   * writeToParcel calls booleanValue() on it and would then throw NullPointerException.
   */
  Boolean needsAuth;

  /**
   * These five keys come after extraInfo and the two flags in the constructor, and after the two
   * flag ints in the parcel; this class gives them setters but no getters.
   */
  String searchTrackKey;
  String searchRadioKey;
  String searchChannelKey;
  String searchStationKey;
  String searchPodcastKey;

  /**
   * The factories pass "zh", "en" or an empty string here.
   */
  String language2;
  /**
   * "CN" in most factories; empty in createSoundcloud and createSpotify.
   */
  String country;

  /**
   * No constructor sets this, so factory-built objects keep null here; it still goes through the
   * parcel, and Parcel.writeString accepts null.
   */
  String authEndpoint;

  /**
   * Declared with the raw Creator type; the methods inside still return ServiceDefinition, and
   * createFromParcel and newArray hand off to the helpers below so the reading logic lives in one
   * place.
   */
  public static final Parcelable.Creator<ServiceDefinition> CREATOR = new Parcelable.Creator()
  {
    public ServiceDefinition createFromParcel(Parcel parcel) {
      return readFromParcel(parcel);
    }

    public ServiceDefinition[] newArray(int size) {
      return createArray(size);
    }

    public ServiceDefinition[] createArray(int size) {
      return new ServiceDefinition[size];
    }

    // Reads in exactly the order writeToParcel writes: serviceId, name, desc, logoUri, imageResId,
    // rank, authEndpoint, provider, authType, endpoint, secureEndpoint, three search keys,
    // extraInfo, navLogoUri, two flag ints, five more search keys, language2, country. If a field
    // is added or moved on one side only, every later read gets the wrong value.
    public ServiceDefinition readFromParcel(Parcel parcel) {
      // The no-arg constructor leaves every field at its default, so fields that are not read
      // below keep those defaults.
      ServiceDefinition info = new ServiceDefinition();
      info.serviceId = parcel.readInt();
      info.name = parcel.readString();
      info.desc = parcel.readString();
      info.logoUri = parcel.readString();

      info.imageResId = parcel.readInt();
      info.rank = parcel.readInt();
      info.authEndpoint = parcel.readString();
      info.provider = parcel.readString();
      info.authType = parcel.readString();
      info.endpoint = parcel.readString();
      info.secureEndpoint = parcel.readString();
      info.searchAlbumKey = parcel.readString();
      info.searchArtistKey = parcel.readString();
      info.searchPlaylistKey = parcel.readString();
      info.extraInfo = parcel.readString();
      info.navLogoUri = parcel.readString();

      // Only the int 1 becomes true; 0 or any other value becomes false, which matches the 1/0
      // that writeToParcel writes.
      boolean needsAuthValue = parcel.readInt() == 1;
      info.needsAuth = new Boolean(needsAuthValue);
      boolean isAddedValue = parcel.readInt() == 1;
      info.isAdded = new Boolean(isAddedValue);

      info.searchTrackKey = parcel.readString();
      info.searchRadioKey = parcel.readString();
      info.searchChannelKey = parcel.readString();
      info.searchStationKey = parcel.readString();
      info.searchPodcastKey = parcel.readString();
      info.language2 = parcel.readString();
      info.country = parcel.readString();

      return info;
    }


  };

  /**
   * Plain assignment; the factories set rank directly to a left-channel selector drawable id
   * instead of calling this.
   */
  @Override
  public void setRank(int rank) {
    this.rank = rank;
  }

  /**
   * Hands off to copy(), so a failed clone returns null here instead of throwing.
   */
  @Override
  public Object clone() {
    return this.copy();
  }

  public String getEndpoint() {
    return this.endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getSearchAlbumKey() {
    return this.searchAlbumKey;
  }

  public void setSearchAlbumKey(String searchAlbumKey) {
    this.searchAlbumKey = searchAlbumKey;
  }

  public String getSecureEndpoint() {
    return this.secureEndpoint;
  }

  public void setSecureEndpoint(String secureEndpoint) {
    this.secureEndpoint = secureEndpoint;
  }

  public String getSearchArtistKey() {
    return this.searchArtistKey;
  }

  public void setSearchArtistKey(String searchArtistKey) {
    this.searchArtistKey = searchArtistKey;
  }

  public String getSearchPlaylistKey() {
    return this.searchPlaylistKey;
  }

  public void setSearchPlaylistKey(String searchPlaylistKey) {
    this.searchPlaylistKey = searchPlaylistKey;
  }

  public Boolean getNeedsAuth() {
    return this.needsAuth;
  }

  public void setNeedsAuth(Boolean needsAuth) {
    this.needsAuth = needsAuth;
  }

  public void setSearchRadioKey(String searchRadioKey) {
    this.searchRadioKey = searchRadioKey;
  }

  public void setSearchTrackKey(String searchTrackKey) {
    this.searchTrackKey = searchTrackKey;
  }

  public void setSearchStationKey(String searchStationKey) {
    this.searchStationKey = searchStationKey;
  }

  public void setSearchChannelKey(String searchChannelKey) {
    this.searchChannelKey = searchChannelKey;
  }

  public void setSearchPodcastKey(String searchPodcastKey) {
    this.searchPodcastKey = searchPodcastKey;
  }


  /**
   * Used by readFromParcel, which then fills every parceled field; needsAuth stays null until
   * something sets it.
   */
  public ServiceDefinition() {
  }

  /**
   * Every argument is positional and most are Strings, so a value's meaning depends only on its
   * slot: serviceId, name, desc, logoUri, provider, authType, endpoint, secureEndpoint, album,
   * artist and playlist keys, extraInfo, needsAuth, isAdded, then track, radio, channel, station
   * and podcast keys, language2 and country. imageResId, rank, authEndpoint and navLogoUri are not
   * set here, which is why each factory assigns imageResId and rank afterwards.
   */
  public ServiceDefinition(int serviceId, String name, String desc, String logoUri, String provider, String authType, String endpoint, String secureEndpoint, String searchAlbumKey, String searchArtistKey, String searchPlaylistKey, String extraInfo, boolean needsAuth, boolean isAdded, String searchTrackKey, String mSearchRadioKey, String searchChannelKey, String searchStationKey, String searchPodcastKey, String language2, String country) {
    this.serviceId = serviceId;
    this.name = name;
    this.desc = desc;
    this.logoUri = logoUri;
    this.provider = provider;
    this.authType = authType;
    this.endpoint = endpoint;
    this.secureEndpoint = secureEndpoint;
    this.searchAlbumKey = searchAlbumKey;
    this.searchArtistKey = searchArtistKey;
    this.searchPlaylistKey = searchPlaylistKey;
    this.extraInfo = extraInfo;
    // The boolean parameters are autoboxed into the Boolean fields, so an object built through
    // this constructor never has null flags.
    this.needsAuth = needsAuth;
    this.isAdded = isAdded;

    this.searchTrackKey = searchTrackKey;
    this.searchRadioKey = mSearchRadioKey;
    this.searchChannelKey = searchChannelKey;
    this.searchStationKey = searchStationKey;
    this.searchPodcastKey = searchPodcastKey;
    this.language2 = language2;
    this.country = country;
  }


  /**
   * Must stay in step with readFromParcel in CREATOR. The two flags go out as ints, 1 for true and
   * 0 for false, and must be non-null.
   */
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.serviceId);
    parcel.writeString(this.name);
    parcel.writeString(this.desc);
    parcel.writeString(this.logoUri);
    parcel.writeInt(this.imageResId);
    parcel.writeInt(this.rank);
    parcel.writeString(this.authEndpoint);
    parcel.writeString(this.provider);
    parcel.writeString(this.authType);
    parcel.writeString(this.endpoint);
    parcel.writeString(this.secureEndpoint);
    parcel.writeString(this.searchAlbumKey);
    parcel.writeString(this.searchArtistKey);
    parcel.writeString(this.searchPlaylistKey);
    parcel.writeString(this.extraInfo);
    parcel.writeString(this.navLogoUri);
    parcel.writeInt(this.needsAuth.booleanValue() ? 1 : 0);
    parcel.writeInt(this.isAdded.booleanValue() ? 1 : 0);
    parcel.writeString(this.searchTrackKey);
    parcel.writeString(this.searchRadioKey);
    parcel.writeString(this.searchChannelKey);
    parcel.writeString(this.searchStationKey);
    parcel.writeString(this.searchPodcastKey);
    parcel.writeString(this.language2);
    parcel.writeString(this.country);
  }

  /**
   * Zero means the parcel holds no file descriptors.
   */
  public int describeContents() {
    return 0;
  }

  /**
   * Shallow copy of this definition, or null if cloning fails.
   */
  public ServiceDefinition copy() {
    // Stays null and is returned only when the catch branch runs.
    ServiceDefinition copy = null;
    try {
      ServiceDefinition cloned = (ServiceDefinition) super.clone();
      return cloned;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return copy;
  }

  /**
   * Worked slot example: "search:chl" is the 17th argument, the channel slot, so this object has
   * searchChannelKey "search:chl" and all other search keys empty. needsAuth is false and authType
   * is "session_id".
   */
  public static ServiceDefinition createDouban()
  {
    ServiceDefinition info = new ServiceDefinition(1, "豆瓣FM", "豆瓣FM是你专属的个性化音乐收听工具。它简单方便,打开就能收听。在收听过程中,你可以用“红心”、“垃圾桶”或者“跳过” 告诉豆瓣FM你的喜好。", "", "douban", "session_id", "http://douban.fm/partner/sonos/ws", "https://www.douban.com/partner/sonos/ws", "", "", "", "", false, false, "", "", "search:chl", "", "", "zh", "CN");
    info.imageResId = R.drawable.service_douban;
    info.rank = R.drawable.left_channel_image_selector_douban;
    return info;
  }

  /**
   * Create Wangyi instance.
   * @return return wangyi instance.
   */
  public static ServiceDefinition createWangyi() {
    // needsAuth is true and secureEndpoint is empty. configureSearchKeys keeps its own table of
    // keys per provider name and writes them onto a MusicService, not onto this object.
    ServiceDefinition info = new ServiceDefinition(2, "网易云音乐", "网易云音乐是一款专注于发现与分享的音乐产品，依托专业音乐人、DJ、好友推荐及社交功能，为用户打造全新的音乐生活。", "", "wangyi", "device_link", "http://music.163.com/ws/smapi-1.0/Sonos", "", "http://music.163.com/ws/smapi-1.0/Sonos", "http://music.163.com/ws/smapi-1.0/Sonos", "http://music.163.com/ws/smapi-1.0/Sonos", "https://music.163.com/sonos/oauthcallback?", true, false, "search:albums", "search:artists", "", "search:tracks", "search:artists", "zh", "CN");
    info.imageResId = R.drawable.service_wangyi;
    info.rank = R.drawable.left_channel_image_selector_wangyi;
    return info;
  }

  /**
   * Create QQ instance.
   * @return return instance.
   */
  public static ServiceDefinition createQq()
  {
    // Returns a new object on every call, like the other factories, so a caller can change the
    // returned definition without affecting later calls.
    ServiceDefinition info = new ServiceDefinition(3, "QQ音乐", "QQ音乐是中国最大的网络音乐平台，QQ音乐是中国互联网领域领先的正版数字音乐服务提供商，向广大用户提供方便流畅的在线音乐和丰富多彩的音乐社区服务。", "", "qq", "device_link", "http://external.music.qq.com/fcgi-bin/QQMusicServer", "", "http://external.music.qq.com/fcgi-bin/QQMusicServer", "https://graph.qq.com/oauth2.0/authorize?response_type=code&client_id=YOUR_QQ_CLIENT_ID&scope=sonos&redirect_uri=auth-external.music.qq.com/qqauth-1.0/post-login", "http://external.music.qq.com/fcgi-bin/QQMusicServer", "http://auth-external.music.qq.com/qqauth-1.0/post-login?code=", true, false, "T_2_AlbumSearch", "T_2_ArtistSearch", "", "T_2_SongSearch", "", "zh", "CN");
    info.imageResId = R.drawable.service_qq;
    info.rank = R.drawable.left_channel_image_selector_qq;
    return info;
  }

  /**
   * Create xiami instance.
   * @return return instance.
   */
  public static ServiceDefinition createXiami()
  {
    ServiceDefinition info = new ServiceDefinition(4, "虾米音乐", "提供高品质音乐MP3的个性化推荐、发布、P2P下载服务,以及线下音乐活动等互动内容。", "", "xiami", "device_link", "http://sonos.app.xiami.com/SonosAPI.php", "", "http://sonos.app.xiami.com/SonosAPI.php", "http://api.xiami.com/api/oauth2/authorize?response_type=code&client_id=YOUR_XIAMI_CLIENT_ID&redirect_uri=http%3A%2F%2Fsonos.app.xiami.com%2Fdevice_callback.php", "http://sonos.app.xiami.com/SonosAPI.php", "http://sonos.app.xiami.com/device_callback.php", true, false, "SALB", "SART", "", "STRK", "SCOL", "zh", "CN");
    info.imageResId = R.drawable.service_xiami;
    info.rank = R.drawable.left_channel_image_selector_xiami;
    return info;
  }

  /**
   * Create qingting instance.
   * @return return instance.
   */
  public static ServiceDefinition createQingting()
  {
    // authType is "anonymous" and needsAuth is false; only the album slot (9th) and the track slot
    // (15th) carry search keys.
    ServiceDefinition info = new ServiceDefinition(5, "蜻蜓FM", "蜻蜓FM作为中国第一款引领FM3.0音频的APP，拥有2亿用户，聚合超过900万小时的有声节目，内容覆盖音乐、科技、新闻、财经、商业、小说等各种类型。", "", "qingting", "anonymous", "http://sonos.qingting.fm/server/SonosAPI.php", "", "", "", "", "", false, false, "search:albums", "", "", "search:tracks", "", "zh", "CN");
    info.imageResId = R.drawable.service_qingting;
    info.rank = R.drawable.left_channel_image_selector_qingting;
    return info;
  }

  /**
   * Create lizhi instance.
   * @return return instance.
   */
  public static ServiceDefinition createLizhi()
  {
    ServiceDefinition info = new ServiceDefinition(6, "荔枝FM", "荔枝FM是拥有几十万个网络播客的应用，独具匠心的设计、多样化的内容、良好的用户体验，用心为用户打造声音的饕餮盛宴", "", "lizhi", "anonymous", "https://t1.lizhi.fm/service/sonos/api", "", "", "", "", "", false, false, "", "search:artists", "", "search:tracks", "", "zh", "CN");
    info.imageResId = R.drawable.service_lizhi;
    info.rank = R.drawable.left_channel_image_selector_lizhi;
    return info;
  }

  /**
   * Create Migu service instance.
   * @return Migu instance.
   */
  public static ServiceDefinition createMigu()
  {
    // serviceId 38151 here and 38 in createXimalaya break the run of small ids the other factories
    // use. Nothing in this class checks that ids are unique, so a new factory has to pick one by
    // hand.
    ServiceDefinition info = new ServiceDefinition(38151, "咪咕音乐", "这里有300万正版曲库，还有丰富的内容类型——流行音乐、影视主题音乐、传统戏曲、睡前故事.....应有尽有；想要要找到最新最热的首发歌曲、掌握有权威的排行榜及时了解音乐潮流，就来咪咕音乐！", "", "migu", "anonymous", "http://a.mm.migu.cn/rdp2/sonos/cxf/Sonos", "", "", "", "", "", false, false, "", "search:artists", "", "search:tracks", "", "zh", "CN");
    info.imageResId = R.drawable.service_migu;
    info.rank = R.drawable.left_channel_image_selector_migu;
    return info;
  }

  /**
   * Create Ximalaya service instance.
   * @return Ximalaya instance.
   */
  public static ServiceDefinition createXimalaya()
  {
    ServiceDefinition ximLocalServiceInfo = new ServiceDefinition(38, "喜马拉雅FM", "喜马拉雅成立于2012年8月, 是中国领先的音频分享平台，目前拥有2亿用户，发展迅速。平台上拥有60000位认证主播和5000位名人自媒体。喜马拉雅FM音频拥有有声书，相声，自媒体，音乐，新闻等1500万条优质内容。每日上传的音频数量超过2万条，单日累计播放次数超过5000万次。", "", "ximalaya", "anonymous", "http://sonos.ximalaya.com/server/SonosAPI.php?wsdl", "", "http://sonos.ximalaya.com/server/SonosAPI.php?wsdl", "http://sonos.ximalaya.com/server/SonosAPI.php?wsdl", "http://sonos.ximalaya.com/server/SonosAPI.php?wsdl", "http://sonos.ximalaya.com/server/SonosAPI.php?wsdl", false, false, "search:albums", "", "search:stations", "search:tracks", "", "zh", "CN");
    ximLocalServiceInfo.imageResId = R.drawable.service_xmly;
    ximLocalServiceInfo.rank = R.drawable.left_channel_image_selector_xmly;
    return ximLocalServiceInfo;
  }

  /**
   * Create Soundcloud service instance.
   * @return instance.
   */
  public static ServiceDefinition createSoundcloud()
  {
    // listServices does not add this definition or createSpotify; it uses createSoundcloudProvider
    // and createSpotifyProvider instead, whose serviceIds are 35 and 34 rather than 7 and 8.
    ServiceDefinition info = new ServiceDefinition(7, "SoundCloud", "SoundCloud can let you hear more music & audio;Search and collect the latest and most popular music;Find podcasts, comedy and news.", "", "soundcloud", "device_link", "https://soundcloud.ws.sonos.com/smapi/", "", "https://soundcloud.ws.sonos.com/smapi", "https://soundcloud.ws.sonos.com/smapi", "https://soundcloud.ws.sonos.com/smapi", "https://soundcloud.ws.sonos.com/deviceLink/token?code", true, false, "search:albums", "", "", "search:tracks", "", "en", "");
    info.imageResId = R.drawable.service_spotify;
    info.rank = R.drawable.left_channel_image_selector_spotify;
    return info;
  }

  /**
   * Create spotify service.
   * @return Spotify instance.
   */
  public static ServiceDefinition createSpotify()
  {
    ServiceDefinition info = new ServiceDefinition(8, "Spotify", "Listen to the right music, wherever you are."
      + "With Spotify, you have access to a world of music. ", "", "spotify", "device_link", "https://spotify-v4.ws.sonos.com/smapi", "", "https://spotify-v4.ws.sonos.com/smapi", "https://spotify-v4.ws.sonos.com", "https://spotify-v4.ws.sonos.com", "https://spotify-v4.ws.sonos", true, false, "", "", "", "", "", "", "");
    info.imageResId = R.drawable.service_spotify;
    info.rank = R.drawable.left_channel_image_selector_spotify;
    return info;
  }

  /**
   * Create Baidu service instance.
   * @return instance.
   */
  public static ServiceDefinition createBaidu()
  {
    // Endpoint, secureEndpoint, extraInfo and the album, artist and playlist keys are all empty,
    // yet needsAuth is true; the only non-empty search key is in the station slot (18th).
    ServiceDefinition info = new ServiceDefinition(33, "百度音乐", "百度音乐是中国第一音乐门户，为你提供海量正版高品质音乐"
      + "，最权威的音乐榜单，最快的新歌速递，最契合你的主题电台，最人性化的歌曲搜索，"
      + "让你更快地找到喜爱的音乐，带给你全新音乐体验。 ", "", "baidu", "anonymous", "", "", "", "", "", "", true, false, "", "", "", "song", "", "zh", "CN");
    info.imageResId = R.drawable.service_baidu;
    info.rank = R.drawable.left_channel_image_selector_baidu;
    return info;
  }

  /**
   * Create spotify provider.
   * @return Spotify setting object.
   * See: {@linkplain SpotifyProvider}.
   */
  public static SpotifyProvider createSpotifyProvider() {
    // Built through setters rather than the positional constructor, so each value is tied to a
    // named property. Its provider string "spotify_sdk" differs from the "spotify" used by
    // createSpotify.
    SpotifyProvider spotiProvider = new SpotifyProvider();
    spotiProvider.setImageResId(R.drawable.service_spotify);
    spotiProvider.setLogoUri("");
    spotiProvider.setName("Spotify");
    spotiProvider.setDesc("Listen to the right music, wherever you are."
            + "With Spotify, you have access to a world of music. ");
    spotiProvider.setIsAdded(false);
    spotiProvider.setProvider("spotify_sdk");
    spotiProvider.setRank(R.drawable.left_channel_image_selector_spotify);
    spotiProvider.setAuthType("third_party");
    spotiProvider.setExtraInfo("http://auth.example/callback?code=");
    spotiProvider.setServiceId(34);
    // 60*60 evaluates to 3600.
    spotiProvider.setExpiresIn(60*60);
    spotiProvider.setTokenType("Bearer");
    return spotiProvider;
  }

  /**
   * Create soundcloud provider.
   * @return Soundcloud setting object.
   * See: {@linkplain SoundCloudProvider}
   */
  public static SoundCloudProvider createSoundcloudProvider() {
    // Follows createSpotifyProvider but uses its own drawables and serviceId 35, and it sets no
    // expiry or token type.
    SoundCloudProvider soundCloudProvider = new SoundCloudProvider();
    soundCloudProvider.setImageResId(R.drawable.service_soundcloud);
    soundCloudProvider.setLogoUri("");
    soundCloudProvider.setName("SoundCloud");
    soundCloudProvider.setDesc("SoundCloud can let you hear more music & audio;"
            + "Search and collect the latest and most popular music;"
            + "Find podcasts, comedy and news.");
    soundCloudProvider.setIsAdded(false);
    soundCloudProvider.setProvider("soundcloud_sdk");
    soundCloudProvider.setRank(R.drawable.left_channel_image_selector_soundcloud);
    soundCloudProvider.setServiceId(35);
    soundCloudProvider.setAuthType("third_party");
    soundCloudProvider.setExtraInfo("appscheme://soundcloud/callback?code=");
    return soundCloudProvider;
  }

  /**
   * Set up search config for search
   * @param service instance
   */
  public static void configureSearchKeys(MusicService service) {

    // The provider is compared case-insensitively, so "QQ" and "qq" both match, and a null
    // provider makes this first call throw NullPointerException. Seven provider names have
    // branches; any other name, such as "migu" or "baidu", falls through, and the service keeps
    // the keys it already had.
    if (service.getProvider().equalsIgnoreCase("qq")) {
      // Each branch writes all five keys (album, artist, playlist, radio, track), so an empty
      // string clears a key. Channel, station and podcast keys are never touched.
      service.setSearchAlbumKey("T_2_AlbumSearch");
      service.setSearchArtistKey("T_2_ArtistSearch");
      service.setSearchPlayListKey("");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("T_2_SongSearch");

    } else if (service.getProvider().equalsIgnoreCase("wangyi")) {
      service.setSearchAlbumKey("search:albums");
      service.setSearchArtistKey("search:artists");
      service.setSearchPlayListKey("search:playlists");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("search:tracks");

    } else if (service.getProvider().equalsIgnoreCase("xiami")) {
      service.setSearchAlbumKey("SALB");
      service.setSearchArtistKey("SART");
      service.setSearchPlayListKey("SCOL");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("STRK");

    } else if (service.getProvider().equalsIgnoreCase("douban")) {
      service.setSearchAlbumKey("");
      service.setSearchArtistKey("");
      service.setSearchPlayListKey("");
      // This is the only branch that sets a non-empty radio key; every other branch writes an
      // empty one.
      service.setSearchRadioKey("search:chl");
      service.setSearchTrackKey("");

    } else if (service.getProvider().equalsIgnoreCase("qingting")) {
      service.setSearchAlbumKey("search:albums");
      service.setSearchArtistKey("");
      service.setSearchPlayListKey("");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("search:tracks");

    } else if (service.getProvider().equalsIgnoreCase("soundcloud")) {
      service.setSearchAlbumKey("search:albums");
      service.setSearchArtistKey("");
      service.setSearchPlayListKey("");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("search:tracks");

    } else if (service.getProvider().equalsIgnoreCase("lizhi")) {
      service.setSearchAlbumKey("");
      service.setSearchArtistKey("search:artists");
      service.setSearchPlayListKey("");
      service.setSearchRadioKey("");
      service.setSearchTrackKey("search:tracks");
    }

  }

  /**
   * Create all available services.
   * @return all available services.
   */
  public static List<MusicServiceInfo> listServices() {
    // A new list and new objects are built on every call, and the order in which they are added is
    // the order callers iterate: nine ServiceDefinitions, then the two provider objects.
    List<MusicServiceInfo> localList = new ArrayList<>();
    localList.add(createDouban());
    localList.add(createWangyi());
    localList.add(createQingting());
    localList.add(createLizhi());
    localList.add(createMigu());
    localList.add(createXimalaya());

    localList.add(createQq());
    localList.add(createXiami());
    localList.add(createBaidu());
    // These two are not ServiceDefinition objects, which is why the list's element type is
    // MusicServiceInfo.
    localList.add(createSpotifyProvider());
    localList.add(createSoundcloudProvider());
    return localList;
  }
}
