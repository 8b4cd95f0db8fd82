package com.ixlerel.dev2092.app59576;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its address, its kind and the text shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in a screen's track_types array.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a server; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream on a server. */
        STREAM,
        /** A playlist file on a server, expanded into the tracks it lists. */
        PLAYLIST;

        /** True for a live stream. */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance is handed out by empty(); its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are given and are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Gives false when either item is null. Items with a null uri never match, not even
        // themselves.
        return a != null && a.matches(b);
    }

    /** Same address, kind and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so edited tags still count as the same
        // track.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /** A file on a server, which can be downloaded and cached. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Played from the network, so its address is worth showing. */
    public boolean isNetwork() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** Bundled in the assets, under the playlist's folder when it has one. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must not be null here. The read order in CREATOR must mirror this write order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the written order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
