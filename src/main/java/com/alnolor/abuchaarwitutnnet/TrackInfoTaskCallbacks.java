/*
 * Declares what a TrackInfoTask calls: a start hook and an error hook that default to doing
 * nothing, and the one required result method, which carries the update id.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * What a TrackInfoTask reports, always on the main thread: maybe an error of a lookup step
 * (-1: the reply is not a status line, -2: I/O error, -3: HTTP error), then exactly one result,
 * MediaInfo.empty() when nothing was found. A cancelled task reports nothing.
 */
public interface TrackInfoTaskCallbacks {
    default void onTaskStarted() {
    }

    void onDoneGettingTrackInfo(int updateId, MediaInfo info);

    default void onMetadataError(String error, int errorType) {
    }
}
