package com.ixlerel.dev2092.app59576;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer: a bundled track from the playlist's
 * asset folder, a cached copy when the cache has one, else the track's URI streamed. Screens bind
 * with the START action, send the play, pause, stop, next and previous actions and follow the
 * service through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixlerel.dev2092.app59576.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev2092.app59576.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev2092.app59576.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlerel.dev2092.app59576.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev2092.app59576.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev2092.app59576.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.ixlerel.dev2092.app59576.extra.STATE";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Position in ms the next prepared track starts from; used once, then back to 0. */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private boolean autoPlay;
    /** Id of the playlist a PLAY from a finished download waits for; null when none. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    private AudioCacheService cacheService;
    /**
     * cacheService stays null until the bind completes. Until then, remote tracks stream instead
     * of using the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A command without the extra keeps the player type of an earlier command.
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a pause during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // An index past the list makes play() stop the service.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // Not restarted after the process is killed, so a null intent does nothing here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaiting();
        unbindService(cacheConnection);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY for another list than the one held (sent when a download finishes) asks that list's
     * manager to load it and plays once it arrives; a PLAY without an index resumes or plays the
     * current track.
     */
    private void onPlay(Intent intent) {
        // -1 means the PLAY named no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_ID");
        // A PLAY naming another list drops the current track and waits; the held list stays until
        // the new one arrives.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            waitForPlaylist(intent, id, index);
            return;
        }
        if (playlist == null)
            return;
        if (index < 0) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            // A list with no current index (-1) starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The item is compared as well as the index, because the list at that index may have
        // changed.
        if (index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.get(index))) {
            // The track already loaded goes on: a paused one resumes, a playing one is left alone.
            if (state == PlaybackState.Paused)
                resume();
            // Only a stopped track is loaded again. A track that is preparing, or was just
            // resumed, is left alone.
            if (state != PlaybackState.Stopped)
                return;
        }
        play(index);
    }

    private void waitForPlaylist(Intent intent, String id, int index) {
        releasePlayer();
        stopWaiting();
        currentItem = null;
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.TITLE");
        // A waiting PLAY plays on arrival unless setAutoPlay(false) is called before the list
        // comes.
        autoPlay = true;
        String prefix = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // The manager reports a list it cannot load; the wait then ends.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any failure report from that manager ends the wait, whatever list it names.
                    // Reports after the wait has ended are ignored.
                    if (pendingPlaylistId != null)
                        fail();
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // While waiting, the notification and the now-playing text show the PLAY's title.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        PendingIntent loadIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_LOAD_INTENT");
        try {
            // Without a load intent, the wait ends only through the managers' static hooks.
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail();
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Called by a playlist manager once it has loaded a playlist from its file; a PLAY waiting for
     * that list plays it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded; a PLAY waiting for that
     * list plays it when it holds the track.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    // The managers call from their worker thread; the list is taken on the main thread.
    private static void deliver(final Playlist list) {
        // instance is read once, so the runnable uses this service even if instance changes before
        // it runs.
        final AudioService service = instance;
        if (service == null || list == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(list);
            }
        });
    }

    private void takePlaylist(Playlist list) {
        // Lists not waited for, or too short for the wanted index, are ignored. An index of -1
        // passes this check.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(list.id) || pendingIndex >= list.size())
            return;
        int index = pendingIndex;
        stopWaiting();
        setPlaylist(list);
        if (autoPlay) {
            play(index);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    /** Loads the track at index and plays it once prepared; an index off the list stops. */
    private void play(int index) {
        // Any play ends a wait for a playlist.
        stopWaiting();
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        // The index is stored before preparing, so next and previous step from this track even
        // while it loads.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only REMOTE tracks are looked up in the cache; streams and assets never are.
            String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or "" folder opens the
                // uri alone. openFd fails for compressed assets, and that failure is reported.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Prepared asynchronously so network sources do not block the main thread; playback
            // starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Sent only after the player has been set up without error.
        broadcastManager.sendBroadcast(new Intent("com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
    }

    /**
     * Path of the cached copy of a remote track, or null when there is none.
     */
    private String getCachedPath(String uri) {
        if (cacheService == null || !cacheService.hasCachedFile(uri))
            return null;
        String path = cacheService.getCachedPath(uri);
        // The index may still list a file that is gone; the track then streams.
        return new File(path).exists() ? path : null;
    }

    private void resume() {
        // Called only in Paused state, which is set only while a player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends a started service; clients that are still bound keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced or released are ignored.
        if (mp != player)
            return;
        prepared = true;
        if (startIndex > 0)
            mp.seekTo(startIndex);
        // Reset so the start position applies to one track only.
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end: repeat one plays it again; otherwise the list moves on in its play order,
     * starting over after the last track when repeating all, else stopping there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null)
            return;
        // Under ONE_TRACK the index is kept, so the same track plays again. An index left past the
        // end makes play() stop.
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ixlerel.dev2092.app59576.extra.NOW_PLAYING_TEXT", getTitle()));
    }

    /** Stops, then reports the track that could not be played or loaded. */
    private void fail() {
        // Built before currentItem is cleared, so the message names the track that failed.
        String message = getString(R.string.error_playing_track, getTitle());
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent("com.ixlerel.dev2092.app59576.broadcast.ERROR")
                .putExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE", message));
    }

    /**
     * The playback notification: the title, previous, play or pause, stop and next; a tap opens
     * the screen whose playlist plays. It is ongoing while a track loads or plays.
     */
    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        // Preparing counts as playing: the notification is ongoing and offers pause.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTitle())
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.notification_previous), actionIntent(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.notification_pause : R.string.notification_play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop), actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), actionIntent(getNextAction()));
        // While waiting, the pending list's id wins. A list's id is used as the class name of the
        // screen to open.
        String screen = playlist != null && pendingPlaylistId == null ? playlist.id : pendingPlaylistId;
        if (screen != null) {
            Intent open = new Intent().setClassName(this, screen).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (playing) {
            // Foreground only while loading or playing. When paused, the notification stays but
            // the service may be stopped by the system.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // Request code 0 is shared; the actions differ, so each action still gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a PLAY waiting for its playlist starts it when the list arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, else its URI; "" when nothing plays. */
    public String getTitle() {
        if (currentItem == null)
            return pendingTitle != null ? pendingTitle : "";
        // An empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // The prepared flag guards against calls on a player that is not prepared, or on no player
        // at all.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (!prepared)
            return;
        player.seekTo(position);
        broadcastManager.sendBroadcast(new Intent("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED")
                .putExtra("com.ixlerel.dev2092.app59576.extra.SEEK_POSITION", position));
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while no track sounds yet: stopped, or a track still loading. */
    public boolean isBuffering() {
        // Stopped also counts, so a screen shows buffering until a track actually sounds.
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the last mode set on the service is reported.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
