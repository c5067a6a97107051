/*
 * Tests Playlist on its own, with no service running. playlist builds a four-track list from the
 * Audio94243 resource arrays through a PlaylistExpander. The tests step through that list under
 * each repeat mode, shuffle it, and check which resource sets count as expandable.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio94243/playlist";
        return expander.fromResources(context, R.array.Audio94243_track_files, R.array.Audio94243_track_titles,
                R.array.Audio94243_track_descriptions, R.array.Audio94243_track_types).build();
    }

    @Test
    public void anEndedTrackFollowsTheRepeatModeWhileAManualStepWraps() {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(3);
        // From index 3, the last of four, a track that ends with no repeat mode set leaves no
        // current track, which shows as -1.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals("the last track ends the list", -1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        // ALL_TRACKS wraps an ended last track to 0. ONE_TRACK then keeps 0 when a track ends,
        // while a MANUAL step still moves on to 1.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // With repeat OFF, a manual next from 3 wraps to 0, and previous from 0 wraps back to 3.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = playlist();
        Playlist original = playlist();
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        boolean reordered = false;
        // A shuffle may keep the order by chance, so up to 20 tries are made until the order
        // differs. Every try must keep the same current item object.
        for (int i = 0; i < 20 && !reordered; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            reordered = !playlist.hasSameOrder(original);
        }
        assertTrue(reordered);
        assertEquals(4, playlist.size());
        // Shuffling changes the order but not the items, so isSamePlaylist holds while
        // hasSameOrder does not. The current item's index is the same whether found by item or by
        // URI.
        assertTrue(playlist.isSamePlaylist(original));
        assertEquals(playlist.indexOfItem(current), playlist.indexOfUri(current.uri));
    }

    @Test
    public void onlyAListWithAStreamPlaylistIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio94244_track_types, R.array.Audio94244_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio94243_track_types, R.array.Audio94243_track_files));
        // Index 4 is one past the end of the four tracks, and getItem answers it with null.
        assertNull(playlist().getItem(4));
        assertEquals("Audio94243", playlist().audioFolder);
    }
}
