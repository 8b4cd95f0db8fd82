/*
 * Tests two background lookups: ShoutcastInfoTask reads a status page from a local HTTP server and
 * reports listener figures or an error code, and AssetInfoTask reads track tags from a file
 * descriptor through Robolectric's shadow retriever. Every listener call is appended in order to
 * the shared calls list. finish waits for the background work, then drains the main looper so the
 * callbacks run before the assertions. Each test gets a fresh server on a free port.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private String base;
    /**
     * JUnit makes a new instance per test, so this list starts empty in each test and its order is
     * the order of the callbacks.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/7.html", 200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,12,100,2,128,Band &amp; Co - Song, Live</body></html>");
        server.start();
        // Built from the port actually bound, which is only known after the server is created.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int code, String body) {
        // HttpServer rejects a second context on the same path, which is why the failure test
        // removes /7.html before serving it again.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, not the character count, so the client
            // reads the whole body.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void lookup(String uri) throws Exception {
        // A result is stored as the object itself, and an error as the URI, a space and the code.
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.LookupListener() {
            @Override
            public void onResult(ShoutcastMetadata result) {
                calls.add(result);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        });
        task.execute(uri);
        finish(task);
    }

    /**
     * Takes InfoTask<?, ?> so that both task types share this wait.
     */
    private static void finish(InfoTask<?, ?> task) throws Exception {
        // Blocks for at most ten seconds on the background work and throws a TimeoutException if
        // it is still running.
        task.get(10, TimeUnit.SECONDS);
        // The listener is called on the main looper, so draining it delivers the result before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shoutcastTaskReadsTheSevenFiguresOfTheStatusPage() throws Exception {
        // Only /7.html is served, so the figures shown here are read from that page on the
        // stream's host rather than from the stream path.
        lookup(base + "/;stream.mp3");

        assertEquals(1, calls.size());
        ShoutcastMetadata m = (ShoutcastMetadata) calls.get(0);
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(12, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band & Co - Song, Live", m.getSongTitle());
    }

    @Test
    public void shoutcastTaskReportsUnreadableAndUnparsablePagesThenGivesEmpty() throws Exception {
        // A server without a status page: -1, the page could not be read.
        server.removeContext("/7.html");
        serve("/7.html", 404, "<html><body>Not found</body></html>");
        lookup(base + "/stream");
        // A page without the seven figures: -3, it could not be parsed.
        server.removeContext("/7.html");
        serve("/7.html", 200, "<html><body>1,1,x,100,1,128,Song</body></html>");
        lookup(base + "/live");

        // Each failure makes two calls, onError first and then onResult with the shared empty
        // instance; that gives four calls for two lookups.
        assertEquals(base + "/stream -1", calls.get(0));
        assertSame(ShoutcastMetadata.empty(), calls.get(1));
        assertEquals(base + "/live -3", calls.get(2));
        assertSame(ShoutcastMetadata.empty(), calls.get(3));
        assertEquals(4, calls.size());
    }

    /**
     * Writes 64 zero bytes to a new temp file and wraps the whole file as a descriptor, so each
     * call gives a distinct descriptor with no tags of its own.
     */
    private AssetFileDescriptor track(String name) throws Exception {
        File file = File.createTempFile(name, ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    @Test
    public void assetTaskGivesTheTrackTagsOrNullWithoutAny() throws Exception {
        AssetFileDescriptor tagged = track("tagged");
        // The shadow keys metadata by descriptor, offset and length, so only the tagged file gets
        // these four values and the plain one has none.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        for (AssetFileDescriptor afd : new AssetFileDescriptor[]{tagged, track("plain")}) {
            // calls::add fits the listener as a single method, so each task adds exactly one
            // entry.
            AssetInfoTask task = new AssetInfoTask(calls::add);
            task.execute(afd);
            finish(task);
        }

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        // A file without tags gives null rather than a TrackInfo with empty fields.
        assertNull(calls.get(1));
    }
}
