/*
 * Holds one screen's tracks in order with a cursor, currentIndex, which is -1 when no track is
 * current. PlaylistExpander gathers the tracks, either straight from string arrays or by fetching
 * .pls and .m3u playlists through openUrl and readAll, and build copies its fields into a new
 * Playlist. PlaylistLoader writes a Playlist as JSON with a save timestamp and reads it back in
 * two calls: readHeader first, then readPlaylist, which works on the JSON that readHeader stored.
 * Both helpers keep a volatile state that another thread may set to CANCELLED while they run.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen in play order, with a cursor on the current one. Screens build it
 * with PlaylistExpander, and the playlist managers keep it in a file through PlaylistLoader.
 */
public class Playlist {
    /** Names are stored in preferences. */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Names are stored in preferences. */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved by name; a list saved with a null mode has no loadMode key and loads back as null.
     */
    enum LoadMode { AUTOMATIC }

    /** TRACK_ENDED is AudioService moving on by itself when a track ends. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Compared by isSamePlaylist; build turns its part before the first '/' into audioFolder.
     */
    String id;
    String title;
    /** The assets folder of ASSET tracks: the id up to its first '/'. */
    String audioFolder;
    String description;
    String link;
    String imageUrl;
    String creator;
    String category;
    String language;
    String parentFolder;
    String titlePrefix;
    String tagPrefix;
    long lastModified;
    boolean allowSubFolders;
    LoadMode loadMode;
    /** The screen that shows this list. */
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored by name through PlaylistLoader.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by build; this class only reorders it, in shuffle.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex, next and previous keep it at -1 or within
     * 0..size()-1, and readPlaylist sets it directly from the saved value.
     */
    private int currentIndex = -1;

    /**
     * True when a LIVE_STREAM entry is itself a playlist (.pls, .m3u or .m3u8) that expanding
     * resolves into its streams.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either array are ignored. valueOf throws
        // IllegalArgumentException for a type name that is not a TrackType constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isLiveStream() && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        // Matches by extension in any letter case: "A.PLS" counts, but "a.pls?x=1" does not.
        String name = file.toLowerCase();
        return name.endsWith(".pls") || name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    /**
     * Debug hook; nothing to record in this build.
     */
    static void logState() {
    }

    int size() {
        return items.size();
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    void shuffle() {
        // Taken before shuffling so the cursor can follow the same track to its new position.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // indexOf finds the first item equal to current by equals, so with equal items the
            // cursor lands on the first of them.
            currentIndex = items.indexOf(current);
        }
    }

