/*
 * Holds one music service's listing data in public fields with accessors and moves it across a
 * Parcel. writeToParcel writes every field in a fixed order, and the Parcel constructor reads them
 * back in that same order, so a subclass calls super first in both and appends its own fields
 * after.
 */
package com.torvenia.o2player.providers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music service the app offers for adding to a speaker: its id, texts, logo, list rank, provider
 * key and sign-in type, and whether the selected speaker already has it. Parcelable, so the
 * service screens can hand it on; subclasses keep the field order of writeToParcel.
 */
public abstract class MusicServiceInfo implements Parcelable {

    public int serviceId;
    public String name;
    public String desc;
    public String logoUri;
    public String navLogoUri;
    public int imageResId;
    public int rank;
    public String provider;
    public String authType;
    public String extraInfo;
    /**
     * Boxed, so a reader that fills fields directly can leave it null; writeToParcel reads it
     * through getIsAdded, which turns null into false.
     */
    public Boolean isAdded = false;

    protected MusicServiceInfo() {
    }

    /**
     * Each read must match writeToParcel in type and position. Swapping name and desc here would
     * give each the other's text, and adding a field to only one side shifts every later read,
     * including the subclass fields.
     */
    protected MusicServiceInfo(Parcel in) {
        serviceId = in.readInt();
        name = in.readString();
        desc = in.readString();
        logoUri = in.readString();
        navLogoUri = in.readString();
        imageResId = in.readInt();
        rank = in.readInt();
        provider = in.readString();
        authType = in.readString();
        extraInfo = in.readString();
        // The flag travels as an int: 1 reads back as true, and any other value reads back as
        // false.
        isAdded = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceId);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(logoUri);
        dest.writeString(navLogoUri);
        dest.writeInt(imageResId);
        dest.writeInt(rank);
        dest.writeString(provider);
        dest.writeString(authType);
        dest.writeString(extraInfo);
        // A null flag is written as 0, so the copy made from the parcel holds false rather than
        // null.
        dest.writeInt(getIsAdded() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because none of the parcelled fields is a file descriptor.
        return 0;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** False while the flag is unset. */
    public boolean getIsAdded() {
        return isAdded != null && isAdded;
    }

    public void setIsAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }
}
