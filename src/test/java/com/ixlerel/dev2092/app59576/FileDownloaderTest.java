package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader run as the IntentService runs it, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.ixlerel.dev2092.app59576.extra.";
    private static final byte[] BODY = new byte[5000];

    private final List<Intent> received = new ArrayList<>();
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String accept;
    private HttpServer server;
    private ServiceController<FileDownloader> controller;
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", false));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
        server.start();
        controller = Robolectric.buildService(FileDownloader.class).create();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ACTION_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ACTION_ERROR);
        filter.addAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Sends BODY; a slow reply stops halfway until the test releases it. */
    private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY, 0, slow ? 1000 : BODY.length);
            if (!slow) return;
            out.flush();
            sent.countDown();
            release.await(10, TimeUnit.SECONDS);
            out.write(BODY, 1000, BODY.length - 1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private Intent download(String path, File toFile) {
        Intent intent = new Intent(controller.get(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(EXTRA + "TO_PATH", toFile.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the service's worker to finish its queue, then delivers the broadcasts. */
    private List<String> finish() {
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsFileAndBroadcastsDownloaded() throws IOException {
        File toFile = new File(controller.get().getCacheDir(), "track.mp3");
        start(download("/track.mp3", toFile));

        assertEquals(Collections.singletonList(FileDownloader.BROADCAST_ACTION_DOWNLOADED), finish());
        assertEquals(toFile.getAbsolutePath(), received.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(toFile.toPath()));
        assertEquals("audio/*", accept);
    }

    @Test
    public void unacceptableTypeAndMissingFileGiveError() {
        File dir = controller.get().getCacheDir();
        start(download("/page", new File(dir, "page")));
        start(download("/missing.mp3", new File(dir, "missing.mp3")));

        assertEquals(Collections.nCopies(2, FileDownloader.BROADCAST_ACTION_ERROR), finish());
        assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "page").exists());

        // A bare cancel stays queued and reaches the worker as a request without parameters.
        start(new Intent(FileDownloader.ACTION_CANCEL, null, controller.get(), FileDownloader.class));
        assertEquals(FileDownloader.BROADCAST_ACTION_ERROR, finish().get(3));
        assertEquals(controller.get().getString(R.string.error_invalid_parameters), received.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        Intent download = download("/slow.mp3", new File(controller.get().getCacheDir(), "slow.mp3"));
        start(download);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, controller.get(), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", download.getStringExtra(EXTRA + "FROM_URI"));
        start(cancel);
        release.countDown();

        List<String> actions = finish();
        assertTrue(actions.contains(FileDownloader.BROADCAST_ACTION_CANCELLED));
        assertFalse(actions.contains(FileDownloader.BROADCAST_ACTION_DOWNLOADED));
    }
}
