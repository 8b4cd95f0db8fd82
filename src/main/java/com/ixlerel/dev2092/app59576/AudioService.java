package com.ixlerel.dev2092.app59576;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    /** What the player is doing. */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /** The playlist a playlist manager last loaded from its file. */
    static volatile Playlist loadedPlaylist;

    /** The playlist a playlist manager last expanded (as it was before expanding). */
    static volatile Playlist expandedPlaylist;

    /** Told by a playlist manager, on its worker thread, that it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Told by a playlist manager, on its worker thread, that it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
