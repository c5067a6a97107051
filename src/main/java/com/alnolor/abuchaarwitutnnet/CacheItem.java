/*
 * A Parcelable record for one cached track, written and read field by field so it can travel in
 * intents and bundles.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cached track: where its file is and how far its download got.
 */
public class CacheItem implements Parcelable {
    /** Broadcast by name(). */
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * empty() hands out this one shared instance, so any change to its fields is seen by every
     * caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    String uri;
    int index;
    String filePath = "";
    boolean finished;
    CacheStatus status = CacheStatus.NONE;

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeInt(index);
        out.writeString(filePath);
        out.writeInt(finished ? 1 : 0);
        // The status goes as its name; CREATOR reads the fields back in this same order, which the
        // two methods must keep in step.
        out.writeString(status.name());
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem(in.readString());
            item.index = in.readInt();
            item.filePath = in.readString();
            item.finished = in.readInt() != 0;
            // valueOf throws IllegalArgumentException for a name that is no CacheStatus constant.
            item.status = CacheStatus.valueOf(in.readString());
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
