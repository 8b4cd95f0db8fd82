package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The two screens written after their siblings: each shows its own tracks, takes the list its own
 * manager loads, and fills its track-info dialog through its own $16..$18 and fields.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens708064And708685Test {

    private static final String S2 = "Audioplayer_1577708064_d34bdbb063_81bcfa3724";
    private static final String S4 = "Audioplayer_1577708685_e130cd6031_30d1a689dd";

    private HttpServer server;
    private String base;
    private volatile String page;
    private final AtomicInteger hits = new AtomicInteger();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.bindable(AudioService.class);
        // The service's own bind to the cache is recorded as a start with no action; it is not one.
        shadowOf(host.app).clearStartedServices();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the screen, then has its manager load a saved list with loopback streams. */
    private <T extends AndromoActivity> ActivityController<T> openAndLoad(Class<T> type, int n) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        host.settle();
        String name = type.getSimpleName();
        PlaylistAdapter adapter = adapter(screen.get());
        String[] descriptions = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_descriptions", "array", host.app.getPackageName()));
        assertEquals(3, adapter.getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Tone " + (i + 1), item(adapter, i).title);
            assertEquals(descriptions[i], item(adapter, i).description);
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(name, name);
        expander.path = name + "/playlist_" + n;
        expander.expand(new String[]{"tone_1.wav", base + "/live", "missing.wav", base + "/radio"},
                new String[]{"Tone 1", "Live", "Missing", "Radio"},
                new String[]{"First tone", "Live stream", "Not bundled", "Radio stream"},
                new String[]{"asset", "stream", "asset", "stream"});
        new Playlist.PlaylistLoader(expander.build()).save(host.app, name + "_playlist.json");
        host.app.startService(type == (Class<?>) Audioplayer_1577708064_d34bdbb063_81bcfa3724.class
                ? Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager.createLoadIntent(host.app, name + "_playlist.json")
                : Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.createLoadIntent(host.app, name + "_playlist.json"));
        host.settle();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Live", item(adapter, 1).title);
        return screen;
    }

    private static PlaylistAdapter adapter(AndromoActivity screen) {
        return (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static AudioItem item(PlaylistAdapter adapter, int position) {
        return (AudioItem) adapter.getItem(position);
    }

    /** Chooses "Track info" in a row's menu and returns the dialog's texts, "-" for a hidden one. */
    private String[] info(AndromoActivity screen, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it makes it; Android prepares it at each
        // showDialog. Dropping the info dialog first has it prepared again, as on a device.
        screen.removeDialog(2);
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "info"));
        host.settle();
        return shown();
    }

    private static String[] shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) dialog.findViewById(ids[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
        }
        return texts;
    }

    private void tags(String screen, int n) {
        DataSource source = DataSource.toDataSource("asset:" + screen + "/playlist_" + n + "/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @Test
    public void screen708064LoadsThroughItsManagerAndShowsTrackInfoThroughItsCallbacks() throws Exception {
        tags(S2, 2);
        ActivityController<Audioplayer_1577708064_d34bdbb063_81bcfa3724> controller = openAndLoad(Audioplayer_1577708064_d34bdbb063_81bcfa3724.class, 2);
        // Its manager holds the list the screen saved back.
        assertSame(adapter(controller.get()).getItem(0), Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager.getCurrentPlaylist().get(0));
        Audioplayer_1577708064_d34bdbb063_81bcfa3724 screen = controller.get();
        // $17: the asset's tags (its folder is playlist_2).
        assertEquals("Tone 1|Artist|Album|2001|-|First tone", String.join("|", info(screen, 0)));
        // $16 error: an unreadable status page is kept in lastBadHtml and not asked for again.
        page = "<html><body>no figures</body></html>";
        assertEquals("Live|-|-|-|-|Live stream", String.join("|", info(screen, 1)));
        assertEquals(base + "/live", screen.lastBadHtml);
        info(screen, 1);
        assertEquals(1, hits.get());
        // $16 result: the stream server's figures.
        page = "<html><body>3,1,12,100,2,128,Song</body></html>";
        String[] radio = info(screen, 3);
        assertTrue(radio[0], radio[0].startsWith("Radio") && radio[0].endsWith("Song"));
        assertTrue(radio[4], radio[4].contains("Listeners: 3 (2 unique)") && radio[4].contains("Bitrate: 128 kbps"));
        // $18: a missing asset shows the item's own title and description, kept across a rotation.
        assertEquals("Missing|-|-|-|-|Not bundled", String.join("|", info(screen, 2)));
        controller.recreate();
        assertEquals("Missing|-|-|-|-|Not bundled", String.join("|", shown()));
    }

    @Test
    public void screen708685LoadsThroughItsManagerAndShowsTrackInfoThroughItsCallbacks() throws Exception {
        tags(S4, 4);
        ActivityController<Audioplayer_1577708685_e130cd6031_30d1a689dd> controller = openAndLoad(Audioplayer_1577708685_e130cd6031_30d1a689dd.class, 4);
        assertSame(adapter(controller.get()).getItem(0), Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.getLoadedPlaylist().get(0));
        Audioplayer_1577708685_e130cd6031_30d1a689dd screen = controller.get();
        // $17 fills details (no tag task gives them) and the item's location in the last slot.
        assertEquals("Tone 1|Artist|Album|-|-|tone_1.wav", String.join("|", info(screen, 0)));
        // $16 keeps the unreadable page's uri in lookupMessage.
        page = "<html><body>no figures</body></html>";
        assertEquals("Live|-|-|-|-|Live stream", String.join("|", info(screen, 1)));
        assertEquals(base + "/live", screen.lookupMessage);
        info(screen, 1);
        assertEquals(1, hits.get());
        page = "<html><body>3,1,12,100,2,128,Song</body></html>";
        String[] radio = info(screen, 3);
        assertTrue(radio[0], radio[0].startsWith("Radio") && radio[0].endsWith("Song"));
        assertTrue(radio[4], radio[4].contains("Listeners: 3 (2 unique)"));
        assertEquals("Missing|-|-|-|-|missing.wav", String.join("|", info(screen, 2)));
        controller.recreate();
        assertEquals("Missing|-|-|-|-|missing.wav", String.join("|", shown()));
    }
}
