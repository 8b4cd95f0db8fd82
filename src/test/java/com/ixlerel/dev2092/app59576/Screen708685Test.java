package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Screen 708685 (playlist_4): its own manager, fields and track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Screen708685Test extends ScreenCase<Audioplayer_1577708685_e130cd6031_30d1a689dd> {

    public Screen708685Test() {
        // The 4 selects the asset folder playlist_4 under this class's simple name.
        super(Audioplayer_1577708685_e130cd6031_30d1a689dd.class, 4);
    }

    @Override
    Intent loadIntent(String file) {
        // The saved list is loaded through this screen's own manager.
        return Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.createLoadIntent(host.app, file);
    }

    /** The info dialog's title, artist, album, year, Shoutcast and description; null when hidden. */
    private static List<String> infoTexts() {
        // Same order as the expected lists below; reordering breaks every infoTexts assertion.
        return Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text),
                info(R.id.year_text), info(R.id.shoutcast_text), info(R.id.description_text));
    }

    @Test
    public void opensWithItsTonesThenTakesTheListItsManagerLoads() throws Exception {
        open();
        assertEquals("Playlist 5", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows());
        // The bundled description differs per screen; screen 708064 shows 349 Hz here.
        assertEquals("Bundled tone, 294 Hz", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());

        loadSavedList();
        // Rows 1 and 2 change, which shows the manager's list replaced the bundled tones.
        assertEquals(Arrays.asList("Tone 1", "Gone", "Live tone"), rows());
        // The screen hands the list back to its manager to save.
        assertSame(audio.getPlaylist(), Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void trackInfoGoesThroughItsCallbacks() throws Exception {
        DataSource source = DataSource.toDataSource("asset:" + folder + "/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        loadSavedList();
        // TrackInfoListener: the bundled tone's tags, read from its own folder, and the item's description.
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Only artist and year were tagged, so album and Shoutcast come back null.
        assertEquals(Arrays.asList("Tone 1", "Sines", null, "2001", null, "Bundled"), infoTexts());
        closeInfo();
        // LookupListener: the stream server's figures; an unreadable page is kept aside and not read again.
        rowMenu(2, R.string.audio_context_menu_track_info);
        // The title joins the item's title and the page's song with a blank line.
        assertEquals("Live tone\n\nSong A", info(R.id.title_text));
        closeInfo();
        // Six figures instead of seven, so the page cannot be parsed.
        statusPage = "<html><body>no figures</body></html>";
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Live tone", null, null, null, null, "Live"), infoTexts());
        // The screen records the uri of the stream whose page failed.
        assertEquals(audio.getPlaylist().get(2).uri, activity.lastBadHtml);
        closeInfo();
        rowMenu(2, R.string.audio_context_menu_track_info);
        // Two reads in three lookups: the page that failed is not requested again.
        assertEquals(2, statusReads);
        closeInfo();
        // ShowBasicTrackInfo: a missing tone shows the item's own title and description.
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Gone", null, null, null, null, "Missing"), infoTexts());
        // ShowNoTrackInfo: no track to look up.
        screen.get().showDialog(3);
        // Lets the toast from dialog 3 post before it is read.
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
