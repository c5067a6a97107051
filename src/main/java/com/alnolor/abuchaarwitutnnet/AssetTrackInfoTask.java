/*
 * Pulls the tags of a bundled track through MediaMetadataRetriever. The task owns the asset
 * descriptor it is given: lookUp releases the retriever and closes the asset on every path,
 * success or failure.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackInfoTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected MediaInfo lookUp(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a region inside a larger file, so the offset and length restrict the
            // retriever to this track's bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
