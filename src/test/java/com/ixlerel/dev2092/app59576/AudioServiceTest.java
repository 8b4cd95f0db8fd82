package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as screen 708387 drives it: bound, then sent its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's actions, extras and broadcasts.
     */
    private static final String P = "com.ixlerel.dev2092.app59576.";
    private static final String SCREEN = P + "Audioplayer_1577708387_d101baeaa4_cd34214b34";
    private static final String FOLDER = "Audioplayer_1577708387_d101baeaa4_cd34214b34/playlist_3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // The shadow player knows each bundled tone by its place in the assets; tone i lasts i s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/tone_" + i + ".wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(1000 * i, 10));
            afd.close();
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The action without its prefix, e.g. "STATE_CHANGED".
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED"))
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                else if (action.equals("POSITION_CHANGED"))
                    events.add("at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                else if (action.equals("NOW_PLAYING_TEXT_CHANGED"))
                    events.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                else
                    events.add(action.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : action);
            }
        }, filter);

        bindService();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Tones");
        expander.path = FOLDER;
        playlist = expander.expand(new String[] {"tone_1.wav", "tone_2.wav", "tone_3.wav"}, new String[] {"Tone 1", "Tone 2", "Tone 3"},
                new String[3], new String[] {"asset", "asset", "asset"}).build();
    }

    private void bindService() {
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        DataSource.reset();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra.
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(long millis) {
        // idleFor moves the shadow clock, and the shadow player's position moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertEvents(String... expected) {
        // idle(0) delivers pending broadcasts first. Clearing afterwards means each call checks
        // only what came since the last one.
        idle(0);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playsBundledTrackAndFollowsTheControls() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 1");
        // -1 while the track is still preparing.
        assertEquals(-1, service.getDuration());
        idle(10);
        assertEvents("Playing");
        assertEquals(1000, service.getDuration());
        idle(300);
        // 300 ms of idling after playback starts puts the position at 300.
        assertEquals(300, service.getPosition());
        service.seekTo(500);
        assertEvents("at 500");

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Tone 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // Four actions, with pause at index 1 while playing.
        assertEquals(4, notification.actions.length);
        assertEquals(SCREEN, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(service.getPauseAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        send(service.getPauseAction(), -1);
        assertEvents("Paused");
        assertTrue(service.isPaused());
        assertFalse(service.isBuffering());
        // The play button sends the current index: the paused track goes on.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEvents("Playing");

        send(service.getNextAction(), -1);
        idle(10);
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 2", "Playing");
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());
        send(service.getPreviousAction(), -1);
        idle(10);
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 1", "Playing");
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPauseAction(), -1);
        send(service.getStopAction(), -1);
        // Pause first, so both the Paused and the Stopped state are reported.
        assertEvents("Paused", "Stopped");
        assertFalse(service.hasTrack());
        // -1 once no track is loaded.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // 10 ms to prepare, 3000 ms of tone 3, then 10 ms to prepare it again under ONE_TRACK.
        idle(10 + 3000 + 10);
        assertEquals(2, playlist.getCurrentIndex());
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 3", "Playing", "TRACK_CHANGED", "Preparing", "Tone 3", "Playing");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Tone 3 ends after 3000 ms. ALL_TRACKS wraps to index 0, prepared after 10 ms.
        idle(3000 + 10);
        assertEquals(0, playlist.getCurrentIndex());
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 1", "Playing");

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // Drops the events of restarting tone 3. Only its "Playing" after 10 ms and the stop at
        // its end remain.
        events.clear();
        idle(10 + 3000);
        assertEvents("Playing", "Stopped");
        assertFalse(service.hasTrack());
    }

    @Test
    public void playFromDownloadWaitsForItsPlaylist() {
        // As the cache sends it when a download ends and no screen holds the list.
        Intent load = new Intent(P + "load", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", SCREEN + ".PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Tone 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // Without a playlist, the service starts the load intent it was given.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(i -> load.getAction().equals(i.getAction())));
        // Preparing is reported with the title from the extra before the list exists.
        assertEvents("Preparing", "Tone 2");

        // The play waiting since the start goes on once its playlist arrives.
        AudioService.onPlaylistLoaded(playlist);
        idle(10);
        assertEquals(playlist, service.getPlaylist());
        assertEvents("TRACK_CHANGED", "Preparing", "Tone 2", "Playing");

        // A list the manager cannot load ends the wait.
        service.setPlaylist(null);
        controller.withIntent(play).startCommand(0, 2);
        events.clear();
        // The broadcast name is built from the PLAYLIST_MANAGER_PREFIX extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SCREEN + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        assertEvents("Stopped", "Unable to play Tone 2");
    }

    @Test
    public void playsTheCachedCopyOfARemoteTrack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The content does not matter, since the shadow player knows media by data source.
            exchange.sendResponseHeaders(200, 64);
            exchange.getResponseBody().write(new byte[64]);
            exchange.close();
        });
        server.start();
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            AudioCacheService cache = cacheController.get();
            assertTrue(cache.download(uri));
            // Runs every FileDownloader request started so far.
            for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
                if (FileDownloader.class.getName().equals(started.getComponent().getClassName()))
                    Robolectric.buildIntentService(FileDownloader.class, started).create().handleIntent();
            idle(0);
            // The shadow player gets the cached file's path, so the media info is registered for
            // that path at 500 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(uri)), new ShadowMediaPlayer.MediaInfo(500, 10));
            // A new service binds the cache, which now holds the download.
            controller.destroy();
            // The new AudioService's bind to AudioCacheService now gets the cache that holds the
            // download.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, AudioCacheService.class), cache.onBind(null));
            bindService();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Remote");
            service.setPlaylist(expander.expand(new String[] {uri}, new String[] {"Remote tone"}, new String[1], new String[] {"remote"}).build());
            send(service.getPlayAction(), 0);
            idle(10);
            assertTrue(service.isPlaying());
            // Not streaming: the local copy plays, with the 500 ms registered for its path.
            assertFalse(service.isStreaming());
            assertEquals(500, service.getDuration());
        } finally {
            // In finally, so the cache service and the server are released even when an assertion
            // fails.
            cacheController.destroy();
            server.stop(0);
        }
    }
}
