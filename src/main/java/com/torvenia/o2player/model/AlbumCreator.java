package com.torvenia.o2player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an Album from a Parcel, reading the fields in the order Album.writeToParcel writes
 * them; playlist is not in the Parcel and stays null.
 */
public class AlbumCreator implements Parcelable.Creator<Album> {

    @Override
    public Album createFromParcel(Parcel source) {
        Album album = new Album();
        // Reads must keep writeToParcel's order; a field added there needs its read at the same
        // position here.
        album.baseUrl = source.readString();
        album.title = source.readString();
        album.albumId = source.readString();
        album.index = source.readInt();
        album.count = source.readInt();
        album.type = source.readString();
        album.artist = source.readString();
        album.coverUrl = source.readString();
        album.detailUrl = source.readString();
        return album;
    }

    @Override
    public Album[] newArray(int size) {
        // All slots start null.
        return new Album[size];
    }
}
