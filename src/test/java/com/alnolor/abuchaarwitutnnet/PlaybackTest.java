package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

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
        assertTrue(Screens.row(screen, 1).isActivated());
        assertFalse(Screens.row(screen, 0).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        passTime(2500);
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= 2500);
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.waitFor("the seek", () -> service.getCurrentPosition() == 4000);
        assertEquals("0:04", Screens.text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.waitFor("the pause", service::isPaused);
        assertTrue(Screens.shown(screen, R.id.play));
        passTime(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.waitFor("the track to resume", service::isPlaying);
        assertTrue("resumes where it paused", service.getCurrentPosition() >= 4000 && service.getCurrentPosition() < 4500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.waitFor("the next track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Remote track 3"));
        assertEquals("Remote track 3", Screens.text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.waitFor("the previous track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Evening tone"));

        Screens.select(screen, R.id.stop);
        host.waitFor("the stop", service::isStopped);
        assertEquals(0, seekBar.getProgress());
        assertTrue(Screens.shown(screen, R.id.play));
    }
}
