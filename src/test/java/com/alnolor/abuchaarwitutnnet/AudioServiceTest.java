/*
 * Tests AudioService with a playlist of the live stream and two asset tones, set in setUp().
 * play() starts it with a play intent and waits until the requested index plays. passTime()
 * advances the main looper's clock so the shadow player reaches a track's end. The tests cover
 * what follows a track's end in each repeat mode, the foreground notification while playing,
 * paused and stopped, and a stream's ICY title.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio94243/playlist", "Audio 1");
        // The owner class is what the notification's content intent opens, as checked below.
        expander.ownerClassName = Audio94243.class.getName();
        playlist = expander.expand(new String[]{AppHost.STREAM_URL, "tone_a.wav", "tone_b.wav"},
                new String[]{"Live radio", "Morning tone", "Evening tone"}, new String[]{"", "", ""},
                new String[]{"LIVE_STREAM", "ASSET", "ASSET"}).build();
        service.setPlaylist(playlist);
    }

    private void play(int index) {
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.alnolor.abuchaarwitutnnet.extra.TRACK_INDEX", index));
        host.waitFor("the track to play", () -> service.isPlaying() && playlist.isCurrentIndex(index));
    }

    private static void passTime(long millis) {
        // Moves the main looper's clock, which the shadow MediaPlayer's playback is timed against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        play(1);
        // 100 ms past the 5000 ms duration AppHost gives every track, so track 1 completes.
        passTime(AppHost.TRACK_MILLIS + 100);
        host.waitFor("the next track", () -> service.isPlaying() && playlist.isCurrentIndex(2));
        passTime(AppHost.TRACK_MILLIS + 100);
        host.waitFor("the end of the list", service::isStopped);
        // Without a repeat mode, the end of the last track stops playback and leaves the current
        // index at -1.
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        passTime(AppHost.TRACK_MILLIS + 100);
        // A position under 1000 ms shows that track 2 started over.
        host.waitFor("the same track again", () -> service.isPlaying() && service.getCurrentPosition() < 1000);
        assertTrue(playlist.isCurrentIndex(2));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        passTime(AppHost.TRACK_MILLIS + 100);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        host.waitFor("the first track", () -> service.isPlaying() && playlist.isCurrentIndex(0));
    }

    @Test
    public void itIsInTheForegroundWhilePlayingOrPausedAndItsNotificationOpensTheScreen() {
        play(2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Evening tone", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio94243.class.getName(), open.getComponent().getClassName());

        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.waitFor("the pause", service::isPaused);
        // Pausing keeps the service in the foreground; only stopping ends it.
        assertTrue(!shadowOf(service).isForegroundStopped());

        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.waitFor("the stop", service::isStopped);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aStreamsIcyTitleBecomesTheNowPlayingText() {
        play(0);
        assertTrue(service.isStreaming());
        // The title comes from the stream's metadata and also becomes the notification text.
        host.waitFor("the stream's title", () -> "remote_stream.wav".equals(service.getNowPlayingText()));
        assertEquals("remote_stream.wav", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
