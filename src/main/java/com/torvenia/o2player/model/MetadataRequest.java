/*
 * Carries the parameters of one metadata browse request (endpoint, path, item id, paging index,
 * type, provider, auth and user details) so it can travel as a Parcel, be copied and be reduced to
 * a cache key. Parceling writes and reads the same twelve fields in the same order. isLoaded,
 * isValid and metadata are not parceled, so an unparceled request arrives with them at their
 * defaults.
 */
package com.torvenia.o2player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.common.Logger;
import com.valdanor.common.file.StringUtil;

public class MetadataRequest implements Parcelable, Cloneable {

	public String uri;
	public String path;
	public String id;
	public int index;
	public int type;
	public String provider;
	public String authType;
	public String name;
	public String extra;
	public String extraInfo;

	/**
	 * Runtime state only; these fields are not carried through the Parcel.
	 */
	public boolean isLoaded;
	public boolean isValid;
	public MediaMetadata metadata;
	
	public String userId;

	public String serviceCode;
	
	public static final Creator<MetadataRequest> CREATOR = new Creator<MetadataRequest>() {

		@Override
		public MetadataRequest[] newArray(int size) {
			return new MetadataRequest[size];
		}

		@Override
		public MetadataRequest createFromParcel(Parcel source) {
			return readFromParcel(source);
		}
		
		// Must read in exactly the order writeToParcel writes, since a Parcel has no field names;
		// adding a field means adding it at the same position in both methods.
		public MetadataRequest readFromParcel(Parcel p) {
			MetadataRequest mdr = new MetadataRequest();
			mdr.uri = p.readString();
			mdr.path = p.readString();
			mdr.id = p.readString();
			mdr.index = p.readInt();
			mdr.type = p.readInt();
			mdr.provider = p.readString();
			mdr.authType = p.readString();
			mdr.name = p.readString();
			mdr.extra = p.readString();
			mdr.extraInfo = p.readString();
			mdr.userId = p.readString();
			mdr.serviceCode = p.readString();
			return mdr;
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uri);
		dest.writeString(this.path);
		dest.writeString(this.id);
		dest.writeInt(this.index);
		dest.writeInt(this.type);
		dest.writeString(this.provider);
		dest.writeString(this.authType);
		dest.writeString(this.name);
		dest.writeString(this.extra);
		dest.writeString(this.extraInfo);
		dest.writeString(this.userId);
		dest.writeString(this.serviceCode);
	}
	
	/**
	 * super.clone makes a shallow copy, so the metadata object is shared between the original and
	 * the copy. Because the class implements Cloneable, the null path is reached only if that
	 * declaration is removed.
	 */
	public MetadataRequest copy() {
		MetadataRequest req;
		try {
			req = (MetadataRequest) super.clone();
		} catch (CloneNotSupportedException e) {
			req = null;
			e.printStackTrace();
		}
		return req;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * The raw key joins uri, "?", id, serviceCode and provider with no separators between the last
	 * three, then appends the paging window. For example, startIndex 0 and count 20 end the raw
	 * key with "&index=0&count=20", so each page of the same request hashes to a different key.
	 */
	public static String buildKey(MetadataRequest request, int startIndex, int count) {

		String rawKey = request.uri + "?" + request.id + request.serviceCode
				+ request.provider + "&index=" + startIndex + "&count=" + count;
		
		Logger.debug("Album", "RawKey: " + rawKey);
		
		String md5key = StringUtil.md5(rawKey);
		
		Logger.debug("Album", "MD5: " + md5key);
		
		return md5key;
	}
}
