/*
 * Drives the Audio94246 screen through AppHost as a user would. setUp() clears the playlist
 * manager's static current playlist and launches the launcher, tests open the screen from its
 * list, and tap() clicks a row and waits for the track info dialog. The tests cover: the playlist
 * being expanded, saved and reloaded; a retried expansion after the server was down; the info
 * shown for an asset, a remote track and the live stream; a missing asset; and the screen's menu.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio94246Test {
    /**
     * The playlist manager's broadcast actions are this prefix followed by the event name.
     */
    private static final String MANAGER = "com.alnolor.abuchaarwitutnnet.Audio94246.PlaylistManager.broadcast.";

    private AppHost host;
    private Activity launcher;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The current playlist lives in static state that outlasts a test, so each test starts
        // with none.
        Audio94246_PlaylistManager.setCurrentPlaylist(null);
        launcher = host.launch().get();
    }

    private Dialog tap(Activity screen, int position) {
        // Cleared so getLatestDialog can only return a dialog this tap produced.
        ShadowDialog.reset();
        // Robolectric prepares a dialog only when it creates it, where Android prepares it at
        // every show; a removed dialog is created and prepared again.
        screen.removeDialog(2);
        Screens.row(screen, position).performClick();
        // The dialog is an AppCompat AlertDialog that appears only after the lookup has run, so
        // the wait also drives the services and the main thread.
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden field reads as empty, which lets tests assert that a field was left out.
        return text.isShown() ? text.getText().toString() : "";
    }

    @Test
    public void thePlaylistIsExpandedAndSavedFirstThenLoaded() throws Exception {
        // Registered before the screen opens, so all of the first screen's broadcasts are
        // recorded.
        Broadcasts broadcasts = new Broadcasts(host.app, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        ActivityController<? extends Activity> first = host.openScreen(launcher, Audio94246.class.getName());
        host.waitFor("the save", () -> broadcasts.last(MANAGER + "PLAYLIST_SAVED") != null);
        // With no playlist held, the manager reports not loaded, then expands and saves, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("First bell", Screens.rowTitle(first.get(), 0));
        assertEquals("Live radio", Screens.rowTitle(first.get(), 3));
        assertTrue(new File(host.app.getFilesDir(), "Audio94246_playlist.json").exists());
        first.pause().stop().destroy();

        broadcasts.received.clear();
        // Dropping both the records and the held playlist makes the second open read the saved
        // file, reported as a lone PLAYLIST_LOADED.
        Audio94246_PlaylistManager.setCurrentPlaylist(null);
        Activity second = host.openScreen(launcher, Audio94246.class.getName()).get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals("Second bell", Screens.rowTitle(second, 1));
    }

    @Test
    public void aFailedExpansionIsTriedAgainWhenTheScreenIsOpenedAgain() throws Exception {
        // With the server stopped the expansion fails. startScreen is used because the playlist
        // would never show for openScreen to wait on.
        StreamServer.stop();
        ActivityController<? extends Activity> first = host.startScreen(launcher, Audio94246.class.getName());
        // The failure is read as ERROR_EXPANDING from the manager's stored status.
        host.waitFor("the failed expansion", () -> Audio94246_PlaylistManager.readStatus(first.get()) == PlaylistStatus.ERROR_EXPANDING);
        first.pause().stop().destroy();

        StreamServer.ensureRunning(StreamServer.DEFAULT_PORT);
        // Reopening with the server running expands again, which the stream row at position 3
        // shows.
        Activity second = host.openScreen(launcher, Audio94246.class.getName()).get();
        assertEquals("Live radio", Screens.rowTitle(second, 3));
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        // The same asset@offset string the AppHost transform produces, so the shadow retriever
        // finds this metadata for tone_a.wav.
        DataSource asset = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("Audio94246/tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        // The remote track is keyed by its URL together with an empty header map.
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:47613/tracks/remote_6.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Bells");
        Activity screen = host.openScreen(launcher, Audio94246.class.getName()).get();

        Dialog info = tap(screen, 0);
        assertEquals("First bell", text(info, R.id.title_text));
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("A short tone stored in the app", text(info, R.id.description_text));
        info.dismiss();
        info = tap(screen, 2);
        assertEquals("Remote track 6", text(info, R.id.title_text));
        assertEquals("Far Bells", text(info, R.id.album_text));
        // No artist was added for this track, so that field is hidden and reads as empty.
        assertEquals("", text(info, R.id.artist_text));
        info.dismiss();
        info = tap(screen, 3);
        assertEquals("Live radio\n\nremote_stream.wav", text(info, R.id.title_text));
        // Only the start of the line and the bitrate are fixed; the listener count is not
        // asserted.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is online\nListeners: "));
        assertTrue(text(info, R.id.shoutcast_text).contains("\nBitrate: 64 kbps"));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsTheItemAndNoItemToasts() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio94246/playlist", "Audio 4");
        // The playlist is set directly, skipping expansion, with one ASSET entry whose file is not
        // among the assets.
        Audio94246_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"missing.wav"}, new String[]{"Lost bell"},
                new String[]{"Nowhere to be found"}, new String[]{"ASSET"}).build());
        Activity screen = host.openScreen(launcher, Audio94246.class.getName()).get();
        Dialog info = tap(screen, 0);
        assertEquals("Lost bell", text(info, R.id.title_text));
        assertEquals("Nowhere to be found", text(info, R.id.description_text));
        info.dismiss();

        // Dialog 3 is shown straight from the screen; the test expects a toast to result.
        screen.showDialog(3);
        host.waitFor("the toast", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upGoesToTheLauncherAndAboutOpens() throws Exception {
        Activity screen = host.openScreen(launcher, Audio94246.class.getName()).get();
        Screens.select(screen, R.id.menu_about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), up.getComponent().getClassName());
        // Up starts MainMenuActivity with FLAG_ACTIVITY_CLEAR_TOP set and finishes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
