package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlerel.dev2092.app59576.AudioItem.TrackType;
import com.ixlerel.dev2092.app59576.Playlist.AdvanceReason;
import com.ixlerel.dev2092.app59576.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks t0.wav…tN.wav titled T0…TN differ only by index. Descriptions and types are passed as
     * empty arrays.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistExpander("id", "name").expand(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        // A new list has no current track, so the first manual advance lands on 0 and previous at
        // 0 stays there.
        Playlist list = tracks(3);
        list.advance(AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Without repeat, advancing past the last track leaves no current track (-1), and previous
        // from there returns to the last.
        list.advance(AdvanceReason.MANUAL);
        assertEquals(-1, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // Under both repeat modes a manual advance wraps from the last track to the first, and
        // previous wraps back. ONE_TRACK does not hold a manual advance on the same track.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS}) {
            list.repeatMode = mode;
            list.setCurrentIndex(2);
            list.advance(AdvanceReason.MANUAL);
            assertEquals(0, list.getCurrentIndex());
            list.previous();
            assertEquals(2, list.getCurrentIndex());
        }
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist list = tracks(6);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order starts at the current track, 3, and visits all six once before the
        // index becomes -1.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        int[] order = new int[6];
        for (int i = 0; i < 6; i++) {
            order[i] = list.getCurrentIndex();
            played.add(order[i]);
            list.advance(AdvanceReason.MANUAL);
        }
        assertEquals(3, order[0]);
        assertEquals(6, played.size());
        assertEquals(-1, list.getCurrentIndex());
        list.setCurrentIndex(order[4]);
        // Previous steps back in the shuffled order, so it reaches order[3], not the track at
        // index order[4] - 1.
        list.previous();
        assertEquals(order[3], list.getCurrentIndex());
    }

    @Test
    public void indexOfMatchesTheTrackAndIndexOfUriItsAddress() {
        Playlist list = tracks(3);
        AudioItem renamed = new AudioItem("t1.wav", "Other", null, TrackType.ASSET);
        // indexOf needs the title to match as well as the file. indexOfUri compares the address
        // alone, so the renamed item is still found at 1.
        assertEquals(1, list.indexOf(new AudioItem("t1.wav", "T1", null, TrackType.ASSET)));
        assertEquals(-1, list.indexOf(renamed));
        assertEquals(1, list.indexOfUri(renamed.uri));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertEquals(-1, list.indexOfUri("none"));
    }

    @Test
    public void onlyAListWithAPlaylistEntryNeedsExpanding() {
        // Only the first screen's type array holds a playlist entry.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audioplayer_1577708387_d101baeaa4_cd34214b34_track_types, R.array.Audioplayer_1577708387_d101baeaa4_cd34214b34_track_files));
    }
}
