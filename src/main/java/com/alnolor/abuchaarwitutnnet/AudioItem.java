/*
 * Describes one track and carries it between screens and saved state as a Parcelable. Identity is
 * the uri alone, and the track type decides which lookup and actions apply. Artist, album and year
 * start as empty strings rather than null.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name under the playlist's audio folder, or a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are those of the *_track_types arrays.
     */
    public enum TrackType {
        ASSET, FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    String title;
    String artist = "";
    String album = "";
    String year = "";
    String uri;
    String description;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same; a null and an item never do.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    boolean isSameTrack(AudioItem other) {
        // A null uri matches nothing, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Only a web URL can be shared; an asset lives inside the app.
     */
    boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    boolean isDownloadable() {
        // Only FILE tracks qualify; streams and assets are never downloadable.
        return trackType == TrackType.FILE;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The first four values are read back in constructor order and the tags after them, so
        // this method and createFromParcel must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws for a type name that is not in the enum.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
