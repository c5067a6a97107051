/*
 * Contract for the download cache: each uri maps to a CacheItem whose index, status, file path and
 * finished flag are set one by one, and a listener hears of status changes.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * Downloaded copies of remote tracks, keyed by the track's uri.
 */
public interface CacheStore {
    /**
     * Called with the uri and its new status whenever a status changes.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    /** The folder the cached files are in. */
    String getPath();

    void setListener(CacheListener listener);

    boolean hasItem(String uri);

    /** The item exists and its download finished. */
    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    void setIndex(String uri, int index);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setIndexStatus(String uri, int index, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    void setFinished(String uri, boolean finished);

    CacheItem getItem(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /** A new path in the cache folder for the uri's file. */
    String createFilePath(String uri);
}
