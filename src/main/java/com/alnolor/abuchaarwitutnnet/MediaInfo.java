/*
 * Carries the results of one track-info lookup. The lookup code writes the fields directly, and
 * getSongTitle reads a null title back as an empty string.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * What a track-info task found: a stream server's status line (Shoutcast 7.html), or a file's
 * tags. empty() is one shared object, which the screens compare by identity.
 */
final class MediaInfo {
    /**
     * Made once, so any write to its fields would show in every empty() result.
     */
    private static final MediaInfo EMPTY = new MediaInfo();

    /** 0 means the server is offline. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";
    String artist = "";
    String album = "";
    String year = "";

    static MediaInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
