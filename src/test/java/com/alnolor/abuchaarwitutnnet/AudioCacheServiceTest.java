/*
 * Tests AudioCacheService by starting it with action intents that carry a FROM_URI extra, then
 * waiting through AppHost for the cache's broadcasts. setUp() records those broadcasts in a
 * Broadcasts object before any start. download() is the shared first step: it asks for the remote
 * track and returns the single service instance once DOWNLOADED arrives. The tests check the file,
 * statuses and broadcasts for a fresh download, a repeated and a failing download, delete and
 * cancel, and switching between saved caches.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.alnolor.abuchaarwitutnnet.AudioCache.";
    private static final String EXTRA = "com.alnolor.abuchaarwitutnnet.extra.";
    private static final String TRACK = "http://127.0.0.1:47613/tracks/remote_3.wav";

    private AppHost host;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        broadcasts = new Broadcasts(host.app, CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
    }

    private void start(String action, String uri) {
        // Action names are CACHE + "action." + the given name. The intent names AudioCacheService,
        // so AppHost delivers it to the one instance.
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private void waitFor(String action) {
        // Returns once any broadcast with that action has been recorded, earlier ones included,
        // which is why tests clear the records before a repeat.
        host.waitFor(action, () -> broadcasts.last(CACHE + "broadcast." + action) != null);
    }

    private AudioCacheService download() {
        start("DOWNLOAD", TRACK);
        waitFor("DOWNLOADED");
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolder() {
        AudioCacheService cache = download();
        // A download reports its statuses and events in this order; the second and fourth entries
        // carry the status names asserted below.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts.actions());
        assertEquals("DOWNLOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(cache.getPath(), file.getParent());
        assertEquals(8044, file.length());
        // TO_PATH of DOWNLOADED is the cache file's path, inside the service's cache folder.
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(cache.hasItem(TRACK));
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(TRACK));
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgainAndAFailingOneIsAnError() {
        AudioCacheService cache = download();
        File file = new File(cache.getFilePath(TRACK));
        long modified = file.lastModified();
        broadcasts.received.clear();
        start("DOWNLOAD", TRACK);
        waitFor("ALREADY_IN_CACHE");
        // A track found in the cache is marked READY, not DOWNLOADED, and its file keeps its
        // modification time.
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(TRACK));
        assertEquals(modified, file.lastModified());
        assertFalse(broadcasts.actions().contains("DOWNLOADING"));

        String missing = "http://127.0.0.1:47613/tracks/missing.mp3";
        start("DOWNLOAD", missing);
        // A URL that fails to download ends as ERROR and is not counted as cached.
        waitFor("ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(missing));
        assertFalse(cache.isCached(missing));
    }

    @Test
    public void deleteRemovesTheFileAndCancelStopsADownload() {
        AudioCacheService cache = download();
        File file = new File(cache.getFilePath(TRACK));
        start("DELETE", TRACK);
        waitFor("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));

        String stream = AppHost.STREAM_URL;
        cache.download(stream, false, false);
        // The cancel is sent only once the download is running, so it stops a download in
        // progress.
        host.waitFor("the download to run", () -> cache.getStatus(stream) == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(stream);
        host.waitFor("the cancel", () -> cache.getStatus(stream) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(stream));
    }

    @Test
    public void switchingCachesSavesTheCurrentOneAndLoadsItAgainLater() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("first.dat");
        waitFor("LOADED");
        download();
        broadcasts.received.clear();
        cache.switchCache("second.dat");
        // Switching first saves the current cache under its own file name, then loads the new one.
        host.waitFor("the second cache", () -> broadcasts.actions().equals(Arrays.asList("SAVED", "LOADED")));
        assertEquals("first.dat", broadcasts.received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("second.dat", broadcasts.received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem(TRACK));
        // onDestroy is called by hand; a fresh instance built outside AppHost then has to rebuild
        // its state from first.dat alone.
        cache.onDestroy();

        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts.received.clear();
        again.switchCache("first.dat");
        waitFor("LOADED");
        assertTrue(again.isCached(TRACK));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, again.getStatus(TRACK));
    }
}
