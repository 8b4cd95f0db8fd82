/*
 * Tests AudioCacheService and its worker services against an HTTP server on the loopback address.
 * The server serves a whole file, a file that stops halfway until the test releases it, and a 404.
 * AsyncTasks run inline, and each worker IntentService is built from the intent the service
 * started, via next() and run(), so the test controls when each worker runs. bind() creates the
 * service, sets the screens' cache file and runs the loader that setCurrentFile starts. The last
 * two tests use AudioCacheMap alone, without the service.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev2092.app59576.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService with FileDownloader and its workers, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Start of the extra keys the service reads, e.g. X + "FROM_URI" in the delete test.
     */
    private static final String X = "com.ixlerel.dev2092.app59576.extra.";
    /**
     * 4096 bytes, refilled with 7 in each setUp; /slow.mp3 sends it twice.
     */
    private static final byte[] BODY = new byte[4096];
    /**
     * Holds back the second half of /slow.mp3; counted down in the cancel test and in tearDown, so
     * the server thread never waits the full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private NotificationManager notifications;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Sends half, then waits for the test before the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 8192 bytes so the client expects more after the first half; the cancel test
            // checks this as the progress maximum.
            exchange.sendResponseHeaders(200, 2 * BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            // Flushed so the client receives the first half, and can show progress, before the
            // release.
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (InterruptedException | java.io.IOException e) {
                // the client stopped reading
            }
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // AsyncTasks run on the thread that executes them, so their results are ready when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The registry is static: a new process starts without the maps of an earlier one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: a service left alive would hear the next test
        controller.destroy();
        // Lets a slow handler still waiting finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Creates and binds the service as a screen does, and sets the screens' cache file. */
    private AudioCacheService bind() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly and the service comes out of the binder's weak reference, as a
        // screen gets it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).service.get();
        service.setCurrentFile("audio_cache.dat");
        // setCurrentFile must start an AudioCacheLoader; otherwise next() throws and every test
        // fails in setUp.
        run(AudioCacheLoader.class);
        return service;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next started service intent for the class name or action; others are passed over. */
    private Intent next(String name) {
        // getNextStartedService removes each intent from the queue, so the ones passed over here
        // are gone for later calls.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + name);
    }

    /** Runs the next request for the worker, then delivers its local broadcasts. */
    private <T extends IntentService> T run(Class<T> worker) {
        // handleIntent runs onHandleIntent on the test thread, so the worker's work is done when
        // this returns.
        IntentServiceController<T> started = Robolectric.buildIntentService(worker, next(worker.getName())).create().handleIntent();
        // Broadcasts and callbacks posted to the main looper are delivered only when it is idled.
        idle();
        return started.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about 10 seconds, idling the main looper each time so
        // results posted from worker threads arrive.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String download(String path) {
        String uri = url(path);
        // download returns false when there is no connection.
        assertTrue(cache.download(uri));
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadCachesTheFileThenPlays() throws Exception {
        String uri = url("/track.mp3");
        // The play intent that the service is expected to start once the file is cached; checked
        // below by its action.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.queueDownload(uri, false, true, play));
        assertEquals(CacheItemStatus.QUEUED, cache.getItem(uri).status);
        // The service is in the foreground as soon as a download is queued.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        run(FileDownloader.class);
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        File file = new File(cache.getCachedPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // the screens look the file up by the item's path
        assertEquals(file.getPath(), cache.getCachedPath(item.path));
        assertEquals("test.PLAY", next("test.PLAY").getAction());
        // With no download left the service leaves the foreground and removes the progress
        // notification.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void progressIsShownAndCancelStopsTheDownload() throws Exception {
        String uri = url("/slow.mp3");
        int[] cancelled = {0};
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled[0]++;
            }
        }, filter);
        assertTrue(cache.download(uri));
        // onStartCommand is called directly so onHandleIntent runs on the IntentService's own
        // thread, and the test goes on while the download waits for the release.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(next(FileDownloader.class.getName()), 0, 1);
        await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the server's declared length, 2 × 4096 = 8192.
        assertEquals(2 * BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItemStatus.DOWNLOADING, cache.getItem(uri).status);

        cache.cancelDownload(uri);
        // The cancel reaches the running downloader as a second start, with start id 2.
        downloader.get().onStartCommand(next(FileDownloader.ACTION_CANCEL), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The server may now finish, so the stopped download's thread can end.
        release.countDown();
        // the cancel's reply, then the stopped download's own
        await(() -> cancelled[0] == 2);
        // A cancelled download keeps its item with CANCELLED and no cached file.
        assertEquals(CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.hasCachedFile(uri));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void serverErrorSetsError() {
        String uri = download("/missing.mp3");
        // A 404 leaves the item in the map as ERROR, with no file.
        assertEquals(CacheItemStatus.ERROR, cache.getItem(uri).status);
        assertFalse(cache.hasCachedFile(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void noDownloadAndNoNotificationWithoutConnection() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/track.mp3")));
        // A refused download does not add the uri to the map.
        assertFalse(cache.isTracked(url("/track.mp3")));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("/track.mp3");
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());
        Intent delete = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        // Delivered as a start command with start id 2, then the main looper is idled for the
        // deletion.
        controller.withIntent(delete.putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(uri));
        // The item stays in the map, back to READY.
        assertEquals(CacheItemStatus.READY, cache.getItem(uri).status);
    }

    @Test
    public void indexIsSavedWhenDownloadsEndAndLoadedAgain() throws Exception {
        // An item that was never downloaded is saved too.
        cache.setItemStatus(url("/other.mp3"), CacheItemStatus.QUEUED);
        String uri = download("/track.mp3");
        CacheItem saved = cache.getItem(uri);
        // The saver must have been started when the downloads ended; next() throws otherwise.
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Destroying the service and clearing the registry stands in for a new process, which must
        // load the index from the file.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bind();
        CacheItem loaded = cache.getItem(uri);
        assertEquals(CacheItemStatus.DOWNLOADED, loaded.status);
        assertTrue(loaded.pinned);
        assertEquals(saved.path, loaded.path);
        assertTrue(new File(cache.getCachedPath(uri)).exists());
        assertEquals(CacheItemStatus.QUEUED, cache.getItem(url("/other.mp3")).status);

        // requestLoad, as a screen asks for its own index: merged into the current map, then deleted
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().requestLoad("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(saved.path, controller.get().getItem(uri).path);
        assertEquals(CacheItemStatus.QUEUED, controller.get().getItem(url("/other.mp3")).status);
        // The index file is merged into the current map and then deleted.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedWhenTheServiceStops() throws Exception {
        download("/track.mp3");
        // The saver writes the index; its reply waits on the main thread while a status changes.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class.getName()));
        Thread.sleep(5); // the change comes a few milliseconds after the save began
        // The change lands after the save began but before its reply is delivered by idle().
        cache.setItemStatus(url("/other.mp3"), CacheItemStatus.QUEUED);
        idle();
        // Stopping the service must start another saver, which the next line runs; next() throws
        // otherwise.
        controller.destroy();
        run(AudioCacheSaver.class);
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bind();
        assertEquals(CacheItemStatus.QUEUED, cache.getItem(url("/other.mp3")).status);
    }

    @Test
    public void mapKeepsItsCapacityAndDeletesTheDroppedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for two items; the listener records each dropped uri, its file name and
        // the deletion result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + new File(path).getName() + " " + ok));
        // The files are created in the map's directory, so it must exist first.
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] {"a", "b", "c"}) {
            map.setFileName(uri, uri + ".mp3");
            assertTrue(new File(map.getPath(uri)).createNewFile());
            // a read counts as a use, so "b" is the least recently used when "c" comes
            map.getItem("a");
        }
        assertTrue(map.contains("a") && map.contains("c") && !map.contains("b"));
        assertFalse(new File(map.getDirectory(), "b.mp3").exists());
        // Only "b" is dropped, once, and its file was deleted.
        assertEquals(Arrays.asList("b b.mp3 true"), deleted);
    }

    @Test
    public void statusChangesAreReportedOnce() {
        List<String> changes = new ArrayList<>();
        // A null deletion listener is accepted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        map.setStatus("a", CacheItemStatus.QUEUED);
        // Setting the same status again is not reported.
        map.setStatus("a", CacheItemStatus.QUEUED);
        // Progress with a new status gives a single report.
        map.setProgressAndStatus("a", 50, CacheItemStatus.DOWNLOADING);
        CacheItem before = map.getItem("a");
        map.setStatus("a", CacheItemStatus.DOWNLOADED);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING", "a DOWNLOADED"), changes);
        // screens read an item as it was when fetched
        assertEquals(CacheItemStatus.DOWNLOADING, before.status);
        assertEquals(50, before.progress);
    }
}
