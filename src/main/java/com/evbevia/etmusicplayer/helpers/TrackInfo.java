/*
 * Immutable description of one queue track that can travel in a Parcel. writeToParcel writes the
 * eight fields in a fixed order, and CREATOR reads them back in that same order through the
 * constructor.
 */
package com.evbevia.etmusicplayer.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of the playback queue, as IBoBoService hands it across.
 */
public class TrackInfo implements Parcelable {

    public final long id;
    public final String title;
    public final String artist;
    public final String album;
    public final long albumId;
    public final long artistId;
    public final String path;
    public final long duration;

    public TrackInfo(long id, String title, String artist, String album, long albumId, long artistId,
                     String path, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.artistId = artistId;
        this.path = path;
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order long, three strings, two longs, string, long must match createFromParcel
        // exactly. Swapping two fields of the same type would silently exchange their values, and
        // adding a field means changing both sides.
        out.writeLong(id);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeLong(albumId);
        out.writeLong(artistId);
        out.writeString(path);
        out.writeLong(duration);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
        @Override
        public TrackInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: id,
            // title, artist, album, albumId, artistId, path, duration.
            return new TrackInfo(in.readLong(), in.readString(), in.readString(), in.readString(),
                    in.readLong(), in.readLong(), in.readString(), in.readLong());
        }

        @Override
        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };
}