    boolean isSamePlaylist(Playlist other) {
        // Matches by id only, so lists with the same id but different tracks count as the same.
        // Gives false whenever this list's id is null.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Object other) {
        // Identity, not id: a list reloaded from the file is not the same as the one that was
        // saved.
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares uris position by position, so the same tracks in another order give false.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getUri(i).equals(other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index, such as 5 in a 3-track list, clears the cursor to -1 instead of
        // clamping it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The track's uri, which is also its key in the audio cache; "" for no track.
     */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        // A linear scan that stops at the first match. Every item's uri must be non-null, because
        // equals is called on it.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    void previous() {
        if (!items.isEmpty()) {
            // Steps back and wraps round: from 0 or -1 it goes to the last track, so in a 4-track
            // list 0 gives 3 and 2 gives 1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * A MANUAL step wraps round. At the end of a track the repeat mode decides: the same track,
     * the next one wrapping round, or the next one and none after the last.
     */
    void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // With repeat OFF, finishing the last track clears the cursor to -1, and getCurrentItem
        // then returns null.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF && currentIndex == items.size() - 1) {
            currentIndex = -1;
        } else {
            // Wraps round: in a 3-track list index 2 goes to 0. A cleared cursor of -1 also goes
            // to 0, so playback restarts at the first track.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Builds a playlist from a screen's string arrays. Built off the main thread by the managers,
     * so cancel may come from another thread.
     */
    static class PlaylistExpander {
        /**
         * build refuses only FAILED and CANCELLED, so a PENDING or RUNNING expander still builds a
         * list from whatever items it holds.
         */
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        String playlistId;
        String title;
        String ownerClassName;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String link;
        String imageUrl;
        String creator;
        String category;
        String language;
        String parentFolder;
        String titlePrefix;
        String tagPrefix;
        long lastModified;
        boolean allowSubFolders;

        /**
         * Tracks gathered so far. readPlaylist adds to this list directly before calling build.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel from another thread is seen by expand, which checks it once
         * per entry.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Takes the tracks as the arrays give them, with no network.
         */
        PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // All arrays are read at each index of files, so every other array must be at least as
            // long or the loop throws ArrayIndexOutOfBoundsException. Unlike expand, playlist
            // files are kept as single tracks.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            // Written whatever the earlier state was, including CANCELLED.
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * Takes the tracks, replacing each live stream that is a .pls or .m3u playlist by the
         * streams it lists. A playlist that can't be read fails the whole expansion.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first so that isRunning answers true while the network reads are under way.
            state = ExpanderState.RUNNING;
            try {
                // A cancel stops the loop before the next entry. A fetch that has already started
                // is not interrupted and runs to its end first.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type.isLiveStream() && isPlaylistFile(files[i])) {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // DONE is never written over a cancel, so build then returns null.
                if (!isCancelled()) {
                    state = ExpanderState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = ExpanderState.FAILED;
                }
            }
            return this;
        }

        /**
         * .pls gives FileN= and TitleN= lines; .m3u gives one URL a line, titled by a preceding
         * #EXTINF line.
         */
        private void addStreams(String url, String title, String description) throws IOException {
            List<String> urls = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            String pendingTitle = null;
            // The body is decoded as UTF-8 and split on both LF and CRLF line ends.
            for (String line : new String(readAll(openUrl(url)), "UTF-8").split("\r?\n")) {
                line = line.trim();
                String lower = line.toLowerCase();
                // A .pls FileN= line: everything after the first '=' is the URL, so "File1= abc"
                // gives "abc". A null name is added so that names stays aligned index for index
                // with urls.
                if (lower.startsWith("file") && line.indexOf('=') > 0) {
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                    names.add(null);
                } else if (lower.startsWith("title") && line.indexOf('=') > 0 && !names.isEmpty()) {
                    names.set(names.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                } else if (lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
                    // The text after the first comma is kept for the next URL line, so
                    // "#EXTINF:-1,Live" gives "Live".
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && line.indexOf('=') < 0) {
                    urls.add(line);
                    names.add(pendingTitle);
                    // Cleared so that one #EXTINF title does not name the URLs after it.
                    pendingTitle = null;
                }
            }
            // A playlist that lists no streams fails the expansion just like one that can't be
            // read.
            if (urls.isEmpty()) {
                throw new IOException("No streams in " + url);
            }
            for (int i = 0; i < urls.size(); i++) {
                // Falls back to the screen's own title when the playlist gave no name or an empty
                // one.
                String name = names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : title;
                items.add(new AudioItem(urls.get(i), name, description, AudioItem.TrackType.LIVE_STREAM));
            }
        }

        /**
         * null when the expansion failed or was cancelled.
         */
        Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.audioFolder = folderOf(playlistId);
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.creator = creator;
            playlist.category = category;
            playlist.language = language;
            playlist.parentFolder = parentFolder;
            playlist.titlePrefix = titlePrefix;
            playlist.tagPrefix = tagPrefix;
            playlist.lastModified = lastModified;
            playlist.allowSubFolders = allowSubFolders;
            // The playlist gets its own list holding the same items. currentIndex stays -1 and
            // playerState stays Stopped, and readPlaylist sets both afterwards.
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        void cancel() {
            // Only sets the flag. A running expand sees it at its next entry, and it also
            // overwrites DONE, so build returns null after a late cancel.
            state = ExpanderState.CANCELLED;
        }
    }

    /**
     * For example, "music/rock" gives "music", and an id with no '/' is its own folder.
     */
    private static String folderOf(String playlistId) {
        if (playlistId == null) {
            return null;
        }
        int slash = playlistId.indexOf('/');
        return slash < 0 ? playlistId : playlistId.substring(0, slash);
    }

    /**
     * The body of a URL that answers 200; any other answer is an IOException.
     */
    static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second timeouts for connecting and for each read, so an unreachable server fails
        // instead of blocking the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        // Any answer other than 200 throws, including a redirect that the connection does not
        // follow.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        // The caller owns this stream, and readAll closes it.
        return connection.getInputStream();
    }

    /**
     * Reads to the end in 8 KB chunks and keeps the whole body in memory. The finally closes in
     * even when a read throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, stamped with the time it was
     * saved.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Milliseconds since the epoch of a save: set by save, or read back by readHeader.
         */
        long timestamp;
        /**
         * Another thread may set this to CANCELLED, and setState never overwrites that.
         */
        volatile LoaderState state = LoaderState.IDLE;

        /**
         * The playlist to save, or the one that readPlaylist built.
         */
        private Playlist playlist;
        /**
         * The parsed file from readHeader. readPlaylist needs it, so it must follow a successful
         * readHeader.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        /**
         * Reads the file and its timestamp; a missing file throws FileNotFoundException.
         */
        void readHeader(Context context, String fileName) throws IOException {
            // A malformed file or a missing timestamp sets FAILED without throwing, so callers
            // must check hasFailed. Only I/O errors are rethrown. On success the state stays
            // LOADING until readPlaylist sets DONE.
            state = LoaderState.LOADING;
            try {
                json = new JSONObject(new String(readAll(context.openFileInput(fileName)), "UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist of the file readHeader read; null if it can't be read.
         */
        Playlist readPlaylist(Context context) {
            try {
                // A missing required key gives a JSONException and so null. An enum name that is
                // not a constant throws IllegalArgumentException, which this method does not
                // catch.
                JSONObject p = json.getJSONObject("playlist");
                // A null default gives back null for keys that save left out because their values
                // were null.
                PlaylistExpander expander = new PlaylistExpander(p.optString("id", null), p.optString("title", null));
                expander.ownerClassName = p.optString("ownerClassName", null);
                expander.loadMode = p.has("loadMode") ? LoadMode.valueOf(p.getString("loadMode")) : null;
                expander.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                expander.description = p.optString("description", null);
                expander.link = p.optString("link", null);
                expander.imageUrl = p.optString("imageUrl", null);
                expander.creator = p.optString("creator", null);
                expander.category = p.optString("category", null);
                expander.language = p.optString("language", null);
                expander.parentFolder = p.optString("parentFolder", null);
                expander.titlePrefix = p.optString("titlePrefix", null);
                expander.tagPrefix = p.optString("tagPrefix", null);
                expander.lastModified = p.optLong("lastModified");
                expander.allowSubFolders = p.optBoolean("allowSubFolders");
                JSONArray tracks = p.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Track title and description default to "" rather than null, unlike the
                    // playlist's own string fields.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.TrackType.valueOf(t.getString("trackType")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    expander.items.add(item);
                }
                // Never null here, because a newly made expander is never FAILED or CANCELLED.
                playlist = expander.build();
                // Set after build, which always leaves the cursor at -1. The saved index is used
                // as it is.
                playlist.currentIndex = p.optInt("currentIndex", -1);
                playlist.playerState = AudioService.PlayerState.valueOf(p.getString("playerState"));
                setState(LoaderState.DONE);
                return playlist;
            } catch (JSONException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
                return null;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id).put("title", playlist.title).put("ownerClassName", playlist.ownerClassName);
                // org.json drops a key whose value is null, so a null mode or string field is
                // simply absent from the file.
                p.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                p.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                p.put("description", playlist.description).put("link", playlist.link).put("imageUrl", playlist.imageUrl);
                p.put("creator", playlist.creator).put("category", playlist.category).put("language", playlist.language);
                p.put("parentFolder", playlist.parentFolder).put("titlePrefix", playlist.titlePrefix).put("tagPrefix", playlist.tagPrefix);
                p.put("lastModified", playlist.lastModified).put("allowSubFolders", playlist.allowSubFolders);
                p.put("currentIndex", playlist.currentIndex).put("playerState", playlist.playerState.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                p.put("items", tracks);
                // Taken just before the write, so it marks this save; readHeader reads it back.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
                // MODE_PRIVATE replaces any file of the same name in the app's own files folder.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only after the bytes were written and the stream closed without error.
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors are wrapped so that callers deal with IOException alone.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * A cancel from another thread is kept.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
