/*
 * Runs one lookUp per execute on an AsyncTask background thread and reports to its callbacks on
 * the main thread: onTaskStarted first, then onMetadataError if the lookup failed, and always
 * onDoneGettingTrackInfo. A failure never reaches the caller as an exception. Its text and code
 * are kept in error and errorType, and the result becomes MediaInfo.empty(). Each task gets a
 * rising updateId, so a callback can tell a late result from the newest one.
 */
package com.alnolor.abuchaarwitutnnet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and reports it to its callbacks.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, MediaInfo> {
    /**
     * An error of a lookup step, with its code for onMetadataError.
     */
    static final class LookupException extends IOException {
        final int errorType;

        LookupException(String message, int errorType) {
            super(message);
            this.errorType = errorType;
        }
    }

    /**
     * Incremented in the constructor, so ids rise in creation order: the third task made gets 3.
     */
    private static int lastUpdateId;

    private final TrackInfoTaskCallbacks callbacks;
    private final int updateId;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the write
     * visible to that later call.
     */
    private String error;
    private int errorType;

    TrackInfoTask(TrackInfoTaskCallbacks callbacks) {
        this.callbacks = callbacks;
        updateId = ++lastUpdateId;
    }

    /**
     * The info of the source; null or MediaInfo.empty() when it has none.
     */
    protected abstract MediaInfo lookUp(P source) throws IOException;

    @Override
    protected final void onPreExecute() {
        callbacks.onTaskStarted();
    }

    @SafeVarargs
    @Override
    protected final MediaInfo doInBackground(P... sources) {
        try {
            // Only the first source is used. Executing with none throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException branch below catches.
            MediaInfo info = lookUp(sources[0]);
            return info != null ? info : MediaInfo.empty();
        } catch (LookupException e) {
            error = e.getMessage();
            errorType = e.errorType;
        } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
            errorType = -2;
        }
        return MediaInfo.empty();
    }

    @Override
    protected final void onPostExecute(MediaInfo info) {
        // The error comes first and the result second, so a callback sees the failure before the
        // empty info.
        if (error != null) {
            callbacks.onMetadataError(error, errorType);
        }
        callbacks.onDoneGettingTrackInfo(updateId, info);
    }

    /**
     * The title, artist, album, year and bitrate tags of the retriever's source; MediaInfo.empty()
     * when it has none of them.
     */
    static MediaInfo readTags(MediaMetadataRetriever retriever) {
        MediaInfo info = new MediaInfo();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && artist == null && album == null && year == null && bitrate == null) {
            return MediaInfo.empty();
        }
        info.songTitle = title != null ? title : "";
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        // The tag is in bits per second and is stored in kbit/s, so "128000" gives 128. A
        // non-numeric tag throws NumberFormatException, which doInBackground turns into error code
        // -2.
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        return info;
    }
}
