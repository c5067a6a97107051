/*
 * Opens the URL's media with MediaMetadataRetriever on the task's background thread and turns its
 * tags into a MediaInfo through readTags.
 */
package com.alnolor.abuchaarwitutnnet;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on a web server.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(TrackInfoTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected MediaInfo lookUp(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers. The finally releases the retriever even when
            // opening or reading fails.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
