package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The first screen as the app joins it: its own services run by {@link Host}, remote tracks on a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Screen705058Test {

    private static final String ACT = "Audioplayer_1577705058_05fe577f52_8fa484ff86";
    /**
     * Asset path of the first bundled tone. It is also the body the loopback server sends for the
     * remote track.
     */
    private static final String TONE_1 = ACT + "/playlist_0/tone_1.wav";

    private Host host;
    private AudioService audio;
    private HttpServer server;
    private byte[] tone;
    /** The remote track's server sends its first 4 KB, then waits for this. */
    private CountDownLatch hold = new CountDownLatch(0);
    /**
     * Hits on /tone_3.wav. The cancel test expects exactly two: the held download and the full
     * fetch after it.
     */
    private int requests;
    private ActivityController<Audioplayer_1577705058_05fe577f52_8fa484ff86> screen;
    private Audioplayer_1577705058_05fe577f52_8fa484ff86 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        tone = Files.readAllBytes(Paths.get("src/main/assets", TONE_1));
        // Port 0 lets the system pick a free port. url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_3.wav", exchange -> {
            requests++;
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The full length is declared up front. While hold is closed the client holds a
            // partial body and waits for more. The tone must be longer than 4096 bytes.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone, 0, 4096);
                out.flush();
                // With the default count of 0 this returns at once. The 10 s limit keeps a
                // never-released latch from blocking the server thread for good.
                hold.await(10, TimeUnit.SECONDS);
                out.write(tone, 4096, tone.length - 4096);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Tests that already closed the screen must not destroy it twice.
        if (screen != null && !activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() throws Exception {
        // setup() runs create, start and resume. settle then lets the services' queued work finish
        // before the test looks.
        screen = Robolectric.buildActivity(Audioplayer_1577705058_05fe577f52_8fa484ff86.class).setup();
        activity = screen.get();
        host.settle();
    }

    private void close() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
    }

    /** Saves the screen's arrays expanded against the loopback server, as a saved list it loads. */
    private void saveRemoteList() throws Exception {
        // baseUrl points the remote entries at the loopback server. The file name is the one the
        // screen writes on first open and loads on the next.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ACT, ACT);
        expander.baseUrl = url("/");
        new Playlist.PlaylistLoader(expander.withResources(host.app, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files,
                R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_titles, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_descriptions,
                R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types).build()).save(host.app, ACT + "_playlist.json");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts. INVISIBLE and GONE are both "not shown".
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // This is null for a row that is not laid out. The tall @Config screen keeps every row on
        // screen, and rows() likewise counts only laid-out children.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The item with this title in a long-pressed row's context menu, or null when not offered. */
    private MenuItem entry(int position, int titleRes) {
        // The row's own context menu listener fills this menu, so an entry is present only when
        // the screen offers it for that row.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void rowMenu(int position, int titleRes) throws Exception {
        MenuItem item = entry(position, titleRes);
        assertNotNull("no row menu item " + activity.getString(titleRes), item);
        // This goes straight to the activity's handler, as a long-press pick would.
        activity.onContextItemSelected(item);
        host.settle();
    }

    private Menu options() {
        // A fresh menu each call. Prepare runs after create so checked states and visibility match
        // the current playback state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        activity.onOptionsItemSelected(options().findItem(id));
        host.settle();
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedListThenLoadsTheSavedList() throws Exception {
        open();
        assertEquals("Playlist 1", activity.getSupportActionBar().getTitle());
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        // Before any saved list exists, the screen shows its two bundled tones and writes them to
        // its saved list file.
        assertEquals(Arrays.asList("Tone 1", "Tone 2"), rows());
        assertTrue(new File(host.app.getFilesDir(), ACT + "_playlist.json").exists());

        close();
        saveRemoteList();
        open();
        // After the remote list is saved, reopening loads its four rows instead of re-expanding
        // the arrays.
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Remote tone", "Live tone"), rows());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        row(1).performClick();
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone 2", audio.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Tone 2", text(R.id.track_title));
        // The total time and the seek bar's maximum both follow the service's duration in
        // milliseconds.
        assertEquals(TimeFormat.format(audio.getDuration()), text(R.id.time_total));
        assertEquals(audio.getDuration(), ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("\u25b6", ((TextView) row(1).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void pauseNextPreviousSeekAndStopReachTheService() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        // After 600 ms paused, the current time is hidden. The next track brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(shown(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone 2", audio.getCurrentItem().title);
        assertTrue(shown(R.id.time_current));
        click(R.id.prev);
        assertEquals("Tone 1", audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // This calls the listener directly, with fromUser set so the seek reaches the service. 500
        // ms still shows as 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        assertEquals(500, audio.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // Shuffle and repeat set before the restart must come back checked in the menu.
        close();
        open();
        Menu menu = options();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.shuffle_mode_off);
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsAndSurvivesRotation() throws Exception {
        DataSource source = DataSource.toDataSource("asset:" + TONE_1);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("The Sines", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Bundled tone, 440 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        Bundle state = new Bundle();
        // The state is saved before destroy. The new screen is built from it as after a rotation.
        screen.saveInstanceState(state);
        close();
        screen = Robolectric.buildActivity(Audioplayer_1577705058_05fe577f52_8fa484ff86.class).setup(state);
        activity = screen.get();
        host.settle();
        // The system shows managed dialog 2 again; Robolectric's activity keeps its own dialog list, so the test does.
        assertTrue(activity.showingTrackInfo);
        // Dialog 2 is the track info dialog. The restored flag shows it was open, and the new
        // dialog reads the tags again.
        activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && again.isShowing());
        assertEquals("The Sines", ((TextView) again.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsATrackAsAlarmAndAsRingtone() throws Exception {
        // Mounted storage and a granted write permission let the sound be set without a permission
        // request.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        rowMenu(1, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // Each pick sets only its own kind of sound. Notification is left unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void upOpensTheSecondScreenFromTheFirstAndTheFirstFromTheOthers() throws Exception {
        // Up from the first screen opens the second. Up from any other screen opens the first.
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audioplayer_1577705058_05fe577f52_8fa484ff86.class,
                Audioplayer_1577707766_607dfc7475_3c4a9a530f.class, Audioplayer_1577708064_d34bdbb063_81bcfa3724.class,
                Audioplayer_1577708387_d101baeaa4_cd34214b34.class, Audioplayer_1577708685_e130cd6031_30d1a689dd.class);
        for (Class<? extends AndromoActivity> type : screens) {
            ActivityController<? extends AndromoActivity> other = Robolectric.buildActivity(type).setup();
            AndromoActivity shown = other.get();
            assertTrue((shown.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertTrue(shown.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Class<?> parent = type == screens.get(0) ? screens.get(1) : screens.get(0);
            assertEquals(parent.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
            // Up also finishes the screen it left.
            assertTrue(shown.isFinishing());
            other.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void sharesTheListeningToText() throws Exception {
        open();
        rowMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row menu shares the row it was opened on. The options menu shares the playing track.
        assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        host.settle();
        option(R.id.share);
        assertEquals("Listening to Tone 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackFromItsRowMenuAndDeletesIt() throws Exception {
        onWifi();
        saveRemoteList();
        open();
        String uri = url("/tone_3.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The live row (3) offers no download, and an uncached row offers no delete.
        assertNull(entry(3, R.string.audio_context_menu_download));
        assertNull(entry(2, R.string.audio_context_menu_delete));
        rowMenu(2, R.string.audio_context_menu_download);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(Arrays.equals(tone, Files.readAllBytes(file.toPath())));
        // Playing another row changes the player's state: the cache sync runs and the rows are redrawn.
        rowMenu(0, R.string.audio_context_menu_play);
        assertEquals(CacheItem.CacheItemStatus.PLAYING, cache.getItem(audio.getCurrentItem().uri).status);
        // A check mark marks a cached row once the rows are redrawn.
        assertEquals("\u2713", ((TextView) row(2).findViewById(R.id.row_status)).getText().toString());
        rowMenu(2, R.string.audio_context_menu_delete);
        assertFalse(cache.hasCachedFile(uri));
        assertFalse(file.exists());
    }

    @Test
    public void cancelIsOfferedWhileARemoteTrackDownloadsAndStopsItAndTheNextDownloadFetchesItWhole() throws Exception {
        onWifi();
        // The server now stops after 4 KB, so the download stays in DOWNLOADING until hold is
        // released.
        hold = new CountDownLatch(1);
        saveRemoteList();
        open();
        String uri = url("/tone_3.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);
        assertNull(entry(2, R.string.audio_context_menu_cancel_download));
        // Picked without settling, so the download intent stays queued. The test then runs it on
        // its own thread while the main looper stays free for the cancel.
        activity.onContextItemSelected(entry(2, R.string.audio_context_menu_download));
        Intent download = shadowOf(host.app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Polls up to 500 × 10 ms = 5 s, idling the main looper so status updates posted from the
        // worker arrive.
        for (int i = 0; i < 500 && cache.getItem(uri).status != CacheItem.CacheItemStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MenuItem cancel = entry(2, R.string.audio_context_menu_cancel_download);
        assertNotNull(cancel);
        activity.onContextItemSelected(cancel);
        // The cancel intent reaches the downloader while the worker is still inside
        // onHandleIntent.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Releasing the server lets the stalled transfer end and the worker finish. join waits at
        // most 10 s.
        hold.countDown();
        worker.join(10000);
        host.settle();
        assertFalse(cache.hasCachedFile(uri));
        assertNull(entry(2, R.string.audio_context_menu_cancel_download));

        rowMenu(2, R.string.audio_context_menu_download);
        // The second download makes a fresh request and gets the whole file. The cancelled bytes
        // are not kept.
        assertEquals(2, requests);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(Arrays.equals(tone, Files.readAllBytes(file.toPath())));
        Host.media(file.getPath(), 1000);
        rowMenu(2, R.string.audio_context_menu_play);
        assertTrue(audio.isPlaying());
        // A downloaded track plays from the cached file, not as a stream.
        assertFalse(audio.isStreaming());
    }

    private void onWifi() {
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerMeanwhileAndGoToCurrentSaysNone() throws Exception {
        saveRemoteList();
        open();
        assertEquals(4, rows().size());
        Menu menu = options();
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, its item shows a spinner. Settling removes it.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Refresh expands the arrays again, so the saved remote rows are gone.
        assertEquals(Arrays.asList("Tone 1", "Tone 2"), rows());
        option(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistPreviousAndNextSayNoPlaylist() throws Exception {
        // There is no host.settle here, so the list is not loaded yet: next finds no playlist and
        // the list is empty.
        screen = Robolectric.buildActivity(Audioplayer_1577705058_05fe577f52_8fa484ff86.class).setup();
        activity = screen.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveRemoteList();
        open();
        // Row 3 is the live stream.
        rowMenu(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        open();
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        // Without the write permission the screen asks for it with request code 3. A denial leaves
        // the alarm unset.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
