/*
 * Turns media items from JSON and SOAP service responses into MediaMetadata objects, and turns one
 * item back into a JSON object. The list parsers walk an array or a SOAP property and pass each
 * entry to a per-item parser, dropping entries that come back null. JSON item parsing runs
 * parseDynamic, baseParseMedia and baseInfoParseMedia on one shared instance. Their order matters:
 * baseInfoParseMedia copies providerMediaId into meidaId, and baseParseMedia may copy title into
 * album. Most list and item parsers turn a failure into a null result rather than throwing. equals
 * and hashCode identify an item by meidaId, title and artist.
 */
package com.torvenia.o2player.model;

import android.text.TextUtils;

import com.torvenia.o2player.common.RegexUtils;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.file.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MediaMetadata implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout is compatible.
     */
    private static final long serialVersionUID = -70464481L;

    public static final String LINE_IN = "linein";
    public static final String AIR_PLAY = "airplay";
    public static final String BLUE_TOOTH = "bluetooth";
    public static final String DLNA = "dlna";

    private static final String TAG = "MediaMetadata";

    /*****************************************/
    /** {@link MediaMetadata} data properties */
    /*****************************************/

    public String albumArtURI;
    public String creator;
    public String itemType;
    public String meidaId;
    public String parentID;
    public String serviceID;
    public String title;

    public String mimeType;
    public String lyricURI;
    public String stardard;
    public long duration;
    public ArrayList<String> labels;
    public String artist;
    public String album;
    public String audioUrl;
    public Map<String, Object> dynamic;
    public String browsUrl;
    /**
     * Starts as the empty string rather than null, so an item with no provider id fails the
     * TextUtils.isEmpty checks in baseInfoParseMedia and toJson and falls back to meidaId or the
     * "id" key.
     */
    public String providerMediaId = "";
    /**
     * Lowercased only when assigned through setProvider; the parsers assign it directly, so they
     * keep the case as received.
     */
    private String provider;
    private String currentServiceID;
    public boolean canAddToFavorites;
    public boolean canCache;
    public boolean canEnumerate;
    public boolean canPlay;
    public boolean canScroll;
    public boolean readOnly;
    public boolean isFavorited;

    public boolean changeFlag;

    // download state of the item, -1 when unknown
    public int isDownloaded = -1;


    /******************************/
    /** {@link MediaMetadata} data getters/setters */
    /******************************/

    public String getCurrentServiceID() {
        return currentServiceID;
    }

    public void setCurrentServiceID(String currentServiceID) {
        this.currentServiceID = currentServiceID;
    }

    public String getMeidaId() {
        return meidaId;
    }

    public void setMeidaId(String id) {
        this.meidaId = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String pID) {
        this.parentID = pID;
    }

    public String getServiceId() {
        return serviceID;
    }

    public void setServiceId(String id) {
        serviceID = id;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String type) {
        itemType = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mime) {
        mimeType = mime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbumArtURI() {
        return albumArtURI;
    }

    public void setAlbumArtURI(String artURI) {
        albumArtURI = artURI;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getLyricURI() {
        return lyricURI;
    }

    public void setLyricURI(String lyricURI) {
        this.lyricURI = lyricURI;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        // A null or empty argument leaves the current provider unchanged instead of clearing it; a
        // non-empty one is stored lowercased using the default locale.
        if (!TextUtils.isEmpty(provider)) {
            this.provider = provider.toLowerCase();
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean getCanEnumerate() {
        return canEnumerate;
    }

    public void setCanEnumerate(boolean canEnumerate) {
        this.canEnumerate = canEnumerate;
    }

    public boolean getCanAddToFavorites() {
        return canAddToFavorites;
    }

    public void setCanAddToFavorites(boolean canAddToFavorites) {
        this.canAddToFavorites = canAddToFavorites;
    }

    public boolean getCanPlay() {
        return canPlay;
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    public boolean getCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean getCanCache() {
        return canCache;
    }

    public void setCanCache(boolean canCache) {
        this.canCache = canCache;
    }

    public boolean getIsFavorited() {
        return isFavorited;
    }

    public void setIsFavorited(boolean isFavorited) {
        this.isFavorited = isFavorited;
    }


    /*********************/
    /** Parse the data */
    /*********************/

    /**
     * @descr Parse a JSON object into a {@link MediaMetadata} object list.
     * @param content JSON object of received data
     * @return a {@link MediaMetadata} list, null if error occurs
     */
    public static List<MediaMetadata> parseJsonContent(JSONObject content) {
        // Stays null until both wrapper keys are found, so a missing "getMetadataResult" or array
        // yields null rather than an empty list.
        List<MediaMetadata> metadataList = null;
        try {
            JSONArray result;
            // A null content, a missing key, or a value that is not a JSONObject all throw here
            // and end in the catch below.
            JSONObject metaJson = (JSONObject) content.get("getMetadataResult");
            result = metaJson.getJSONArray("mediaCollectionOrMediaMetadata");
            metadataList = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject mediaJson = (JSONObject) result.get(i);
                MediaMetadata musicItem = parseMedia(mediaJson);
                // parseMedia returns null for an entry it cannot read, and that entry is dropped
                // without failing the whole list.
                if(musicItem != null) {
                    metadataList.add(musicItem);
                }
            }
        }catch(Exception e) {
            // Any failure partway through discards the items already collected, so callers get
            // either the complete list or null.
            metadataList = null;
        }
        return metadataList;
    }

    public static List<MediaMetadata> parseOverSeaRadioJsonContent(JSONObject content) {
        List<MediaMetadata> metaList = null;
        // Null input returns null. Input without a "data" key returns an empty list, because the
        // list is created before the key check.
        if(content == null) {
            return metaList;
        }
        metaList = new ArrayList<>();
        try {
            if (content.has("data")) {

                JSONArray data = content.getJSONArray("data");
                for (int i=0; i < data.length(); i++) {
                    JSONObject radioItem = (JSONObject) data.get(i);
                    MediaMetadata musicItem = new MediaMetadata();

                    // An entry without "id" is skipped entirely, so every returned item has a
                    // meidaId.
                    if (radioItem.has("id")) {
                        musicItem.setMeidaId(radioItem.getString("id"));
                    } else {
                        continue;
                    }
                    if (radioItem.has("title")) {
                        musicItem.setTitle(radioItem.getString("title"));
                    }
                    if (radioItem.has("type")) {
                        musicItem.setItemType(radioItem.getString("type"));
                    }

                    // Takes the first picture key present, in the order medium, small, plain, big,
                    // xl. For example, an entry with only "picture_big" and "picture_xl" gets the
                    // big one.
                    if (radioItem.has("picture_medium")) {
                        musicItem.setAlbumArtURI(radioItem.getString("picture_medium"));
                    } else if (radioItem.has("picture_small")) {
                        musicItem.setAlbumArtURI(radioItem.getString("picture_small"));
                    } else if (radioItem.has("picture")) {
                        musicItem.setAlbumArtURI(radioItem.getString("picture"));
                    } else if (radioItem.has("picture_big")) {
                        musicItem.setAlbumArtURI(radioItem.getString("picture_big"));
                    } else if (radioItem.has("picture_xl")) {
                        musicItem.setAlbumArtURI(radioItem.getString("picture_xl"));
                    }

                    // Goes through the setter, so the fixed provider string is stored lowercased.
                    musicItem.setProvider("deezer_sdk");
                    metaList.add(musicItem);
                }
            }
        } catch (Exception e) {
            // Like parseJsonContent, one malformed entry throws away the whole list.
            metaList = null;
        }

        return metaList;
    }

    public static List<MediaMetadata> parseFavoriteData(JSONObject data) {

        List<MediaMetadata> metadataList = null;
        try {
            // Only JSONException is caught here. A null argument throws NullPointerException to
            // the caller, while a missing "data" or array key returns null.
            JSONObject dataResult = data.getJSONObject("data");

            JSONArray mediaCollectionOrMediaMetadata = dataResult.getJSONArray("mediaCollectionOrMediaMetadata");
            metadataList = parseMediaCollection(mediaCollectionOrMediaMetadata);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return metadataList;
    }

    public static List<MediaMetadata> parseMediaCollection(JSONArray mediaCollectionOrMediaMetadata) {
        List<MediaMetadata> metadataList = null;
        try {
            metadataList = new ArrayList<>();
            // Only JSONException is caught. An element that is not a JSONObject throws
            // ClassCastException, which this method and parseFavoriteData do not catch, so it
            // reaches the caller.
            for (int i=0;i<mediaCollectionOrMediaMetadata.length();i++) {
                JSONObject mediaCollection = (JSONObject) mediaCollectionOrMediaMetadata.get(i);
                // A null result means that one entry failed to parse, and it is left out of the
                // list.
                MediaMetadata metadata = parseFavoriteMedia(mediaCollection);
                if (metadata != null) {
                    metadataList.add(metadata);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            metadataList = null;
        }

        return metadataList;
    }

    private static MediaMetadata parseFavoriteMedia(JSONObject item) {
        MediaMetadata metadata = new MediaMetadata();
        MediaMetadata metadataResult = null;
        try {

            // An item without "trackMetadata" throws here and the whole item becomes null.
            JSONObject trackMetadata = item.getJSONObject("trackMetadata");
            if (item.has("dynamic")) {
                // Runs first so that an "item_id" property fills providerMediaId before
                // baseInfoParseMedia picks meidaId from it.
                metadata = parseDynamic((JSONObject) item.get("dynamic"), metadata);
            }

            metadata = baseParseMedia(trackMetadata, metadata);
            // The id, type and title come from the outer item, not from trackMetadata. The
            // instance returned is the same one passed in.
            metadataResult = baseInfoParseMedia(item, metadata);

            if (trackMetadata.has("itemType")) {
                // "itemType" is only a fallback: a "provider" key below overwrites it.
                metadataResult.provider = trackMetadata.getString("itemType");
            }
            if (trackMetadata.has("provider")) {
                metadataResult.provider = trackMetadata.getString("provider");
                metadataResult.serviceID = trackMetadata.getString("provider");
            }
            // Read after meidaId was already chosen, so this updates providerMediaId but leaves
            // meidaId as baseInfoParseMedia set it.
            if (trackMetadata.has("providerMediaId")) {
                metadataResult.providerMediaId = trackMetadata.getString("providerMediaId");
            } else if (trackMetadata.has("providerMediaID")) {
                metadataResult.providerMediaId = trackMetadata.getString("providerMediaID");
            }

            // The emptiness test keeps an empty string from reaching getInt. A non-numeric value
            // still throws, and the whole item then becomes null.
            if (trackMetadata.has("downloadState") && !TextUtils.isEmpty(trackMetadata.getString("downloadState"))) {
                metadataResult.isDownloaded = trackMetadata.getInt("downloadState");
            }
            if (trackMetadata.has("mimeType")) {
                metadataResult.mimeType = trackMetadata.getString("mimeType");
            }
            if (trackMetadata.has("standard")) {
                metadataResult.stardard = trackMetadata.getString("standard");
            }
            if (trackMetadata.has("uri")) {
                metadataResult.audioUrl = trackMetadata.getString("uri");
            }
            if (trackMetadata.has("isLoved")) {
                // Only the number 1 counts as loved; 0 or any other number leaves isFavorited
                // false.
                metadataResult.isFavorited = 1 == trackMetadata.getInt("isLoved");
            }
            // Every favorite item that parses is marked playable, whatever canPlay the JSON
            // carried.
            metadataResult.canPlay = true;
        } catch (Exception e) {
            metadataResult = null;
            e.printStackTrace();
        }

        return metadataResult;
    }

    /**
     *
     * @descr Parse SOAP content into a list of {@link MediaMetadata}.
     * @param agent provider used when an item names none
     * @param content SOAP response object
     * @param key name of the property holding the items
     * @return a {@link MediaMetadata} list, null if content is null
     */
    public static List<MediaMetadata> parseSoapContent(String agent, SoapObject content, String key) {
        // The agent is checked before content, so a blank agent is reported even when content is
        // null.
        Assertions.assertNotBlank(agent, "provider is null");
        SoapObject result;
        if(content == null) return null;
        Assertions.assertNotBlank(key);
        // The property named by key must be a SoapObject; any other value throws
        // ClassCastException.
        result = (SoapObject) content.getProperty(key);
        Assertions.assertNotNull(result);

        List<MediaMetadata> metadataList = new ArrayList<MediaMetadata>();
        for(int i= 0; i < result.getPropertyCount(); i++) {
            // When the container has a "count" property of zero or less, the list is returned as
            // it stands. For "count" = "0" on the first pass, that is an empty list. A non-numeric
            // count throws NumberFormatException.
            if(result.hasProperty("count")) {
                String count = result.getPropertyAsString("count");
                if(Integer.parseInt(count) <= 0) return metadataList;
            }
            // Only nested SoapObject children are items; primitive children such as "count" are
            // skipped.
            if(result.getProperty(i) instanceof SoapObject) {
                SoapObject mediaSoap;
                mediaSoap = (SoapObject) result.getProperty(i);
                Logger.verbose(TAG, "SoapResult: " +content.toString());
                MediaMetadata musicItem = parseMedia(agent, mediaSoap);
                if(musicItem != null ) metadataList.add(musicItem);
            }
        }

        return metadataList;
    }

    public static MediaMetadata parseMedia(String agent, SoapObject mediaResponse) {
        Assertions.assertTrue(mediaResponse != null);
        MediaMetadata metadata = null;

        try {
            metadata = new MediaMetadata();

            SoapObject dicResoponse = null;
            // The SOAP id serves as both the local id and the provider id, so toJson writes the
            // same value either way.
            if(mediaResponse.hasProperty("id")) {
                metadata.meidaId = mediaResponse.getPropertyAsString("id");
                metadata.providerMediaId = metadata.meidaId;
            }
            if (mediaResponse.hasProperty("parentID"))
                metadata.parentID = mediaResponse.getPropertyAsString("parentID");
            if (mediaResponse.hasProperty("title"))
                metadata.title = mediaResponse.getPropertyAsString("title");
            // Items that do not state a type are treated as "ARTIST".
            if (mediaResponse.hasProperty("itemType"))
                metadata.itemType = mediaResponse.getPropertyAsString("itemType");
            else
                metadata.itemType = "ARTIST";

            if (mediaResponse.hasProperty("mimeType"))
                metadata.mimeType = mediaResponse.getPropertyAsString("mimeType");

            // Details are read from a nested "trackMetadata" object when there is one, otherwise
            // from the item itself. Fields such as serviceID, favorite and provider are always
            // read from the outer item.
            if (mediaResponse.hasProperty("trackMetadata")) {
                dicResoponse = (SoapObject) mediaResponse.getProperty("trackMetadata");
            }
            // without trackMetadata the item itself holds the details
            if (dicResoponse == null) {
                dicResoponse = mediaResponse;
            }
            if (dicResoponse.hasProperty("albumArtURI")) {
                metadata.albumArtURI = dicResoponse.getPropertyAsString("albumArtURI");
            }
            // A "streamMetadata" entry overrides any albumArtURI read just above. When it holds no
            // usable value, the URI becomes the empty string.
            if (dicResoponse.hasProperty("streamMetadata")) {
                metadata.albumArtURI = getStreamAlbumArtURI(dicResoponse);
            }

            // A non-http URI is only logged; it is kept as is.
            if (metadata.albumArtURI != null && !metadata.albumArtURI.startsWith("http")) {
                Logger.debug(TAG, "strange albumArtURI: " + metadata.albumArtURI);
            }
            if (dicResoponse.hasProperty("duration"))
                metadata.duration = MusicModelUtils.parseDuration(dicResoponse.getPropertyAsString("duration"));
            if (dicResoponse.hasProperty("creator"))
                metadata.creator = dicResoponse.getPropertyAsString("creator");
            if (dicResoponse.hasProperty("artist"))
                metadata.artist = dicResoponse.getPropertyAsString("artist");
            if (dicResoponse.hasProperty("album")) {
                metadata.album = dicResoponse.getPropertyAsString("album");
                // When RegexUtils.matches2 reports a match between the album and this pattern, the
                // album is cleared to the empty string instead of being kept.
                if (RegexUtils.matches2(metadata.album, ".+[{}|@#$%^&*-+=]")) {
                    metadata.album = "";
                }
            }
            if (dicResoponse.hasProperty("lyricURI"))
                metadata.lyricURI = dicResoponse.getPropertyAsString("lyricURI");
            if (dicResoponse.hasProperty("canEnumerate"))
                metadata.canEnumerate = StringUtil.parseBoolean(dicResoponse.getPropertyAsString("canEnumerate"));
            if (dicResoponse.hasProperty("canPlay"))
                metadata.canPlay = StringUtil.parseBoolean(dicResoponse.getPropertyAsString("canPlay"));

            if (dicResoponse.hasProperty("canScroll"))
                metadata.canScroll = StringUtil.parseBoolean(dicResoponse.getPropertyAsString("canScroll"));
            if (dicResoponse.hasProperty("readOnly"))
                metadata.readOnly = StringUtil.parseBoolean(dicResoponse.getPropertyAsString("readOnly"));
            if (dicResoponse.hasProperty("canCache"))
                metadata.canCache = StringUtil.parseBoolean(dicResoponse.getPropertyAsString("canCache"));

            if (mediaResponse.hasProperty("serviceID"))
                metadata.serviceID = mediaResponse.getPropertyAsString("serviceID");
            if (mediaResponse.hasProperty("favorite"))
                metadata.isFavorited = StringUtil.parseBoolean(mediaResponse.getPropertyAsString("favorite"));
            if (mediaResponse.hasProperty("provider")) {
                metadata.provider = mediaResponse.getPropertyAsString("provider");
            }

            // The agent passed to parseSoapContent fills in the provider when the item names none.
            if (TextUtils.isEmpty(metadata.provider)) {
                metadata.provider = agent;
            }
            // An item with neither id nor title is dropped by returning null.
            if (metadata.meidaId == null) {
                if (metadata.title == null) {
                    metadata = null;
                }
            }
            if (metadata != null) {
                metadata.stardard = "sonos";
                metadata.labels = new ArrayList<String>();
                // This replaces any serviceID read above, so serviceID always equals provider on a
                // returned SOAP item.
                metadata.serviceID = metadata.provider;
            }

        } catch (Exception e) {
            Logger.debug(TAG, "E: " + e.getMessage());
            try {
                metadata = null;
            } catch (Exception e1) {

            }
        }
        return metadata;
    }

    /**
     * Returns the value of the first primitive child named "anyType" under "streamMetadata". It
     * returns the empty string when there is no such child or when "streamMetadata" is not an
     * object.
     */
    private static String getStreamAlbumArtURI(SoapObject result) {
        String albumArtURI = "";
        Object object = result.getProperty("streamMetadata");
        if (object instanceof SoapObject) {
            SoapObject streamMetaData = (SoapObject) result.getProperty("streamMetadata");
            for(int j=0; j< streamMetaData.getPropertyCount(); j++) {
                if(streamMetaData.getProperty(j) instanceof SoapPrimitive) {
                    SoapPrimitive album = (SoapPrimitive) streamMetaData.getProperty(j);
                    if (album.getName().equals("anyType")) {
                        albumArtURI = (String) album.getValue();
                        break;
                    }
                }
            }
        }

        return albumArtURI;
    }

    /**
     * @descr Parse JSON content into MediaMetadata
     * @param mediaResponse JSON object of one item
     * @return a {@link MediaMetadata}, null if error occurs
     */
    public static MediaMetadata parseMedia(JSONObject mediaResponse) {
        Assertions.assertTrue(mediaResponse != null);
        MediaMetadata metadata = null;

        try {
            metadata = new MediaMetadata();

            // Dynamic properties go first so that providerMediaId and provider are set before
            // meidaId is chosen.
            if(mediaResponse.has("dynamic")) {
                metadata = parseDynamic((JSONObject)mediaResponse.get("dynamic"), metadata);
            }
            // Items with a "trackMetadata" object take a separate path that returns early and
            // skips every key read after this branch.
            if(mediaResponse.has("trackMetadata") ) {
                JSONObject itemJson = (JSONObject)mediaResponse.get("trackMetadata");
                metadata = baseParseMedia(itemJson, metadata);
                if(itemJson.has("provider")) {
                    metadata.provider=(String)itemJson.get("provider");
                }
                // Three spellings of the provider id are accepted, checked in this order; the
                // first one present wins.
                if(itemJson.has("providerMediaId")) {
                    metadata.providerMediaId = (String)itemJson.get("providerMediaId");
                } else if(itemJson.has("providerMediaID")) {
                    metadata.providerMediaId = itemJson.getString("providerMediaID");
                }else if(itemJson.has("provierMediaId")){
                    metadata.providerMediaId = (String)itemJson.get("provierMediaId");
                }
                // Any item on the trackMetadata path is marked favorited, overriding an "isLoved"
                // value read from the dynamic properties.
                metadata.isFavorited = true;
                return baseInfoParseMedia(mediaResponse, metadata);
            } else {
                // The inner call runs first, so the title is already set when baseParseMedia
                // copies it into album for items without an "album" key.
                metadata = baseParseMedia(mediaResponse, baseInfoParseMedia(mediaResponse, metadata));
            }

            if(mediaResponse.has("itemId")) {
                // This overwrites providerMediaId after meidaId was already picked, so meidaId
                // keeps the earlier value.
                metadata.providerMediaId = mediaResponse.getString("itemId");
            }
            if (mediaResponse.has("parentID")) {
                metadata.parentID = mediaResponse.getString("parentID");
            } else if(metadata.itemType==null) {
                metadata.itemType = "ARTIST";
            }

            if (mediaResponse.has("creator")) {
                metadata.creator = mediaResponse.getString("creator");
            }
            if (mediaResponse.has("lyricURI")) {
                metadata.lyricURI = mediaResponse.getString("lyricURI");
            }
            // getBoolean accepts a JSON boolean or the strings "true" and "false"; any other value
            // throws and sends the item to the catch.
            if(mediaResponse.has("canEnumerate"))
                metadata.canEnumerate = mediaResponse.getBoolean("canEnumerate");

            if(mediaResponse.has("canScroll"))
                metadata.canScroll = mediaResponse.getBoolean("canScroll");
            if(mediaResponse.has("readOnly"))
                metadata.readOnly = mediaResponse.getBoolean("readOnly");
            if(mediaResponse.has("canCache"))
                metadata.canCache = mediaResponse.getBoolean("canCache");

            if (mediaResponse.has("serviceID"))
                metadata.serviceID = mediaResponse.getString("serviceID");
            if (mediaResponse.has("favorite"))
                metadata.isFavorited = mediaResponse.getBoolean("favorite");
            if(mediaResponse.has("provider")) {
                metadata.provider = mediaResponse.getString("provider");
            }

        } catch (Exception e) {
            // The failure is passed to Assertions.fail before it is logged, and the method then
            // returns null.
            Assertions.fail("");
            Logger.error(TAG, "E: " + e.getMessage());
            try {
                metadata = null;
            } catch (Exception e1) {

            }
        }
        return metadata;
    }

    private static MediaMetadata baseInfoParseMedia(JSONObject itemJSON, MediaMetadata metaItem) {
        try
        {
            //优先使用providerMediaId
            if (!TextUtils.isEmpty(metaItem.providerMediaId))
            {
                metaItem.meidaId = metaItem.providerMediaId;
            }
            else if (itemJSON.has("id"))
            {
                metaItem.meidaId = itemJSON.getString("id");
            }
            // A JSONException on one key stops the remaining reads but keeps the fields already
            // assigned, and the same instance is still returned.
            if (itemJSON.has("itemType"))
            {
                metaItem.itemType = itemJSON.getString("itemType");
            }
            if (itemJSON.has("title"))
            {
                metaItem.title = itemJSON.getString("title");
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return metaItem;
    }

    private static MediaMetadata baseParseMedia(JSONObject itemJSON, MediaMetadata metaItem) {
        try {
            if (itemJSON.has("albumArtURI"))
            {

                // Fields are copied only when their key is present, so values set earlier on the
                // shared instance survive when a key is absent.
                metaItem.albumArtURI = itemJSON.getString("albumArtURI");
                metaItem.albumArtURI.replaceAll(".+[{}|@#$%^&*-+=]", "");
            }
            if (itemJSON.has("duration"))
            {
                // The string duration is converted by MusicModelUtils.parseDuration before it is
                // stored.
                metaItem.duration = MusicModelUtils.parseDuration(itemJSON.getString("duration"));
            }
            if (itemJSON.has("canPlay")) {
                metaItem.canPlay = itemJSON.getBoolean("canPlay");
            }

            if (itemJSON.has("artist")) {
                metaItem.artist = itemJSON.getString("artist");
            }
            if (itemJSON.has("album"))
            {
                metaItem.album = itemJSON.getString("album");
                // When RegexUtils.matches2 reports a match, the album becomes null here, while the
                // SOAP parser uses the empty string in the same case.
                if (RegexUtils.matches2(metaItem.album, ".+[{}|@#$%^&*-+=]")) {
                    metaItem.album = null;
                }
            }
            else
            {
                // Without an "album" key the album falls back to the current title, which is still
                // null if no title has been set on this instance yet.
                metaItem.album = metaItem.title;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metaItem;
    }

    private static MediaMetadata parseDynamic(JSONObject dicResoponse, MediaMetadata metaItem) {

        try {
            JSONArray properties = null;
            // Expects a "property" array of name/value objects. If it is missing, the exception is
            // printed and the item is returned unchanged.
            properties = dicResoponse.getJSONArray("property");
            for (int i = 0; i < properties.length(); i++) {
                JSONObject property = properties.getJSONObject(i);
                if (property.has("name")) {
                    // Only the names "item_id", "provider" and "isLoved" are used; other names are
                    // ignored.
                    if (property.get("name").equals("item_id")) {
                        metaItem.providerMediaId = property.getString("value");
                    } else if(property.get("name").equals("provider")) {
                        metaItem.provider = property.getString("value");
                    } else if(property.get("name").equals("isLoved")) {
                        // Only the exact string "1" marks the item as loved.
                        metaItem.isFavorited = property.getString("value").equals("1");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metaItem;
    }

    public JSONObject toJson() {
        JSONObject mediaJson = null;
        try {
            mediaJson = new JSONObject();
            // The JSON key is "itemID". It takes providerMediaId when that is non-empty, otherwise
            // meidaId. If both are empty or null, org.json drops the key because the value is
            // null.
            mediaJson.put("itemID", TextUtils.isEmpty(providerMediaId) ? meidaId : providerMediaId);
            // Null string fields are written as the empty string, so every one of these keys is
            // always present.
            mediaJson.put("parentID", getValueForJson(parentID));
            mediaJson.put("title", getValueForJson(title));
            mediaJson.put("duration", duration);
            mediaJson.put("mimeType", getValueForJson(mimeType));
            mediaJson.put("albumArtURI", getValueForJson(albumArtURI));

            mediaJson.put("creator", getValueForJson(creator));
            mediaJson.put("album", getValueForJson(album));
            mediaJson.put("artist", getValueForJson(artist));
            mediaJson.put("lyricURI", getValueForJson(lyricURI));
            // Written as the string "true", not as a JSON boolean, on every item.
            mediaJson.put("restricted", "true");
            mediaJson.put("favorite", isFavorited);
            mediaJson.put("providerMediaId", getValueForJson(providerMediaId));
            mediaJson.put("standard", getValueForJson(stardard));

        } catch (JSONException e) {
            // A JSONException goes to Assertions.fail and makes the method return null.
            Assertions.fail("");
            mediaJson = null;
        }

        return mediaJson;
    }

    private String getValueForJson(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaMetadata that = (MediaMetadata) o;

        // Only artist, meidaId and title are compared, and null and the empty string count as the
        // same. Each field must be empty on both sides or equal. For example, a null title matches
        // "", but "A" does not match null.
        if (TextUtils.isEmpty(this.artist) && !TextUtils.isEmpty(that.artist)) {
            return false;
        } else if (TextUtils.isEmpty(this.meidaId) && !TextUtils.isEmpty(that.meidaId)) {
            return false;
        } else if (TextUtils.isEmpty(this.title) && !TextUtils.isEmpty(that.title)) {
            return false;
        } else if (!TextUtils.isEmpty(this.artist) && !this.artist.equals(that.artist)) {
            return false;
        } else if (!TextUtils.isEmpty(this.meidaId) && !this.meidaId.equals(that.meidaId)) {
            return false;
        } else if (!TextUtils.isEmpty(this.title) && !this.title.equals(that.title)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from meidaId's hash, or 0 when it is null, then folds in title and then artist
        // with the multiplier 31, skipping whichever is null. An item with only meidaId set hashes
        // to meidaId.hashCode().
        int result = meidaId == null ? 0 : meidaId.hashCode();

        if (title != null) {
            result = 31 * result + title.hashCode();
        }
        if (artist != null) {
            result = 31 * result + artist.hashCode();
        }

        return result;
    }
}
