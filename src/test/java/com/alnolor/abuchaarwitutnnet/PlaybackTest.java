/*
 * Drives the audio screens end to end. Taps on rows, buttons, indicators and menu items go to the
 * screens, which hand the work to AudioService and the playlist managers. The tests then read back
 * the service state, views, toasts, stored preferences and manager broadcasts. Each test gets a
 * fresh AppHost, which launches the launcher, opens screens and returns running services;
 * host.waitFor takes a description and a condition to wait for. passTime moves the main looper's
 * clock, so timed UI updates and playback progress happen without real waiting.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs the tasks that fall due
     * in that span, which is how elapsed playback time is produced.
     */
    private static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        Audio94243 screen = (Audio94243) host.openScreen(host.launch().get(), Audio94243.class.getName()).get();
        AudioService service = host.service(AudioService.class);
        Screens.row(screen, 1).performClick();
        host.waitFor("the track to play", service::isPlaying);
        assertEquals("Evening tone", Screens.text(screen, R.id.track_title));
        assertEquals("0:05", Screens.text(screen, R.id.time_total));
        assertTrue(Screens.shown(screen, R.id.pause));
        assertFalse(Screens.shown(screen, R.id.play));
        // Only the tapped row is activated, which marks it as the current track in the list.
        assertTrue(Screens.row(screen, 1).isActivated());
        assertFalse(Screens.row(screen, 0).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        passTime(2500);
        // The progress is checked within a range, not against an exact value, because playback
        // starts some time after the tap is handled. Any value from 2000 to 2500 still shows as
        // 0:02.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= 2500);
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        // The listener is called with fromUser true, as a drag would call it. The seek to 4000 ms
        // then shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.waitFor("the seek", () -> service.getCurrentPosition() == 4000);
        assertEquals("0:04", Screens.text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.waitFor("the pause", service::isPaused);
        assertTrue(Screens.shown(screen, R.id.play));
        passTime(500);
        // 500 ms into the pause the current-time label must be INVISIBLE, and pressing play must
        // make it VISIBLE again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.waitFor("the track to resume", service::isPlaying);
        // The position must be at least 4000 and under 4500, so resuming continues from the seek
        // point instead of restarting the track.
        assertTrue("resumes where it paused", service.getCurrentPosition() >= 4000 && service.getCurrentPosition() < 4500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Next from "Evening tone" must land on "Remote track 3", and prev must come back. Both
        // waits check playing as well as the title, so the new track must actually have started.
        host.waitFor("the next track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Remote track 3"));
        assertEquals("Remote track 3", Screens.text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.waitFor("the previous track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Evening tone"));

        // Stop is reached through the options menu. It must reset the seek bar to 0 and show the
        // play button again.
        Screens.select(screen, R.id.stop);
        host.waitFor("the stop", service::isStopped);
        assertEquals(0, seekBar.getProgress());
        assertTrue(Screens.shown(screen, R.id.play));
    }

    @Test
    public void aTrackThatEndsAfterAScreenHandedOverNoPlaylistStopsPlayback() throws Exception {
        Activity launcher = host.launch().get();
        AudioService service = host.service(AudioService.class);
        Screens.row(host.openScreen(launcher, Audio94243.class.getName()).get(), 0).performClick();
        host.waitFor("the track to play", service::isPlaying);
        // Audio 2 is still waiting for its manager, which gets its intents only when they are run.
        Activity second = host.startScreen(launcher, Audio94244.class.getName()).get();
        second.findViewById(R.id.play).performClick();
        // The intents the second screen queued are delivered here, before any time passes.
        host.runStartedServices();
        // TRACK_MILLIS plus 100 ms is past the end of the playing track, so its completion is
        // handled before the check.
        passTime(AppHost.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
    }

    @Test
    public void anExpandablePlaylistIsExpandedAndSavedFirstThenLoaded() throws Exception {
        // The prefix of Audio94244's manager broadcasts; each action is this prefix followed by a
        // status name.
        String manager = "com.alnolor.abuchaarwitutnnet.Audio94244.PlaylistManager.broadcast.";
        Broadcasts broadcasts = new Broadcasts(host.app, manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED",
                manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_SAVED");
        Activity launcher = host.launch().get();
        ActivityController<? extends Activity> first = host.openScreen(launcher, Audio94244.class.getName());
        // Opening Audio 2 the first time finds no saved list, so the manager reports NOT_LOADED,
        // expands the playlist and saves it. That full order is checked.
        host.waitFor("the save", () -> broadcasts.last(manager + "PLAYLIST_SAVED") != null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        String[] titles = {"Low tone", "High tone", "Remote track 4", "Live radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Screens.rowTitle(first.get(), i));
        }
        // Taking the screen through pause, stop and destroy saves again, so SAVED must appear a
        // second time.
        first.pause().stop().destroy();
        host.waitFor("the save on stop", () -> Collections.frequency(broadcasts.actions(), "PLAYLIST_SAVED") == 2);

        // Clearing the record lets the second opening be checked from its very first broadcast.
        broadcasts.received.clear();
        Activity second = host.openScreen(launcher, Audio94244.class.getName()).get();
        // The saved file now exists, so LOADED comes first and no expansion runs. The expanded
        // entry "Live radio" is still in row 3.
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(0));
        assertFalse(broadcasts.actions().contains("PLAYLIST_EXPANDED"));
        assertEquals("Live radio", Screens.rowTitle(second, 3));
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheIndicatorsAndTheMenuAndKept() throws Exception {
        Activity launcher = host.launch().get();
        ActivityController<? extends Activity> controller = host.openScreen(launcher, Audio94245.class.getName());
        Activity screen = controller.get();
        Screens.row(screen, 0).performClick();
        host.waitFor("the track to play", () -> host.service(AudioService.class).isPlaying());
        // The screens keep shuffle and repeat modes in this preference file, and later openings
        // read them back.
        SharedPreferences modes = host.app.getSharedPreferences("com.alnolor.abuchaarwitutnnet.AudioActivity", Context.MODE_PRIVATE);

        // Tapping the shuffle indicator must turn shuffle on, show a toast and store SHUFFLE,
        // while the tapped "Short chime" stays the service's current item.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals("Short chime", host.service(AudioService.class).getPlaylist().getCurrentItem().title);

        // Each tap on the repeat indicator steps through ONE_TRACK, ALL_TRACKS and OFF in turn,
        // with a toast and a stored name for each step.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modeNames = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < toasts.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modeNames[i], modes.getString("REPEAT_MODE", null));
        }

        // The toast record is reset, so the next check proves that choosing modes from the menu
        // shows no toast.
        ShadowToast.reset();
        Screens.select(screen, R.id.repeat_mode_all);
        Screens.select(screen, R.id.shuffle_mode_off);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // shuffle_mode_off is stored as SEQUENTIAL, not as OFF.
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        controller.pause().stop().destroy();

        // A fresh screen builds its menu from the stored modes, so the chosen items come back
        // checked.
        Menu menu = Screens.menu(host.openScreen(launcher, Audio94245.class.getName()).get());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareGoToCurrentTrackAndRefresh() throws Exception {
        Activity screen = host.openScreen(host.launch().get(), Audio94244.class.getName()).get();
        Screens.row(screen, 2).performClick();
        host.waitFor("the track to play", () -> host.service(AudioService.class).isPlaying());
        Screens.select(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text has the form "Listening to <title> <uri>" for the current track, here row
        // 2, "Remote track 4".
        assertEquals("Listening to Remote track 4 http://127.0.0.1:47613/tracks/remote_4.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        Screens.select(screen, R.id.goto_current_track);
        // On this screen, going to the current track must answer with a toast saying it is not
        // enabled.
        assertEquals("Go to current track is not enabled", ShadowToast.getTextOfLatestToast());

        Menu menu = Screens.menu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While expanding, refresh swaps its action view for a ProgressBar and clears it when
        // done. The save that follows then brings the status to SAVED.
        assertTrue("the spinner runs", refresh.getActionView() instanceof ProgressBar);
        host.waitFor("the expansion", () -> refresh.getActionView() == null);
        assertEquals("Live radio", Screens.rowTitle(screen, 3));
        host.waitFor("the save that follows", () -> Audio94244_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheServicesError() throws Exception {
        // The player throws this IOException when given that URL, which belongs to row 2 of
        // Audio94245. Its message must show in the title field, and the service must end up
        // stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:47613/tracks/remote_5.wav"),
                new IOException("The server refused the track"));
        Activity screen = host.openScreen(host.launch().get(), Audio94245.class.getName()).get();
        Screens.row(screen, 2).performClick();
        host.waitFor("the error", () -> Screens.text(screen, R.id.track_title).equals("The server refused the track"));
        assertTrue(host.service(AudioService.class).isStopped());
        assertTrue(Screens.shown(screen, R.id.play));
    }
}
