/*
 * Runs this screen through the shared ScreenCase steps: the bundled tones, the list its manager
 * loads, play and seek, and live lookups against the loopback status page. It also checks bundled
 * tag reading, where a title tag replaces the item's own title.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Screen 708387 (playlist_3): where its path differs from the first screen's. */
@RunWith(RobolectricTestRunner.class)
public class Screen708387Test extends ScreenCase<Audioplayer_1577708387_d101baeaa4_cd34214b34> {

    public Screen708387Test() {
        // Passing 3 points the base class at this screen's playlist_3 asset folder.
        super(Audioplayer_1577708387_d101baeaa4_cd34214b34.class, 3);
    }

    @Override
    Intent loadIntent(String file) {
        // This screen's manager names its factory loadIntent, where the other screens use
        // createLoadIntent.
        return Audioplayer_1577708387_d101baeaa4_cd34214b34_PlaylistManager.loadIntent(host.app, file);
    }

    @Test
    public void opensWithItsTonesThenTakesTheListItsManagerLoads() throws Exception {
        open();
        assertEquals("Playlist 4", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows());
        assertNull(options().findItem(R.id.refresh));

        loadSavedList();
        assertEquals(Arrays.asList("Tone 1", "Gone", "Live tone"), rows());
        assertEquals("Live tone", audio.getPlaylist().get(2).title);
    }

    @Test
    public void playsATappedRowAndFollowsSeekAndPause() throws Exception {
        // Row 1 is the second bundled tone before any list is loaded.
        playSeekAndPause(1, "Tone 2");
    }

    @Test
    public void liveTrackInfoShowsTheServerFiguresAndAnUnreadablePageIsNotAskedAgain() throws Exception {
        open();
        loadSavedList();
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(info().isShowing());
        assertEquals("Live tone\n\nSong A", info(R.id.title_text));
        // The 128 comes from the default status page the base class serves.
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        closeInfo();

        statusPage = "<html><body>no figures</body></html>";
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live tone", info(R.id.title_text));
        // The page without figures hides the Shoutcast section rather than showing it empty.
        assertNull(info(R.id.shoutcast_text));
        closeInfo();
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(info().isShowing());
        // Three lookups but only two reads, so the screen does not fetch the unreadable page
        // again.
        assertEquals(2, statusReads);
    }

    @Test
    public void bundledTrackInfoShowsItsTagsOrItsOwnFieldsAndNoTrackTheToast() throws Exception {
        DataSource source = DataSource.toDataSource("asset:" + folder + "/tone_1.wav");
        // Only title and year tags are set, which leaves the artist tag unset for the null check
        // below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The title tag replaces the item's own "Tone 1" on this screen.
        assertEquals("Sine", info(R.id.title_text));
        assertEquals("2019", info(R.id.year_text));
        assertNull(info(R.id.artist_text));
        closeInfo();

        // The second tone has no tags registered, so the dialog falls back to the item's own
        // fields.
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone 2", info(R.id.title_text));
        assertNull(info(R.id.year_text));
        assertEquals("Bundled tone, 415 Hz", info(R.id.description_text));
        closeInfo();

        loadSavedList();
        // After loading, row 1 is the missing file, whose title and description come from the
        // saved list.
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Gone", info(R.id.title_text));
        assertEquals("Missing", info(R.id.description_text));
        closeInfo();

        // With no track to look up, the getting-info dialog gives the toast instead.
        activity.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
