/*
 * Exercises the Audio94244 playlist manager service through its intents. run builds an action
 * intent with typed extras, starts the service, and returns the newest broadcast once one other
 * than EXPANDED arrives. The tests check the broadcast sequence, the static playlist, the saved
 * file and the stored status. setUp records every manager broadcast and puts a new unexpanded
 * playlist in place, so each test starts from the same list.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name. Extras use
     * the shorter EXTRA prefix, which has no screen name.
     */
    private static final String MANAGER = "com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.";
    private static final String EXTRA = "com.alnolor.abuchaarwitutnnet.PlaylistManager.extra.";
    private static final String SERVER = "http://127.0.0.1:47613";

    private AppHost host;
    private Context app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        broadcasts = new Broadcasts(app, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.ERROR");
        // Each test starts from a new playlist built from the id "Audio94244/playlist" and the
        // title "Audio 2", which EXPAND and SAVE then work on.
        Audio94244_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio94244/playlist", "Audio 2").build());
    }

    /**
     * extras alternates names and values, so its length must be even. The value's runtime type
     * picks the putExtra overload, and anything that is not Integer, Long or Boolean is cast to
     * String.
     */
    private Intent run(String action, Object... extras) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio94244_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        int before = broadcasts.received.size();
        app.startService(intent);
        // Counting from the size before the start ignores older broadcasts. EXPANDED is passed
        // over because an expand that saves afterwards sends EXPANDED and then SAVED, and the
        // caller wants the final outcome.
        host.waitFor(action, () -> broadcasts.received.size() > before
                && !broadcasts.received.get(broadcasts.received.size() - 1).getAction().endsWith("EXPANDED"));
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    private Intent expand(String fileName) {
        // Every resource array of Audio94244 is passed. SAVE_AFTER_EXPANDING makes the manager
        // write fileName once expansion is done.
        return run("EXPAND", "FILES_RES_ID", R.array.Audio94244_track_files, "TITLES_RES_ID", R.array.Audio94244_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio94244_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio94244_track_types,
                "FILENAME", fileName, "SAVE_AFTER_EXPANDING", true);
    }

    private static void assertTracks(Playlist playlist) {
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = playlist.getUri(i);
        }
        // The expanded list keeps the two asset names as they are and puts the resolved remote
        // file and stream URLs after them, in this order.
        assertEquals(Arrays.asList("tone_a.wav", "tone_b.wav", SERVER + "/tracks/remote_4.wav", SERVER + "/stream"), Arrays.asList(uris));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(3).trackType);
        assertEquals("Live radio", playlist.getItem(3).title);
        assertEquals("Audio94244", playlist.audioFolder);
    }

    @Test
    public void expandResolvesThePlsInOrderThenSaves() {
        Intent saved = expand("expanded.json");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        // The EXPANDED broadcast names the playlist it expanded by its id.
        assertEquals("Audio94244/playlist", broadcasts.last(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTracks(Audio94244_PlaylistManager.getPlaylist());
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio94244_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadGivesAFreshFileAndRefusesStaleMissingAndUnnamedOnes() throws Exception {
        expand("list.json");
        // The static playlist is cleared, so whatever getPlaylist returns next can only come from
        // the file.
        Audio94244_PlaylistManager.setPlaylist(null);

        // A limit of 86400000 ms, one day, keeps the file that was just written fresh.
        Intent loaded = run("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertTracks(Audio94244_PlaylistManager.getPlaylist());

        // Sleeping 20 ms makes the file older than the 10 ms limit, so the same file now counts as
        // STALE.
        Thread.sleep(20);
        Intent stale = run("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 10L);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run("LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Without FILENAME the load answers ERROR with ERROR_LOADING, not NOT_LOADED.
        Intent unnamed = run("LOAD");
        assertEquals(MANAGER + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileCutShortIsALoadingErrorAndNoLongerALoad() throws Exception {
        // An empty file is loaded through the Audio94243 manager. Reading it must fail as
        // ERROR_LOADING, and the status must not stay in a loading state.
        new File(app.getFilesDir(), "cut.json").createNewFile();
        String audio1 = "com.alnolor.abuchaarwitutnnet.Audio94243.PlaylistManager.";
        Broadcasts notLoaded = new Broadcasts(app, audio1 + "broadcast.PLAYLIST_NOT_LOADED");
        app.startService(new Intent(audio1 + "action.LOAD", null, app, Audio94243_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "cut.json"));
        host.waitFor("the load", () -> !notLoaded.received.isEmpty());
        assertEquals("ERROR_LOADING", notLoaded.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio94243_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void savingNothingAndAnUnreachablePlsFail() throws Exception {
        // With no playlist there is nothing to save, so SAVE answers ERROR_SAVING.
        Audio94244_PlaylistManager.setPlaylist(null);
        Intent save = run("SAVE", "FILENAME", "list.json");
        assertEquals(MANAGER + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));

        Audio94244_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio94244/playlist", "Audio 2").build());
        // With the stream server stopped, expanding fails and names the playlist. The finally
        // block starts the server again so later tests find it running.
        StreamServer.stop();
        try {
            Intent expand = expand("list.json");
            assertEquals(MANAGER + "broadcast.ERROR", expand.getAction());
            assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
            assertEquals("Audio94244/playlist", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        } finally {
            StreamServer.ensureRunning(StreamServer.DEFAULT_PORT);
        }
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio94244_PlaylistManager manager = host.service(Audio94244_PlaylistManager.class);
        // mServiceLooper is read by reflection to reach the service's worker looper. Pausing it
        // keeps EXPAND from running until CANCEL has been delivered too.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(new Intent(MANAGER + "action.EXPAND", null, app, Audio94244_PlaylistManager.class));
        app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Audio94244_PlaylistManager.class));
        host.runStartedServices();
        shadowOf(worker).unPause();
        host.waitFor("the cancel", () -> broadcasts.last(MANAGER + "broadcast.ERROR") != null);
        // The first broadcast must carry CANCELLED_EXPANDING, and the service must stop itself.
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }

    @Test
    public void theStatusTellsWhatTheManagerIsBusyWith() {
        // Each row gives a stored STATUS and the expected results of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding. For example, EXPANDING counts for all
        // three and SAVED for none.
        String[][] cases = {{"LOADING", "false", "true", "false"}, {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            // The status is written straight into the manager's preferences, so the checks read it
            // without running the service. commit writes it synchronously before the reads.
            app.getSharedPreferences("com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], Boolean.parseBoolean(c[1]), Audio94244_PlaylistManager.isExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), Audio94244_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), Audio94244_PlaylistManager.isSavingOrExpanding(host.app));
        }
        // Audio94246's manager keeps its own status, so nothing written above makes it loading.
        assertFalse(Audio94246_PlaylistManager.isLoading(host.app));
    }
}
