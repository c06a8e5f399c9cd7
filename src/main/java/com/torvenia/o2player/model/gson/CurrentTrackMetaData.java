/*
 * Plain data holder for the metadata of the current track, with one getter and one setter per
 * field. A nested ResBean carries a resource value, protocol info and a duration string. Nothing
 * is computed or validated; each setter stores its argument and each getter returns it.
 */
package com.torvenia.o2player.model.gson;

import java.util.List;

public class CurrentTrackMetaData {
    /**
     * The nested resource entry stays null until setRes is called, so readers must check for null
     * before using its fields.
     */
    private ResBean res;
    private String itemID;
    private String album;
    private String streamContent;
    /**
     * This field is separate from providerMediaID below. The two names differ only in the case of
     * the last letter, and each is read and written independently, so setting one leaves the other
     * unchanged.
     */
    private String providerMediaId;
    private String creator;
    private String id;
    private String audioUrl;
    /**
     * Boolean flags such as this one read false until their setter is called.
     */
    private boolean disAutoAdd;
    private String title;
    private String lyricURI;
    private String serviceID;
    private String artist;
    private boolean collectState;
    private String standard;
    private boolean canAddToFavorites;
    private String itemType;
    private String albumArtURI;
    private boolean restricted;
    private String objectClass;
    private boolean favorite;
    /**
     * getProviderMediaID and getProviderMediaId return different values unless both fields were
     * set to the same value.
     */
    private String providerMediaID;
    private String radioShowMd;
    /**
     * The accessors for this flag and the next two have a doubled prefix (isIsRecommand,
     * isIsAlarm, isIsSearchResult), since the field names themselves begin with is.
     */
    private boolean isRecommand;
    private boolean isAlarm;
    private boolean isSearchResult;
    private String parentID;
    private boolean canPlay;
    /**
     * The download state is kept as a free-form String; no set of allowed values is enforced here.
     */
    private String downloadState;
    /**
     * The element type is a wildcard, so code that reads labels must cast each element itself.
     */
    private List<?> labels;

    /**
     * Returns the nested object itself, so changing its fields through this reference changes this
     * metadata.
     */
    public ResBean getRes() {
        return res;
    }

    public void setRes(ResBean res) {
        this.res = res;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getStreamContent() {
        return streamContent;
    }

    public void setStreamContent(String streamContent) {
        this.streamContent = streamContent;
    }

    public String getProviderMediaId() {
        return providerMediaId;
    }

    public void setProviderMediaId(String providerMediaId) {
        this.providerMediaId = providerMediaId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public boolean isDisAutoAdd() {
        return disAutoAdd;
    }

    public void setDisAutoAdd(boolean disAutoAdd) {
        this.disAutoAdd = disAutoAdd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLyricURI() {
        return lyricURI;
    }

    public void setLyricURI(String lyricURI) {
        this.lyricURI = lyricURI;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public boolean isCollectState() {
        return collectState;
    }

    public void setCollectState(boolean collectState) {
        this.collectState = collectState;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public boolean isCanAddToFavorites() {
        return canAddToFavorites;
    }

    public void setCanAddToFavorites(boolean canAddToFavorites) {
        this.canAddToFavorites = canAddToFavorites;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getAlbumArtURI() {
        return albumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) {
        this.albumArtURI = albumArtURI;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getProviderMediaID() {
        return providerMediaID;
    }

    public void setProviderMediaID(String providerMediaID) {
        this.providerMediaID = providerMediaID;
    }

    public String getRadioShowMd() {
        return radioShowMd;
    }

    public void setRadioShowMd(String radioShowMd) {
        this.radioShowMd = radioShowMd;
    }

    public boolean isIsRecommand() {
        return isRecommand;
    }

    public void setIsRecommand(boolean isRecommand) {
        this.isRecommand = isRecommand;
    }

    public boolean isIsAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public boolean isIsSearchResult() {
        return isSearchResult;
    }

    public void setIsSearchResult(boolean isSearchResult) {
        this.isSearchResult = isSearchResult;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public boolean isCanPlay() {
        return canPlay;
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    public String getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it are visible through this
     * object.
     */
    public List<?> getLabels() {
        return labels;
    }

    /**
     * Stores the given reference without copying it; passing null sets labels to null.
     */
    public void setLabels(List<?> labels) {
        this.labels = labels;
    }

    /**
     * Static nested class, so it can be created without an enclosing CurrentTrackMetaData
     * instance.
     */
    public static class ResBean {
        private String value;
        private String protocolInfo;
        /**
         * Duration is held as text and never parsed here; any conversion to a number happens in
         * the caller.
         */
        private String duration;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getProtocolInfo() {
            return protocolInfo;
        }

        public void setProtocolInfo(String protocolInfo) {
            this.protocolInfo = protocolInfo;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }
    }
}
