/*
 * Drives one player screen through the shared ScreenCase steps. It opens with three bundled tones,
 * then swaps in the list its manager loads from a saved file. It also plays and seeks, survives
 * recreation, and shows track info for bundled, missing and live items, where the status page's
 * read count shows whether the screen asks again.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Screen 707766 (playlist_1): where its path differs from the first screen's. */
@RunWith(RobolectricTestRunner.class)
public class Screen707766Test extends ScreenCase<Audioplayer_1577707766_607dfc7475_3c4a9a530f> {

    public Screen707766Test() {
        // Passing 1 points the base class at this screen's playlist_1 asset folder, where the tag
        // tests register their metadata.
        super(Audioplayer_1577707766_607dfc7475_3c4a9a530f.class, 1);
    }

    @Override
    Intent loadIntent(String file) {
        // The base class starts the service with this intent after saving the list, so this
        // screen's own manager reads the file.
        return Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.createLoadIntent(host.app, file);
    }

    @Test
    public void opensWithItsTonesThenTakesTheListItsManagerLoads() throws Exception {
        open();
        assertEquals("Playlist 2", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows());
        // This screen's options menu carries no refresh item.
        assertNull(options().findItem(R.id.refresh));

        loadSavedList();
        assertEquals(Arrays.asList("Tone 1", "Gone", "Live tone"), rows());
        // The third row comes from the saved list's stream entry, so the service now holds the
        // loaded list.
        assertEquals("Live tone", audio.getPlaylist().get(2).title);
    }

    @Test
    public void playsATappedRowAndFollowsSeekAndPause() throws Exception {
        // Before any list is loaded, row 2 is the third bundled tone.
        playSeekAndPause(2, "Tone 3");
    }

    /** Closes the screen and opens it again from its saved state, as a rotation does. */
    private void recreate(Intent launch, Bundle state) throws Exception {
        // State is saved before the teardown, and the same bundle goes to setup so the new
        // activity restores from it.
        screen.saveInstanceState(state);
        screen.pause().stop().destroy();
        // Lets whatever the old screen's destroy posted finish before the new screen starts.
        host.settle();
        screen = Robolectric.buildActivity(Audioplayer_1577707766_607dfc7475_3c4a9a530f.class, launch).setup(state);
        activity = screen.get();
    }

    @Test
    public void theLaunchTrackPlaysOnceAndARotationLeavesItPaused() throws Exception {
        // AutoPlayTrack counts from zero, so 1 starts the second tone.
        Intent launch = new Intent(host.app, Audioplayer_1577707766_607dfc7475_3c4a9a530f.class).putExtra("AutoPlayTrack", 1);
        open(launch);
        assertEquals("Tone 2", audio.getCurrentItem().title);
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // The launch intent still carries AutoPlayTrack, so the paused check shows a restored
        // screen does not play it again.
        recreate(launch, new Bundle());
        host.settle();
        assertTrue(audio.isPaused());
    }

    @Test
    public void trackInfoAskedForBeforeARotationShowsWhileTheManagerLoads() throws Exception {
        open();
        // pickRowMenu does not settle, so the lookup is still pending when the preference is
        // written and the screen is torn down.
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        // The manager has begun loading the saved list, so the new screen waits for it.
        host.app.getSharedPreferences("com.ixlerel.dev2092.app59576." + act + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // A null launch intent carries no autoplay extra, so only the saved state drives the new
        // screen.
        recreate(null, new Bundle());
        // The system shows the managed "getting info" dialog again.
        activity.showDialog(3);
        host.settle();
        assertEquals("Tone 1", info(R.id.title_text));
    }

    @Test
    public void liveTrackInfoShowsTheServerFiguresAndAnUnreadablePageIsNotAskedAgain() throws Exception {
        open();
        loadSavedList();
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(info().isShowing());
        assertEquals("Live tone\n\nSong A", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        assertEquals("Live", info(R.id.description_text));
        closeInfo();

        // A page without the comma figures makes the lookup fall back to the item's own title.
        statusPage = "<html><body>no figures</body></html>";
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live tone", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();
        rowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(info().isShowing());
        // Three lookups but only two reads, since the unreadable page is not fetched on the third.
        assertEquals(2, statusReads);
    }

    @Test
    public void bundledTrackInfoShowsItsTagsAMissingOneItsOwnFieldsAndNoTrackTheToast() throws Exception {
        // Tags are keyed by this screen's asset path, so only the first tone gets them.
        DataSource source = DataSource.toDataSource("asset:" + folder + "/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone 1", info(R.id.title_text));
        assertEquals("The Sines", info(R.id.artist_text));
        assertEquals("2019", info(R.id.year_text));
        // This description comes from the bundled list, since the saved list is not loaded yet.
        assertEquals("Bundled tone, 392 Hz", info(R.id.description_text));
        closeInfo();

        loadSavedList();
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Gone", info(R.id.title_text));
        // The missing file has no tags, so the artist section stays hidden.
        assertNull(info(R.id.artist_text));
        assertEquals("Missing", info(R.id.description_text));
        closeInfo();

        // With no track to look up, asking for the getting-info dialog gives the toast instead.
        activity.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
