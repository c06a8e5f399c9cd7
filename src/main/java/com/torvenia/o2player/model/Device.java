/*
 * Models one networked player as an Observable that keeps its music services keyed by lowercase
 * label, its volumes, transport status, progress and current track. It tells observers which part
 * changed by passing a tag such as "status" or "media". Playback state arrives as JSON through
 * updateFromJson and is merged into one long-lived MediaMetadata. A new address, or an observer
 * added while a different device is active, (re)starts an O2ChannelWorker bound to this device,
 * and the static activeDevice records the last device that gained an observer. Protocol and
 * software versions come from a zone-info query and gate checkFirmwareUpgrade.
 */
package com.torvenia.o2player.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.gson.DeviceInfoEntity;
import com.torvenia.o2player.widget.PlayQueueView;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Observable {
    /**
     * port and versionFetched are public and assigned from outside this class;
     * checkFirmwareUpgrade reads versionFetched, not systemInfoReceived.
     */
    public int port;
    public boolean versionFetched;
    public String playMode = "LOOP_LIST";// 播放模式
    // 设备地区
    private String region = "default";
    private Map<String, MusicService> services;
    private String ip;
    private O2ChannelWorker worker;
    private String name;
    // 设备型号
    private String model = "MP01";//默认为mp01 - 后续需要字符串对比，因此值不改变
    private List<LabeledCount> volumes;
    private boolean systemInfoReceived;
    /**
     * Stays null until setStatus runs or updateFromJson sees a non-empty transportState.
     */
    private PlayerStatus status;
    private int progress;
    private MediaMetadata media;//播放的音乐实体
    private String deviceId;
    // 协议版本号
    private float protocolVersion;
    private int softwareVersion;
    /**
     * Shared by all instances and written only in addObserver.
     */
    private static Device activeDevice;
    private LocationManager.LocationType locationType = LocationManager.LocationType.INLAND;


    public void setLocationType(LocationManager.LocationType locationType) {
        this.locationType = locationType;
    }

    public Device(String id) {
        Assertions.assertNotNull(id);
        this.deviceId = id;
        services = new LinkedHashMap<String, MusicService>();
        // Every device starts with the "moco" service registered. removeNonDefaultServices and
        // setServices keep it, and the LinkedHashMap keeps it first in getServices unless
        // removeService drops it.
        putService("moco", new MusicService(0, O2PlayerApplication.getInstance().getString(R.string.scene_radio),
                "http://media.player.example",
                "http://media.player.example", "anonymous", 3600, "moco", null, null, null, null, null, null, null, null,
                null, null, null, null, null));
    }


    public enum PlayerStatus {
        Stop, Pause, Playing, Transitioning
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void putService(String label, MusicService ms) {
        Assertions.assertNotNull(label);
        // Labels must already be lowercase: a mixed-case label trips the assertion rather than
        // being normalised, so lookups are case-sensitive.
        Assertions.assertTrue(label.equals(label.toLowerCase()));
        Assertions.assertNotNull(ms);
        services.put(label, ms);
    }

    public MusicService getService(String label) {
        Assertions.assertNotNull(label);
        Assertions.assertTrue(label.equals(label.toLowerCase()));
        return services.get(label);
    }

    public void removeService(MusicService service) {
        // Removes by the service's provider, which matches the key only when the service was
        // stored under its provider name, as setServices does.
        services.remove(service.getProvider());
    }

    public ArrayList<MusicService> getServices() {
        return new ArrayList<MusicService>(services.values());
    }

    // don't remove the default service
    public void removeNonDefaultServices() {
        // Keys are copied to an array first so entries can be removed from the map while looping
        // without a ConcurrentModificationException.
        Object[] keys = services.keySet().toArray();
        for (Object key : keys) {
            // Compared ignoring case, though putService only admits lowercase keys.
            if (!((String) key).equalsIgnoreCase("moco")) {
                services.remove(key);
            }
        }
    }

    public void setServices(List<MusicService> services) {
        // Every service except "moco" is dropped first, so the list replaces the previous set
        // rather than adding to it; a null list leaves only the default.
        removeNonDefaultServices();

        if (services != null) {
            for (int i = 0; i < services.size(); ++i) {
                MusicService svc = services.get(i);
                // Each provider becomes the key and must be lowercase or putService's assertion
                // fires; a later service with the same provider overwrites an earlier one.
                putService(svc.getProvider(), svc);
            }
        }
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        synchronized (this) {
            // Only a switch from a different active device restarts this device's worker; the
            // first device to gain an observer, or further observers on the active device, leave
            // the worker running.
            if (activeDevice != null && activeDevice != this) {
                restartWorker();
            }
            activeDevice = this;
        }
    }


    public float getProtocolVersion() {
        return protocolVersion;
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean isSystemInfoReceived() {
        return systemInfoReceived;
    }

    public void requestSystemInfo() {
        // The query goes through the selected device's worker, but SystemInfoCallback is bound to
        // this instance, so the reply updates this device's versions and flag. With nothing
        // selected, no query is sent.
        Device selectedDevice = DeviceManager.getSelectedDevice();
        if (selectedDevice != null) {
            selectedDevice.getWorker().queryZoneInfo(new SystemInfoCallback());
        }
    }

    public static int sumServiceHashes(Device device) {
        Assertions.assertNotNull(device);
        int total = 0;
        // The sum ignores map order and wraps on int overflow; for example, services with hash
        // codes 5 and 7 give 12.
        for (MusicService s : device.services.values()) {
            total += s.hashCode();
        }
        return total;
    }


    /**
     * 是否MP01设备
     * MP01设备需要进行协议版本比对
     */
    public static boolean isMp01(Device selectedDevice) {
        Assertions.assertNotNull(selectedDevice);
        // Exact, case-sensitive match against the default model string, so a device whose model
        // was never set counts as MP01.
        return selectedDevice.getModel().equals("MP01");
    }

    private class SystemInfoCallback implements ResultCallBack<JSONObject> {

        @Override
        public void onResponse(JSONObject json) throws JSONException {
            Logger.debug("Device", json.toString());
            if (json.get("type").equals("GET_ZONE_INFO")) {
                // The flag is set before parsing, so it turns true even if the Gson or number
                // parsing below throws.
                systemInfoReceived = true;
                String data = json.has("data") ? json.getString("data") : null;
                Gson Gson = new Gson();
                DeviceInfoEntity deviceInfo = Gson.fromJson(data, DeviceInfoEntity.class);
                // Versions arrive as strings, for example "2.1" becomes 2.1f; non-numeric text
                // makes parseFloat or parseInt throw NumberFormatException.
                protocolVersion = Float.parseFloat(deviceInfo.getProtocolVersion());
                softwareVersion = Integer.parseInt(deviceInfo.getSoftwareVersion());
                Logger.error("Device", "SystemInfoCallback: " + json.toString() + " mProtocolVersion: "
                        + protocolVersion + " mSoftVersion: " + softwareVersion);
            }
        }

        @Override
        public void onException(Exception ex) {
            // A failure also marks the info as received, so the flag means a reply or an error
            // came back, not that the versions are known.
            systemInfoReceived = true;
            Logger.debug("Device", ex.toString());
        }
    }


    public O2ChannelWorker getWorker() {
        return worker;
    }


    public void setIp(String ip) {
        // A null or empty address only destroys the current worker; the reference is kept, and the
        // final assignment below stores the empty value.
        if (TextUtils.isEmpty(ip)) {
            Logger.debug("Device", "ip lost.");
            if (worker != null) {
                Logger.debug("Device", "stop exist worker");
                worker.destroy();
            }
        } else if (this.ip == null || !this.ip.equalsIgnoreCase(ip)) {
            // Assigned before restartWorker so the device handed to the new worker already carries
            // the new address.
            this.ip = ip;
            Logger.warn("Device", "restart o2 channel worker for: " + ip);
            restartWorker();
        }

        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }


    private void restartWorker() {
        // The old worker is destroyed before its replacement is created and subscribed, so this
        // call never leaves two of them running side by side.
        if (worker != null) {
            Logger.debug("Device", "stop exist work");
            worker.destroy();
            worker = null;
        }
        worker = new O2ChannelWorker(DeviceInfo.getAppContext(), this);
        Logger.debug("Device", "start new work");
        worker.subscribe();
    }


    public void setName(String name) {
        this.name = name;
        notifyChange("name");
    }

    public String getName() {
        return name;
    }

    public void setVolumes(List<LabeledCount> volumes) {
        this.volumes = volumes;
        Logger.debug("Device", "SETVOLUME: be called");
        notifyChange("volume");
    }

    /**
     * Skips setChanged and notifyObservers, so observers see the new list only after some later
     * notification.
     */
    public void setVolumesWithoutNotify(List<LabeledCount> volumes) {

        this.volumes = volumes;
        Logger.debug("Device", "SETVOLUME NoTrigger: be called");
    }


    public List<LabeledCount> getVolumes() {
        return volumes;
    }


    /**
     * Returns -1 when no volumes are known, otherwise the count of the first entry whose label
     * matches ignoring case; with no match it reaches Assertions.fail and, if that returns, 0.
     */
    public int findVolume(String label) {
        Assertions.assertNotNull(label);
        if (volumes == null) {
            return -1;
        }
        for (int i = 0; i < volumes.size(); ++i) {
            LabeledCount lv = volumes.get(i);
            if (lv.label.equalsIgnoreCase(label)) {
                return lv.count;
            }
        }
        Assertions.fail("should not to here");
        return 0;
    }


    public void setPlayMode(String playMode) {
        this.playMode = playMode;
        Logger.debug("Device", "SETSTATUS: be called");
        notifyChange("playmode");
    }

    public void setStatus(PlayerStatus status) {
        this.status = status;
        Logger.debug("Device", "SETSTATUS: be called");
        notifyChange("status");
    }

    public PlayerStatus getStatus() {
        return status;
    }


    public void setProgress(int progress) {
        this.progress = progress;
        Logger.debug("Device", "SETPROGRESS: be called");
        notifyChange("progress");
    }

    /**
     * No notification is sent, unlike setProgress.
     */
    public void setProgressSilently(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }


    /**
     * Fields are written directly, not through their setters, so the only notification is the
     * single "media" one at the end, even when just status or volume changed.
     */
    public void updateFromJson(JSONObject json) throws JSONException {

        if (json.has("transportState")) {
            String state = json.getString("transportState");
            // An empty transportState keeps the previous status.
            if (!TextUtils.isEmpty(state)) {
                status = MusicModelUtils.parsePlayerStatus(state);
            }
        }
        if (json.has("volume")) {
            try {
                // On a malformed volume array the assertion fires and the previous volumes stay.
                volumes = MusicModelUtils.parseVolumes(json.getJSONArray("volume"));
            } catch (JSONException e) {
                Assertions.fail("");
            }
        }

        if (json.has("relTime")) {
            progress = MusicModelUtils.parseRelTime(json);
        }
        // A status without "currentTrackMetaData", as from an idle device, is read as an empty
        // track.
        JSONObject currentTrackMetaData = json.has("currentTrackMetaData")
                ? json.getJSONObject("currentTrackMetaData") : new JSONObject();
        Assertions.assertNotNull(currentTrackMetaData);
        MediaMetadata newMedia = MediaMetadata.parseMedia(currentTrackMetaData);
        // Set to null when absent, so mergeMedia clears the previous track's service ID instead of
        // keeping it.
        if (json.has("currentServiceID")) {
            newMedia.setCurrentServiceID(json.getString("currentServiceID"));
        } else {
            newMedia.setCurrentServiceID(null);
        }
        // Without this key, newMedia keeps whatever duration parseMedia gave it, and mergeMedia
        // still copies that value over the stored one.
        if (json.has("currentTrackDuration")) {
            long duration = MusicModelUtils.parseDuration(json.getString("currentTrackDuration"));
            newMedia.duration = duration;
        }
        // Title and artist read straight from the metadata replace whatever parseMedia produced
        // for them.
        if (json.has("currentTrackMetaData")) {
            JSONObject currentTrackMeta = json.getJSONObject("currentTrackMetaData");
            if (currentTrackMeta.has("title")) {
                newMedia.title = currentTrackMeta.getString("title");
            }
            if (currentTrackMeta.has("artist")) {
                newMedia.artist = currentTrackMeta.getString("artist");
            }
        }

        this.mergeMedia(newMedia);
        Logger.debug("Device", "playcontrol:  triggerObservers(CHANGE_MEDIA)");
        Logger.debug("Device", "NOTIFY on triggerObservers: media");
        this.notifyChange("media");
    }

    public MediaMetadata getMedia() {
        return media;
    }

    private void notifyChange(Object obj) {
        setChanged();
        notifyObservers(obj);
    }

    public void updateServiceStatus(JSONObject json) {
        try {
            int status = json.getInt("status_code");
            MusicService ms = getService(json.getString("provider"));
            ms.status = status;

            setChanged();
            // Unlike the other notifications, observers receive the raw JSON object rather than a
            // string tag. A JSONException is only printed, and no notification is sent.
            notifyObservers(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void mergeMedia(MediaMetadata newMedia) {

        // The first track keeps the parsed object itself; later ones copy each field into the
        // existing instance, so code holding an earlier getMedia() result sees the update.
        if (media == null) {
            media = newMedia;
        } else {
            media.meidaId = newMedia.meidaId;
            media.parentID = newMedia.parentID;
            media.serviceID = newMedia.serviceID;
            media.itemType = newMedia.itemType;
            media.mimeType = newMedia.mimeType;
            media.title = newMedia.title;
            media.albumArtURI = newMedia.albumArtURI;
            media.album = newMedia.album;
            media.artist = newMedia.artist;
            media.creator = newMedia.creator;
            media.lyricURI = newMedia.lyricURI;
            media.duration = newMedia.duration;
            media.setProvider(newMedia.getProvider());
            media.isFavorited = newMedia.isFavorited;
            media.setCurrentServiceID(newMedia.getCurrentServiceID());

        }
    }

    @Override
    public String toString() {
        // Puts each field on its own line; the services map and worker are printed through their
        // own toString.
        final StringBuilder sb = new StringBuilder("Device{");
        sb.append("port=").append(port);
        sb.append('\n').append("name='").append(name).append('\'');
        sb.append('\n').append("volumes=").append(volumes);
        sb.append('\n').append("status=").append(status);
        sb.append('\n').append("progress=").append(progress);
        sb.append('\n').append("media=").append(media);
        sb.append('\n').append("deviceId='").append(deviceId).append('\'');
        sb.append('\n').append("services=").append(services);
        sb.append('\n').append("ip='").append(ip).append('\'');
        sb.append('\n').append("worker=").append(worker);
        sb.append('\n').append('}');
        return sb.toString();
    }

    //检查是否需要进行固件升级
    public boolean checkFirmwareUpgrade(Context context, float version) {
        // Returns true only when versions have been fetched and the required version is not above
        // protocolVersion. For example, a required 2.1 against a reported 2.0 clears the play
        // queue, shows the upgrade toast and returns false, while 2.0 against 2.0 returns true.
        boolean ret = false;
        if (!versionFetched) {
            //扫描未获取到固件协议版本值的时候,toast提示用户
            Toast.makeText(context, R.string.verison_fetching, Toast.LENGTH_LONG).show();
        } else if (version > getProtocolVersion()) {
            //控制器清空播放队列
            PlayQueueView.getInstance().clearItems();
            //通知用户需要固件升级
            Toast.makeText(context, R.string.verison_hint, Toast.LENGTH_LONG).show();
        } else {
            ret = true;
        }
        return ret;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

}
