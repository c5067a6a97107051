/*
 * A TrackInfoTask whose lookUp asks the stream's host for /7.html, strips HTML tags from the reply
 * and parses its comma fields into a MediaInfo. Failures surface as a LookupException carrying the
 * reply text and a code.
 */
package com.alnolor.abuchaarwitutnnet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a stream's server: its /7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class IcecastMetadataTask extends TrackInfoTask<String> {
    IcecastMetadataTask(TrackInfoTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected MediaInfo lookUp(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Same protocol, host and port as the stream but path /7.html; a URL without a port has
        // getPort() -1, which keeps the default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Shoutcast servers answer 7.html only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() >= 400) {
                InputStream errorBody = connection.getErrorStream();
                // On status 400 or above, the error body becomes the message, with code -3.
                throw new LookupException(errorBody != null ? new String(Playlist.readAll(errorBody), "UTF-8") : "", -3);
            }
            String reply = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
            // The limit 7 keeps commas inside the song title: "12,1,40,100,9,128,Song, Live" gives
            // fields[6] "Song, Live".
            String[] fields = reply.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                // Fewer than seven fields, or a non-number in the first six, gives code -1 with
                // the whole reply.
                throw new LookupException(reply, -1);
            }
            MediaInfo info = new MediaInfo();
            try {
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.serverStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
            } catch (NumberFormatException e) {
                throw new LookupException(reply, -1);
            }
            info.songTitle = fields[6].trim();
            return info;
        } finally {
            connection.disconnect();
        }
    }
}
