/*
 * Builds the request bodies the app sends to player devices, each a string of the form
 * type=…&version=…&uuid=…&sessionId=…&data=…. Each public builder assembles a JSON payload, either
 * by hand with org.json or by serializing a model with Gson and re-parsing it. It then passes the
 * payload to buildBody, which inserts the JSON text as is, or to buildBodyWithString, which
 * URL-encodes it first. Both stamp this app's uuid and a fresh id from one shared synchronized
 * counter, so every body built uses up one session id. Some builders read the selected device from
 * DeviceManager to pick a payload shape or a queue URI, and deviceUrlWithPath gives the address to
 * send to.
 */
package com.torvenia.o2player.woker.channel;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.NetworkManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.LabeledCount;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.PlayType;
import com.torvenia.o2player.model.gson.CreateMultiRoomBean;
import com.torvenia.o2player.model.gson.LocationBean;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.MultiRoomVolume;
import com.torvenia.o2player.model.gson.MultiRoomVolumeBean;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.model.gson.ReorderPlayListBean;
import com.torvenia.o2player.model.gson.SlaveBean;
import com.torvenia.o2player.model.gson.TrackBean;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;
import com.valdanor.common.file.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMessageBuilder {
  /**
   * Joins scheme, ip, a colon and the port field, with nothing after the port. The device is
   * checked for null before either field is read.
   */
  private static String deviceBaseUrl(Device device) {
    Assertions.assertNotNull(device);
    return "http://" + device.getIp() + ":" + device.port;
  }

  /**
   * Shared by every builder through nextSessionId. It starts at 0 and only grows while the process
   * lives.
   */
  private static int sessionCounter = 0;
  /**
   * Returns the current value, then increments it, so the first body built carries sessionId=0,
   * the next 1, and so on. Synchronized keeps two threads from getting the same id. After
   * Integer.MAX_VALUE the int increment wraps to negative values.
   */
  public static synchronized int nextSessionId() {
    return sessionCounter++;
  }

  /**
   * The path is appended right after the port with no separator added, so a path of "/ctrl" gives
   * the base address followed directly by "/ctrl".
   */
  public static String deviceUrlWithPath(Device device, String path) {
    return deviceBaseUrl(device) + path;
  }

  /**
   * MusicModelUtils.volumesToJson converts the labelled volume list; the instance is fixed at 0.
   */
  public static String buildSetVolumeBody(List<LabeledCount> volume) {
    JSONObject data = new JSONObject();
    try {
      data.put("volume", MusicModelUtils.volumesToJson(volume));
      data.put("instanceID", 0);
    } catch (JSONException e) {
      Logger.error("O2ChannelHelper", "buildSetVolumeBody failed:" + e.getLocalizedMessage());
      Assertions.fail("buildSetVolumeBody failed");
    }
    return buildBody("SET_VOLUME", data, 4.6F);
  }
  /**
   * Unit TRACK_NR makes target a track number, passed through as the caller's string.
   */
  public static String buildSeekTrackBody(String targetTrack) {
    JSONObject data = new JSONObject();
    try {
      data.put("instanceID", 0);
      data.put("unit", "TRACK_NR");
      data.put("target", targetTrack);

    } catch (JSONException e) {
      Logger.error("O2ChannelHelper", "buildSetVolumeBody failed:" + e.getLocalizedMessage());
      Assertions.fail("buildSetVolumeBody failed");
    }
    return buildBody("SEEK", data, 4.6F);
  }
  /**
   * The position is turned into text by MusicModelUtils.formatDuration and sent with unit
   * REL_TIME, so the seek is within the current item.
   */
  public static String buildSeekRelTimeBody(long position) {
    JSONObject data = new JSONObject();
    try {
      data.put("instanceID", "0");
      data.put("unit", "REL_TIME");
      data.put("target", MusicModelUtils.formatDuration(position));
    } catch (JSONException e) {
      Logger.error("O2ChannelHelper", "buildPlayBody failed:" + e.getLocalizedMessage());
      Assertions.fail("buildPlayBody failed");
    }
    return buildBody("SEEK", data, 4.6F);
  }

    /**
     * No payload: a null JSONObject makes buildBody leave the data field empty, so the body ends
     * in "&data=".
     */
    public static String buildListServiceBody() {
  		return buildBody("LIST_SERVICE",  (JSONObject)null, 4.6F);
  	}
    /**
     * Identifies the service by code, provider and name, and is sent at version 4.8 where most
     * single-room commands use 4.6.
     */
    public static String buildRemoveServiceBody(MusicService service) {
    	JSONObject data = new JSONObject();
    	try {
            data.put("code", service.code);
            data.put("provider", service.provider);
            data.put("name", service.getName());
		} catch (JSONException e) {
            Logger.error("O2ChannelHelper", "buildRemoveServiceBody failed:" + e.getLocalizedMessage());
            Assertions.fail("buildRemoveServiceBody failed");
		}
        return buildBody("REMOVE_SERVICE", data, 4.8F);
    }
    /**
     * The selected device decides the shape. Only when a device is selected and its protocol
     * version is strictly above 5.1 is toAddServiceJson used at 4.8. A device reporting exactly
     * 5.1, or no selected device at all, gets toJson at 4.6.
     */
    public static String buildAddServiceBody(MusicService service) {
    	Assertions.assertNotNull(service);
        float version = 4.6f;
        Device device = DeviceManager.getSelectedDevice();
        if (device!=null&&device.getProtocolVersion()>5.1f) {
            version = 4.8f;
            return buildBody("ADD_SERVICE", service.toAddServiceJson(), version);
        }
        return buildBody("ADD_SERVICE", service.toJson(), version);
    }
  	/**
  	 * Sends the local IP from NetworkManager and this app's uuid, plus fixed port, root, type and
  	 * expiry values. The expiry goes out as a string, not a number.
  	 */
  	public static String buildSubscribeBody() {
  		JSONObject data = new JSONObject();
  		try {
            data.put("ip", NetworkManager.getInstance().getLocalIp());
            data.put("port", 55699);
            data.put("root", "moco");
            data.put("uuid", DeviceInfo.getUuid());
            data.put("type", "default");
            data.put("expiry", "300");
        } catch (JSONException e) {
            Logger.error("O2ChannelHelper", "buildSubscribeBody failed:" + e.getLocalizedMessage());
            Assertions.fail("buildSubscribeBody failed");
        }
        return buildBody("SUBSCRIBE", data, 4.6F);
  	}
  	/**
  	 * Asks instance 0 for its full state; no other fields are sent.
  	 */
  	public static String buildGetAllStatusBody() {
  		JSONObject data = new JSONObject();
  		try {
            data.put("instanceID", "0");
        } catch (JSONException e) {
            Logger.error("O2ChannelHelper", "buildGetAllstatusBody failed:" + e.getLocalizedMessage());
            Assertions.fail("buildGetAllstatusBody failed");
        }
        return buildBody("GET_ALL_STATUS", data, 4.6F);
  	}
	/**
	 * PLAY and PAUSE share one payload, except that play also adds speed "1". The flag picks both
	 * the extra field and the body type.
	 */
	public static String buildPlayPauseBody(boolean play) {
		JSONObject data = new JSONObject();
        try {
            data.put("instanceID", "0");
            if(play){
            	data.put("speed", "1");
            }
        } catch (JSONException e) {
            Logger.error("O2ChannelHelper", "buildGetAllstatusBody failed:" + e.getLocalizedMessage());
            Assertions.fail("buildGetAllstatusBody failed");
        }
        return play ? buildBody("PLAY", data, 4.6F) : buildBody("PAUSE", data, 4.6F);
	}

 	/**
 	 * The command string becomes the body type unchanged, with only instanceID 0 as its payload.
 	 */
 	public static String buildSwitchMusicBody(String command, boolean isNext) {
 		JSONObject data = new JSONObject();
 		try {
 			data.put("instanceID", 0);
 		} catch (JSONException e) {
 			Assertions.fail("buildSwtichMusicBody failed");
 		}
 		return buildBody(command, data, 4.6F);
 	}

    /**
     * The caller picks the command type; the mode string goes under playMode at version 5.3.
     */
    public static String buildSetPlayModeBody(String command, String mode) {
        JSONObject data = new JSONObject();
        try {
            data.put("playMode", mode);
        } catch (JSONException e) {
            Assertions.fail("buildSetPlayModeBody failed");
        }
        return buildBody(command, data, 5.3f);
    }

    /**
     * Copies the bean's district, region, lang, province and city into the payload, sent at 5.3
     * under the caller's command type.
     */
    public static String buildSyncDistrictBody(String command, LocationBean mBean) {
        JSONObject data = new JSONObject();
        try {
            data.put("district", mBean.getDistrict());
            data.put("region", mBean.getRegion());
            data.put("lang", mBean.getLang());
            data.put("province", mBean.getProvince());
            data.put("city", mBean.getCity());
        } catch (JSONException e) {
            Assertions.fail("buildSyncDistrictBody failed");
        }
        return buildBody(command, data, 5.3f);
    }

 	public static String buildFavoriteBody(MediaMetadata media, boolean isLike) {
 		JSONObject data = new JSONObject();
 		try {
            data.put("currentItemID", media.meidaId);
            data.put("like", isLike);

            String favoriteServiceID = "";
            // the "moco" service id is sent as "lava"
            if(media.serviceID != null) {
                // The match ignores case, so "MOCO" maps as well; any other non-null id is sent
                // unchanged.
                if (media.serviceID.equalsIgnoreCase("moco")) {
                    favoriteServiceID = "lava";
                } else {
                    favoriteServiceID = media.serviceID;
                }
            }
            // An empty result falls back to media.getProvider(), which happens when serviceID is
            // null or itself empty.
            data.put("provider", TextUtils.isEmpty(favoriteServiceID) ? media.getProvider() : favoriteServiceID);

            // providerMediaId is always present in the payload, as "" when the field is null.
            if(media.providerMediaId!=null){
                data.put("providerMediaId", media.providerMediaId);
            }else{
                data.put("providerMediaId", "");
            }
 		} catch (JSONException e) {
 			Assertions.fail("buildQueueMusic failed");
 		} 
 		return buildBody("FAVORITE", data, 4.6f);
 	}

 	/**
 	 * Builds one enqueue entry: ids, a URI chosen by play type, the media's JSON as metadata, and
 	 * pos sent as enqueueAsNext.
 	 */
 	public static String buildAddUriToQueueBody(MediaMetadata media, PlayType type, int pos) {

 		JSONObject data = new JSONObject();
 		try {
 			JSONObject entry = new JSONObject();
 			entry.put("instanceID", 0);
            // Prefers providerMediaId. If it is empty or null, meidaId is used, so a
            // providerMediaId of "" with meidaId "abc" gives "abc".
            entry.put("enqueuedItemID", TextUtils.isEmpty(media.providerMediaId)?media.meidaId:media.providerMediaId);
 			Assertions.assertNotBlank(media.getProvider());
            entry.put("enqueuedServiceID", media.getProvider());

  			// Stays empty if the type matches none of the branches below.
  			String uri = "";
  			JSONObject metadata = media.toJson();
 			// Each type sets an objectClass on the metadata and builds its URI from meidaId and
 			// provider. For example, TRACK with meidaId "t1" and provider "p" gives
 			// "x-o2-http:t1?sid=p".
 			if (type == PlayType.RADIO) {
 				metadata.put("objectClass", "object.item.audioItem.audioBroadcast");
 				uri = "x-o2api-radio:" + media.meidaId + "?sid=" + media.getProvider();
 			} else if (type ==PlayType.ALBUM){
 				metadata.put("objectClass", "object.container.playlistContainer");
                // ALBUM does not use the media id; it points at the selected device's queue with
                // suffix "#0". A device must be selected, since its id is read directly.
                Device device = DeviceManager.getSelectedDevice();
 				uri = "x-o2-queue:" + device.getDeviceId()+ "#" + 0;
 			} else if (type == PlayType.TRACK) {
 				uri = "x-o2-http:" + media.meidaId + "?sid=" + media.getProvider();
 				metadata.put("objectClass", "object.item.audioItem.musicTrack");
 			} else if(type==PlayType.PLAYLIST) {
                metadata.put("objectClass", "object.container.playlistContainer");
                uri = "x-o2-http:" + media.meidaId + "?sid=" + media.getProvider();
            }
            else {
                Assertions.fail("not implemented");
            }
 			entry.put("desiredFirstTrackNumberEnqueued", "0");
 			entry.put("enqueueAsNext", pos);
 			entry.put("enqueuedURI", uri);
 			entry.put("enqueuedURIMetaData", metadata);

 			// The single entry is wrapped in an instances array at index 0, which goes under the
 			// top-level data key.
 			JSONArray instances = new JSONArray();
 			instances.put(0, entry);
 			data.put("instances", instances);
 		} catch(JSONException e) {
 			Assertions.fail("buildQueueMusic failed");
 		} 
 		return pos == 0 ? buildBody("ADD_URI_TO_QUEUE", data , 4.6F) : buildBody("ADD_URI_TO_QUEUE", data , 4.6F);
 	}

    /**
     * Same payload as buildAddUriToQueueBody, plus a seekTarget value carried inside the entry.
     */
    public static String buildAddUriToQueueSeekBody(MediaMetadata media, PlayType type, int pos, int seekTarget) {

        JSONObject data = new JSONObject();
        try {
            JSONObject entry = new JSONObject();
            entry.put("instanceID", 0);
            // seekTarget sits in the instance entry next to instanceID, not at the top level of
            // the payload.
            entry.put("seekTarget", seekTarget);
            entry.put("enqueuedItemID", TextUtils.isEmpty(media.providerMediaId)?media.meidaId:media.providerMediaId);
            Assertions.assertNotBlank(media.getProvider());
            entry.put("enqueuedServiceID", media.getProvider());

            String uri = "";
            JSONObject metadata = media.toJson();
            if (type == PlayType.RADIO) {
                metadata.put("objectClass", "object.item.audioItem.audioBroadcast");
                uri = "x-o2api-radio:" + media.meidaId + "?sid=" + media.getProvider();
            } else if (type ==PlayType.ALBUM){
                metadata.put("objectClass", "object.container.playlistContainer");
                Device device = DeviceManager.getSelectedDevice();
                uri = "x-o2-queue:" + device.getDeviceId()+ "#" + 0;
            } else if (type == PlayType.TRACK) {
                uri = "x-o2-http:" + media.meidaId + "?sid=" + media.getProvider();
                metadata.put("objectClass", "object.item.audioItem.musicTrack");
            } else if(type==PlayType.PLAYLIST) {
                metadata.put("objectClass", "object.container.playlistContainer");
                uri = "x-o2-http:" + media.meidaId + "?sid=" + media.getProvider();
            }
            else {
                Assertions.fail("not implemented");
            }
            entry.put("desiredFirstTrackNumberEnqueued", "0");
            entry.put("enqueueAsNext", pos);
            entry.put("enqueuedURI", uri);
            entry.put("enqueuedURIMetaData", metadata);

            JSONArray instances = new JSONArray();
            instances.put(0, entry);
            data.put("instances", instances);
        } catch(JSONException e) {
            Assertions.fail("buildQueueMusic failed");
        }
        return pos == 0 ? buildBody("ADD_URI_TO_QUEUE", data , 4.6F) : buildBody("ADD_URI_TO_QUEUE", data , 4.6F);
    }

 	/**
 	 * Builds a single-instance payload that names the current item. It uses meidaId directly, with
 	 * no providerMediaId preference, and handles only RADIO, ALBUM and TRACK, so PLAYLIST falls to
 	 * the last branch.
 	 */
 	public static String buildSetAvTransportUriBody(MediaMetadata media, PlayType type) {
 		JSONObject data = new JSONObject();
 		try {
 			JSONObject entry = new JSONObject();
 			entry.put("instanceID", 0);
 			entry.put("currentItemID", media.meidaId);
 			Assertions.assertNotBlank(media.getProvider());
 			entry.put("currentServiceID", media.getProvider());

 			String uri = "";
 			JSONObject metadata = media.toJson();
 			if(type == PlayType.RADIO) {
 				metadata.put("objectClass", "object.item.audioItem.audioBroadcast");
 				uri = "x-o2api-radio:" + media.meidaId + "?sid=" + media.getProvider();
 			} else if (type ==PlayType.ALBUM){
  				metadata.put("objectClass", "object.container.playlistContainer");
                Device device = DeviceManager.getSelectedDevice();
 				// As in the enqueue builders, ALBUM targets the selected device's queue, so a
 				// device must be selected.
 				uri = "x-o2-queue:" + device.getDeviceId() + "#" + 0;
 			} else if (type == PlayType.TRACK) {
                uri = "x-o2-http:" + media.meidaId + "?sid=" + media.getProvider();
                metadata.put("objectClass", "object.item.audioItem.musicTrack");
			} else {
 				Assertions.fail("not implemented");
			}
  			// Uses the current-item keys, where the enqueue builders use the enqueued-item keys
  			// for the same URI and metadata.
  			entry.put("currentURI", uri);
  			entry.put("currentURIMetaData", metadata);

  			JSONArray instances = new JSONArray();
 			instances.put(0, entry);
 			data.put("instances", instances);
 		} catch(JSONException e) {
 			Assertions.fail("buildCurrentQueueMusic failed");
 		}
		return buildBody("SET_AV_TRANSPORT_URI", data , 4.6F);
 	}

 	/**
 	 * The raw name goes through buildBodyWithString, so it is URL-encoded and not wrapped in JSON.
 	 */
 	public static String buildRenameBody(String name) {
 		return buildBodyWithString("RENAME", name, 4.5F);
 	}

 	public static String buildListAlarmBody() {
 		return buildBody("LIST_ALARM",  (JSONObject)null, 4.5F);
 	}

 	/**
 	 * The caller's JSON is passed through unchanged; a null params gives an empty data field.
 	 */
 	public static String buildAlarmSetBody(JSONObject params) {
 		return buildBody("ALARM_SET", params, 4.5F);
 	}
 	
 	/**
 	 * No payload, as with LIST_ALARM; only the type and version 4.5 are sent.
 	 */
 	public static String buildGetAdvancedBody() {
 		return buildBody("GET_ADVANCED", (JSONObject) null, 4.5F);
 	}

 	/**
 	 * Passes the caller's JSON unchanged, at version 4.6, unlike GET_ADVANCED at 4.5.
 	 */
 	public static String buildSetAdvancedBody(JSONObject params) {
 		return buildBody("SET_ADVANCED", params, 4.6F);
 	}

    /**
     * itemType is always "stream"; every other field is added only when its source value is
     * non-empty.
     */
    public static String buildSmartRadioBody(MediaMetadata media){
        JSONObject data = new JSONObject();
        try {
            data.put("itemType", "stream");
            // itemId and providerMediaId are added only when both provider and meidaId are
            // non-empty; provider alone needs only a non-empty provider.
            if(!TextUtils.isEmpty(media.getProvider())){
                if(!TextUtils.isEmpty(media.meidaId)){
                    data.put("itemId", media.meidaId);
                    data.put("providerMediaId", media.providerMediaId);
                }
                data.put("provider", media.getProvider());
            }

            if (!TextUtils.isEmpty(media.title)) {
                data.put("title", media.title);
            }

            if (!TextUtils.isEmpty(media.title)) {
                data.put("title", media.title);
            }

            if (!TextUtils.isEmpty(media.mimeType)) {
                data.put("mimeType", media.mimeType);
            }

            // The album art URI is sent under the key logo.
            if (!TextUtils.isEmpty(media.albumArtURI)) {
                data.put("logo", media.albumArtURI);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buildBody("SMART_RADIO_TRANSPORT", data, 4.8f);
    }

 	/**
 	 * Builds the same layout as buildBody, but URL-encodes data as UTF-8 so that &, = and similar
 	 * characters inside the JSON cannot split the fields. For example, {"a":1} becomes
 	 * %7B%22a%22%3A1%7D. A null data becomes "". The debug log shows the text before encoding.
 	 */
 	public static String buildBodyWithString(String type, String data, float version) {
 		Logger.debug("O2ChannelHelper", "buildBodyWithString: data: "+ data);

        if (data != null) {
            try
            {
                data = URLEncoder.encode(data,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            data = "";
        }

 		StringBuilder builder = new StringBuilder();
 		// Field order is fixed. The float version prints through Java's float formatting, so 4.6F
 		// appears as "4.6" and 5.0F as "5.0".
 		builder.append("type=").append(type)
 				.append("&version=").append(version)
 				.append("&uuid=").append(DeviceInfo.getUuid())
 				.append("&sessionId=").append(nextSessionId())
 				.append("&data=").append(data);

 		return builder.toString();
 	}

    /**
     * Writes the JSON text into data without URL encoding; a null object gives an empty data
     * field. The debug log shows the whole body, including its session id.
     */
    public static String buildBody(String type, JSONObject jsonObject, float version) {
        String data = "";
        if (jsonObject != null) {
            data = jsonObject.toString();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("type=").append(type)
                .append("&version=").append(version)
                .append("&uuid=").append(DeviceInfo.getUuid())
                .append("&sessionId=").append(nextSessionId())
                .append("&data=").append(data);
        String body = builder.toString();
        Logger.debug("O2ChannelHelper", "generateBody: body: "+ body);
        return body;
    }

    /**
     * Gson serializes the bean, and the JSON is re-parsed into a JSONObject for buildBody, so this
     * body is not URL-encoded, unlike join and leave. If the re-parse fails, null is returned.
     */
    public static String buildCreateMultiRoomBody(CreateMultiRoomBean createMultiRoomBean) {
        Assertions.assertNotNull(createMultiRoomBean);
        Gson gson = new Gson();
        String json = gson.toJson(createMultiRoomBean);
        String body = null;
        try {
            body = buildBody("create", new JSONObject(json), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * The slave list becomes a JSON array string and goes through buildBodyWithString, so it is
     * URL-encoded. It returns null if the array cannot be parsed.
     */
    public static String buildJoinMultiRoomBody(List<SlaveBean> slaveBeans) {
        Assertions.assertNotNull(slaveBeans);
        Gson gson = new Gson();
        String json = gson.toJson(slaveBeans);
        String body = null;
        try {
            body = buildBodyWithString("join", new JSONArray(json).toString(), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Sends a single-element JSON array holding the item's device id, URL-encoded.
     */
    public static String buildLeaveMultiRoomBody(MultiRoomItem multiRoomItem) {
        Assertions.assertNotNull(multiRoomItem);
        JSONArray array = new JSONArray();
        array.put(multiRoomItem.getDevice_id());
        return buildBodyWithString("leave", array.toString(), 5.0F);
    }

    /**
     * Sends an object with one device_id key, not encoded, through buildBody. It returns null if
     * the put fails.
     */
    public static String buildDestroyMultiRoomBody(String deviceId) {
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("device_id", deviceId);
            body = buildBody("destroy", jsonObject, 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * The track list is serialized by Gson, re-parsed as an array and sent URL-encoded; it returns
     * null on a parse failure.
     */
    public static String buildSetTrackBody(List<TrackBean> trackBeans) {
        Assertions.assertNotNull(trackBeans);
        Gson gson = new Gson();
        String body = null;
        try {
            JSONArray array = new JSONArray(gson.toJson(trackBeans));
            body = buildBodyWithString("set_track", array.toString(), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Wraps the per-device volumes in a bean with instanceID 0. It is sent as SET_VOLUME at 5.0,
     * URL-encoded, where the single-room builder uses 4.6 and raw JSON.
     */
    public static String buildMultiRoomVolumeBody(List<MultiRoomVolume> data) {
        Assertions.assertNotNull(data);
        MultiRoomVolumeBean bean = new MultiRoomVolumeBean();
        bean.setInstanceID(0);
        bean.setVolume(data);
        Gson gson = new Gson();
        String body = null;
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(bean));
            body = buildBodyWithString("SET_VOLUME", jsonObject.toString(), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Collects each item's device id in list order, so an empty list gives an empty devices array.
     * Speed is the number 1 here, where the single-room PLAY sends the string "1".
     */
    public static String buildMultiRoomPlayBody(List<MultiRoomItem> multiRoomItems) {
        Assertions.assertNotNull(multiRoomItems);
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("instanceID", 0);
            jsonObject.put("speed", 1);
            JSONArray array = new JSONArray();
            for (MultiRoomItem item: multiRoomItems) {
                array.put(item.getDevice_id());
            }
            jsonObject.put("devices", array);
            body = buildBodyWithString("PLAY", jsonObject.toString(), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;

    }

    /**
     * Same shape as buildMultiRoomPlayBody but without speed, sent as PAUSE.
     */
    public static String buildMultiRoomPauseBody(List<MultiRoomItem> multiRoomItems) {
        Assertions.assertNotNull(multiRoomItems);
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("instanceID", 0);
            JSONArray array = new JSONArray();
            for (MultiRoomItem item: multiRoomItems) {
                array.put(item.getDevice_id());
            }
            jsonObject.put("devices", array);
            body = buildBodyWithString("PAUSE", jsonObject.toString(), 5.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;

    }

    /**
     * Gson output is URL-encoded as is, with no re-parse. Any exception, not only JSONException,
     * leads to a null return.
     */
    public static String buildCreatePlaylistBody(PlayListBean bean){
        String body = null;
        try {
            Gson gson = new Gson();
            body = buildBodyWithString("create_playlist",gson.toJson(bean),5.1f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return body;
    }
    /**
     * Requests a window of items under id: index and count are passed through unchanged, with no
     * range check here.
     */
    public static String buildGetMetadataBody(String id, int index, int count){
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("index",index);
            jsonObject.put("count",count);
            jsonObject.put("id",id);
            body = buildBodyWithString("get_metadata",jsonObject.toString(),5.1f);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return body;
    }
    /**
     * Gson serializes a RemoveMediaBean built from the playlist id and entities. Any exception
     * gives null.
     */
    public static String buildRemoveMediaBody(String playlistId, List<RemoveMediaBean.Entity> mediaBeans){
        String body = null;
        try {
            Gson gson = new Gson();
            body = buildBodyWithString("remove_media_from_playlist",gson.toJson(new RemoveMediaBean(playlistId,mediaBeans)),5.1f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return body;
    }
    /**
     * Builds one track object per media item in list order. Nearly every text field falls back to
     * "" when its source is null or empty, so those keys are always present.
     */
    public static String buildAddMediaToPlaylistBody(String playlistId, List<MediaMetadata> bean){
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (MediaMetadata metadata : bean) {
                JSONObject and = new JSONObject();
                and.put("favorite", metadata.isFavorited);
                // id prefers meidaId over providerMediaId, the reverse of the enqueue builders,
                // while itemID uses meidaId alone.
                and.put("id", !TextUtils.isEmpty(metadata.meidaId) ? metadata.meidaId : metadata.providerMediaId);
                and.put("album", !TextUtils.isEmpty(metadata.album) ? metadata.album : "");
                and.put("lyricURI", !TextUtils.isEmpty(metadata.lyricURI) ? metadata.lyricURI : "");
                and.put("canAddToFavorites", metadata.canAddToFavorites);
                JSONArray labels = new JSONArray();
                // labels is always present, and is an empty array when the list is null or empty.
                if (metadata.labels != null && metadata.labels.size() > 0){
                    for (String label: metadata.labels) {
                        labels.put(label);
                    }
                }
                and.put("labels",labels);
                and.put("serviceID", !TextUtils.isEmpty(metadata.serviceID) ? metadata.serviceID : "");
                and.put("parentID", !TextUtils.isEmpty(metadata.parentID) ? metadata.parentID : "");
                and.put("standard", !TextUtils.isEmpty(metadata.stardard) ? metadata.stardard : "");
                and.put("title", !TextUtils.isEmpty(metadata.title) ? metadata.title : "");
                and.put("itemID", !TextUtils.isEmpty(metadata.meidaId) ? metadata.meidaId : "");
                and.put("creator", !TextUtils.isEmpty(metadata.creator) ? metadata.creator : "");
                
            String uri = "";
            String objectClass = "";
            // Types other than TRACK, ALBUM and RADIO leave both uri and objectClass empty; the
            // URIs follow the same forms as the enqueue builders.
            PlayType type = MusicModelUtils.playTypeOf(metadata);
            switch (type) {
                case TRACK:
                    uri = "x-o2-http:" + metadata.meidaId + "?sid=" + metadata.getProvider();
                    objectClass = "object.item.audioItem.musicTrack";
                    break;
                case ALBUM:
                    // ALBUM reads the selected device's id, so a device must be selected when any
                    // item is an album.
                    uri = "x-o2-queue:" + DeviceManager.getSelectedDevice().getDeviceId()+ "#" + 0;
                    objectClass = "object.container.playlistContainer";
                    break;
                case RADIO:
                    uri = "x-o2api-radio:" + metadata.meidaId + "?sid=" + metadata.getProvider();
                    objectClass = "object.item.audioItem.audioBroadcast";
                    break;
            }

                // The res object carries the mime type as protocolInfo, the duration formatted by
                // TimeUtil.formatDuration, and the chosen URI as its value.
                JSONObject res = new JSONObject();
                res.put("protocolInfo", !TextUtils.isEmpty(metadata.mimeType) ? metadata.mimeType : "");
                res.put("duration", TimeUtil.formatDuration(metadata.duration));
                res.put("value", uri);
                and.put("res", res);
                and.put("objectClass",objectClass);
                and.put("restricted", true);
                and.put("albumArtURI", !TextUtils.isEmpty(metadata.albumArtURI) ? metadata.albumArtURI : "");
                and.put("providerMediaID", !TextUtils.isEmpty(metadata.providerMediaId) ? metadata.providerMediaId : "");
                and.put("artist", !TextUtils.isEmpty(metadata.artist) ? metadata.artist : "");
                and.put("audioUrl", !TextUtils.isEmpty(metadata.audioUrl) ? metadata.audioUrl : "");

                array.put(and);
            }
            // buildBody runs outside the try block, so if a put fails, a body is still returned
            // with whatever was built up to that point. The JSON is not URL-encoded.
            jsonObject.put("playlist_id",playlistId);
            jsonObject.put("tracks",array);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return buildBody("add_media_to_playlist",jsonObject,5.1f);
    }
    /**
     * Sends an object holding only playlist_id, URL-encoded; it returns null if the put fails.
     */
    public static String buildRemovePlaylistBody(String playlistId){
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("playlist_id",playlistId);
            body = buildBodyWithString("remove_playlist",jsonObject.toString(),5.1f);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return body;
    }
    /**
     * Gson serializes a ReorderPlayListBean from all five arguments and sends it URL-encoded. Any
     * exception gives null.
     */
    public static String buildReorderTracksBody(String playlistId,String key,int newPosition,
                                                int count,String title){
        String body = null;
        try {
            Gson gson = new Gson();
            body = buildBodyWithString("reorder_tracks_in_queue",gson.toJson(new ReorderPlayListBean(playlistId,key,newPosition,count,title)),5.1f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return body;
    }
    /**
     * Null arguments become "", so all three keys are always sent. The payload goes through
     * buildBody without URL encoding.
     */
    public static String buildUpdatePlaylistBody(String playlistId,String title,String albumArtUri){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playlist_id",playlistId == null ? "" : playlistId);
            jsonObject.put("title",title == null ? "" : title);
            jsonObject.put("albumArtURI",albumArtUri == null ? "" : albumArtUri);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return buildBody("update_playlist",jsonObject,5.1f);
    }
}
