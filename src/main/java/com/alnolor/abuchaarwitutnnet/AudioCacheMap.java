/*
 * Tracks cache state per audio uri in insertion order: status, file path, finished flag and index.
 * setStatus and setFilePath create an entry for an unknown uri, while setIndex and setFinished
 * ignore one. Reads of an unknown uri fall back to CacheItem.empty(). The listener hears only real
 * status changes, and only the items travel through a parcel.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache as a map from uri to item. It travels whole in intents to AudioCacheSaver and back
 * from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap, so iteration, the parcel and the saved file all keep the order in which
     * items were added.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The app's external files folder, audio_cache inside it.
     */
    @Override
    public String getPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alnolor.abuchaarwitutnnet/files/audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // An item that exists but is not finished counts as not cached.
        return hasItem(uri) && items.get(uri).finished;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        // An unknown uri yields the status of CacheItem.empty().
        return getItem(uri).status;
    }

    @Override
    public void setIndex(String uri, int index) {
        if (hasItem(uri)) {
            items.get(uri).index = index;
        }
    }

    /**
     * Adds an unknown uri; the listener hears of every change.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(uri);
        // Setting the same status again changes nothing and fires no event.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setIndexStatus(String uri, int index, CacheItem.CacheStatus status) {
        // Status goes first because setStatus creates the item; in the other order, setIndex would
        // find no item for an unknown uri and the index would be lost.
        setStatus(uri, status);
        setIndex(uri, index);
    }

    @Override
    public void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    @Override
    public void setFinished(String uri, boolean finished) {
        if (hasItem(uri)) {
            items.get(uri).finished = finished;
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        // Gives the last path element; for an unknown uri it comes from the empty item's path.
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The uri's last segment, after its hash so that equal names from other servers stay apart.
     */
    @Override
    public String createFilePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the items are written; the listener is not, so a map rebuilt by CREATOR starts
        // without one.
        out.writeTypedArray(items.values().toArray(new CacheItem[0]), flags);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Items are put back in parcel order, so the map's order survives the trip.
            for (CacheItem item : in.createTypedArray(CacheItem.CREATOR)) {
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
