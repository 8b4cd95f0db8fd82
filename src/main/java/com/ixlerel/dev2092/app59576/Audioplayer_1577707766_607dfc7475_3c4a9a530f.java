/*
 * Runs an Android screen that lists audio tracks and controls their playback through a bound
 * AudioService, with a seek bar, play/pause/previous/next buttons, shuffle and repeat toggles, and
 * a per-track context menu for track info, sharing, sound settings and cache downloads. In onStart
 * it binds AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of that. The receivers keep the controls in step with the player and install
 * playlists that the playlist manager service loads or expands. Playlists that cannot expand are
 * built at once from resource arrays; expandable ones are requested from the manager and arrive by
 * broadcast. applyPlaylist and playTrackAt then hand the list to the service. Shuffle and repeat
 * modes persist in a named preference file, the list scroll position in the activity's own
 * preferences, and a background CacheSyncTask reconciles cache entry statuses with connectivity
 * and player state.
 */
package com.ixlerel.dev2092.app59576;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev2092.app59576.Playlist.RepeatMode;
import com.ixlerel.dev2092.app59576.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so those three callbacks all land in this class.
 */
public class Audioplayer_1577707766_607dfc7475_3c4a9a530f extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu groups.
    private static final int ID_MENU_RINGTONE = 1;
    /**
     * These values serve as context-menu group ids, which onContextItemSelected switches on. The
     * ringtone, notification and alarm values also serve as request codes for requestPermissions,
     * so onRequestPermissionsResult can tell which sound type the storage permission was asked
     * for. Changing one of those three therefore changes both uses.
     */
    private static final int ID_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_MENU_ALARM_SOUND = 3;
    private static final int ID_MENU_SHARE = 4;
    private static final int ID_MENU_TRACK_INFO = 6;
    private static final int ID_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_MENU_DOWNLOAD = 12;
    private static final int ID_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_MENU_OPEN = 14;
    private static final int ID_MENU_OPEN_EXPAND = 15;
    private static final int ID_MENU_PAUSE = 16;
    private static final int ID_MENU_STOP = 17;
    private static final int ID_MENU_RESTART = 18;
    private static final int ID_MENU_DELETE = 19;

    // Dialogs.
    static final int DIALOG_TRACK_DETAILS = 2;
    /**
     * Ids passed to showDialog: the progress dialog's preparation in onPrepareDialog starts the
     * info lookup, and the details dialog is filled from the trackInfo fields when it is prepared.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSave;
     * onActivityResult matches it to resume the pending sound action.
     */
    private static final int RC_REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Every manager action and broadcast name used here is this prefix plus a suffix such as
     * ".action.LOAD" or ".broadcast.PLAYLIST_LOADED", so the intents sent and the filter
     * registered in onStart stay consistent.
     */
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager";

    private static boolean enabled = true;
    /**
     * Static and shared by all instances of the screen; isParentReachable asks it whether the
     * "material" check holds for this activity.
     */
    private static ThemeChecker platformChecker = new ThemeChecker();

    /**
     * Holds the last toolbar swatch color other than -1; onToolbarSwatchReady paints the music
     * controls background with it.
     */
    private int toolbarColor;

    // The list view.
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by restoreScrollPosition
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // The playlist shown by this activity.
    private Playlist playlist;

    // Cache state.
    private AudioCacheApi cacheState;

    // The time SeekBar.
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use and cached. trackTitleView is set back to null
     * in playTrackAt and onStop, and seekBar in onStop, so the next access finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of the two buttons visible whenever both exist in
     * the layout.
     */
    private ImageButton pauseButton;

    // Menu refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before the options menu exists, so that onCreateOptionsMenu
     * can install the spinner once refreshMenuItem is found; it is saved in instance state so a
     * recreated screen keeps it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh action only while it is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;

    // Whether to show track info dialog.
    boolean showingTrackInfo;
    /**
     * Decides where the playlist comes from: when true it is loaded, expanded and saved through
     * the manager service; when false onCreate builds it directly from resources and nothing is
     * saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * -1 means not resolved yet; onCreate fills it with AppNames.getNameRes, and the share paths
     * use it for their fallback text.
     */
    int appNameRes = -1;

    /**
     * Request to play the first track once both the service and a playlist are present.
     * onServiceConnected and refreshList consume it and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the instance is retained for a configuration change and false again in
     * onPause.
     */
    private boolean retainingInstance;

    // Requested permission.
    private int pendingPermissionType = -1;
    /**
     * Both stay at -1 unless an action is waiting for a permission. They carry the chosen sound
     * type and track index through the confirm dialog, the system settings screen or the
     * permission prompt, and every path that finishes or abandons the action resets both to -1.
     */
    private int pendingPermissionTrack = -1;

    // Streaming mode state.
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is created on demand and reused, so a new message replaces the text of the one
     * already shown instead of queueing another.
     */
    private Toast toast = null;

    // Colors.
    private int colorOn = 0xDFFFFFFF;
    /**
     * Both start at the same value. applyThemeColors derives them from the toolbar theme: colorOn
     * tints the active controls and indicators, and colorOff tints inactive shuffle and repeat
     * states.
     */
    private int colorOff = 0xDFFFFFFF;

    // Audio service.
    private AudioService audioService;
    /**
     * serviceBoundPlayer is true from onServiceConnected until disconnect or onStop.
     * serviceBinding is set when a bind is requested and is cleared only in onStop. Together they
     * keep onStart and playTrackAt from binding twice, and they tell onStop whether unbindService
     * is needed.
     */
    private boolean serviceBoundPlayer = false;
    private boolean serviceBinding = false;

    // Caching service.
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection on connect and cleared in onStop after unbinding; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheServiceBound;

    // Context menu options for the track options menu.
    private boolean showRingtoneOption = true;
    /**
     * The context menu adds each sound and share entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting. showShareMenu controls the
     * toolbar share item instead.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * At most one sync pass is kept referenced; startSyncTask cancels the previous one, and onStop
     * cancels it and sets this to null.
     */
    private CacheSyncTask syncTask;

    /** Starts a cache sync pass over the playlist, cancelling one still running. */
    private void startSyncTask() {
        // cancel(true) makes the old pass stop at its next isCancelled() check between items and
        // suppresses its onPostExecute, so an outdated pass cannot trigger a redraw after a newer
        // one has started.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        // The task reads everything through this reference from its background thread, so it must
        // be set before execute(); a task without it fails on its first field access.
        syncTask.activity = this;
        syncTask.execute();
    }

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered with it, so only broadcasts sent
     * inside this app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Track info related stuff.
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. onSaveInstanceState captures it,
     * onPrepareDialog scrolls back to it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The contents of the details dialog. They are written before
     * showDialog(DIALOG_TRACK_DETAILS), read in onPrepareDialog, and saved and restored across
     * recreation. They are package-visible, so helpers in the same package can also set them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it to choose and start a
     * lookup, and onSaveInstanceState stores it so that a recreated screen knows a lookup was
     * under way.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once showTrackInfo receives a result.
     */
    InfoTask infoTask;

    /**
     * Compared with a stream URI by isNewBadHtml; when they match, onPrepareDialog shows the
     * stream's info with empty metadata instead of starting another network lookup. volatile makes
     * a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The last text given to setTrackTitle. It is saved in instance state, and refreshSeekBar and
     * the service receiver compare it with the no_track placeholder to decide whether to overwrite
     * the title.
     */
    private String statusText;
    /**
     * Toggled by each blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * available.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read
     * only on a fresh start and is cleared after one use by onServiceConnected or refreshList.
     */
    private int pendingAutoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the seek bar is refreshed first, then either the service's matching
        // playlist is adopted or this screen's list is handed to an empty service, and only after
        // that is any pending auto-play run, so playTrackAt finds both the service and the right
        // playlist in place.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service in its field service. The result of get() can be null,
            // which is why later code checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBoundPlayer = true;
            refreshSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's list. A
                // non-empty one is adopted only when isSameAs holds; otherwise it is left alone so
                // playback started from another list keeps running.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy when it holds the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance lets this screen show the current
                        // index and player state the service keeps, and later edits such as
                        // shuffling act on that same object.
                        playlist = servicePlaylist;
                        // Each time this activity hands a playlist to the service, startIndex is
                        // reset to 0 and auto-play is turned off, the same pair of calls made in
                        // playTrackAt and the menu handlers.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent takes priority over autoPlayPending.
                // Both are cleared after use, so reconnecting later does not restart playback.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when the service reference is null; getShuffleMode and getRepeatMode then
            // fall back to saved preferences and defaults.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBoundPlayer = false;
        }
    };

    /**
     * Builds share text shaped like "title (album, artist, year)", leaving out missing parts, then
     * appends the URI for network items. For example, title "Song", no album, artist "Band", year
     * "2001" gives "Song (Band, 2001)". Without a title the URI alone is used. The single return
     * wraps the result in the listening_to string, so even a null item produces that string around
     * an empty part.
     */
    private String describeItem(AudioItem item) {
        String musicText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add parens if there is any extra info.
                if (hasAlbum || hasArtist || hasYear) {
                    musicText += title + " (";
                    if (hasAlbum) {
                        musicText += album;
                        if (hasArtist)
                            musicText += ", " + artist;
                        if (hasYear)
                            musicText += ", " + year;
                    } else if (hasArtist) {
                        musicText += artist;
                        if (hasYear)
                            musicText += ", " + year;
                    } else if (hasYear)
                        musicText += year;
                    musicText += ")";
                } else
                    musicText = title;

                if (item.isNetwork())
                    musicText +=
                            (musicText.length() > 0 ? " " : "") + item.uri;
            } else if (item.uri != null && item.uri.length() > 0)
                musicText = item.uri;
        }

        return getString(R.string.listening_to, musicText);
    }

    /**
     * Stores the request in the pending fields, then checks the storage permission. If it is
     * missing, the method either shows a rationale dialog first or asks directly, and returns;
     * onRequestPermissionsResult continues later, using the type as the request code. If it is
     * already granted, the menu id is mapped to a RingtoneManager type and applied at once.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The system returns true here when the user has denied the permission before without
            // choosing not to be asked again, so the reason is explained before the prompt
            // appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read when the button is
                                        // clicked, so the request code is the menu id stored on
                                        // entry to this method.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1577707766_607dfc7475_3c4a9a530f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // A negative answer, and any other button value, drops the
                                    // pending request, as cancelling the dialog does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        // Only the three sound menu ids do anything; any other type falls through, and the pending
        // fields are still cleared below.
        switch (type) {
            case ID_MENU_RINGTONE:
                setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_MENU_NOTIFICATION_SOUND:
                setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_MENU_ALARM_SOUND:
                setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist and passes the age limit in
     * milliseconds. onCreate passes 0 while track info is shown and 24 * 60 * 60 * 1000 =
     * 86,400,000 (one day) otherwise. The answer is expected as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadSavedPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null,
                this, Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577707766_607dfc7475_3c4a9a530f_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Clears the task and pending track at once, then does the UI work on the handler so it runs
     * on the main thread. Stream metadata that is present and not the empty instance adds its song
     * title under the track title, separated by two line separators, and builds a status block of
     * online state, listeners, peak, maximum and bitrate. Artist, album and year are blanked, so
     * only title, description and stream details appear.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata shoutcastMetadata) {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            // Avoid simultaneously dismissing and showing the progress dialog.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next showDialog(DIALOG_GET_TRACK_INFO) creates a new one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String lineFeed = System.getProperty("line.separator");
                    String shoutcastInfoText;
                    // The check against the shared empty instance is by reference, so only that
                    // exact object counts as having no metadata.
                    if (shoutcastMetadata != null &&
                            shoutcastMetadata != ShoutcastMetadata.empty()) {
                        if (shoutcastMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineFeed + lineFeed +
                                    shoutcastMetadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero streamStatus selects the online string; zero selects offline.
                        // Each part is followed by a line separator except the bitrate line.
                        shoutcastInfoText =
                                getString(shoutcastMetadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineFeed
                                        + getString(R.string.metadata_current_listeners,
                                        shoutcastMetadata.currentListeners,
                                        shoutcastMetadata.uniqueListeners) + lineFeed
                                        + getString(R.string.metadata_peak_listeners,
                                        shoutcastMetadata.peakListeners) + lineFeed
                                        + getString(R.string.metadata_max_listeners,
                                        shoutcastMetadata.maxListeners) + lineFeed
                                        + getString(R.string.metadata_bitrate,
                                        shoutcastMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new description opens at the top, and
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only while that flag is true.
                    resetTrackInfoScrollY();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DETAILS);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void resetTrackInfoScrollY() {
        trackInfoScrollY = 0;
    }

    /** Shows the live-stream lookup result; the lookup listener (LookupListener) calls it. */
    static void showLookupResult(Audioplayer_1577707766_607dfc7475_3c4a9a530f activity, AudioItem item, ShoutcastMetadata result) {
        // showTrackInfo does its UI work through the handler, so this entry point may be called
        // from any thread.
        activity.showTrackInfo(item, result);
    }

    /** Resets the info dialog's scroll position. */
    static void resetTrackInfoScroll(Audioplayer_1577707766_607dfc7475_3c4a9a530f activity) {
        activity.resetTrackInfoScrollY();
    }

    /** Drops the finished lookup task. */
    static void clearTrackInfoTask(Audioplayer_1577707766_607dfc7475_3c4a9a530f activity) {
        activity.infoTask = null;
    }

    /** Drops the item whose info was looked up. */
    static void clearTrackInfoItem(Audioplayer_1577707766_607dfc7475_3c4a9a530f activity) {
        activity.pendingTrack = null;
    }

    // ****************************************************************************
    // shuffle mode
    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it colorOn. SEQUENTIAL resets the drawable
        // and tints it colorOff. Any other mode does the same as SEQUENTIAL and returns early.
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = colorOn;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(colorOff,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode in order to this screen's playlist, the service's playlist, the indicator,
     * the PLAYLIST_MODE preference and an optional toast. A null or empty message shows no toast,
     * which is how the options-menu callers stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Update the active playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Generate shuffle order if necessary.
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the service's playlist too.
        Playlist aPlaylist = null;
        if (audioService != null)
            aPlaylist = audioService.getPlaylist();
        // The service's list is reshuffled only when it does not have the same tracks as this
        // screen's. After onServiceConnected it can be the very object that was just shuffled
        // above, and shuffling it again would replace that order.
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;

            // Generate shuffle order if necessary.
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !aPlaylist.hasSameTracks(playlist)
                    : true))
                aPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // The enum name is stored, and getSavedShuffleMode reads it back with valueOf, so renaming
        // a ShuffleMode constant makes an old stored value throw IllegalArgumentException.
        // commit() writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // ****************************************************************************
    // repeat mode
    private void updateRepeatIndicator(RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, and both end
        // tinted colorOn. OFF ends tinted colorOff. Any other mode resets to the plain icon, tints
        // it colorOff and returns early.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = colorOn;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    color = colorOn;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorOff,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the mode goes to the service through setRepeatMode rather than through its
     * playlist object, and then to this screen's playlist if one exists. It is stored under
     * REPEAT_MODE as the enum name, so valueOf rules apply when it is read back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Update the active playlist if there is one.
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIndicators() {
        // Both getters prefer the saved preference, so the indicators show the stored modes even
        // before any playlist or service exists.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // ****************************************************************************
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener is attached to both buttons and tells them apart by the button value it
        // receives. The cancel listener covers the back key and touches outside the dialog, which
        // press neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button appears only when the service reports playing and is playing this screen's
     * playlist; in every other case the play button appears. The button views are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false while the cache service is unbound or the URI is null or empty; otherwise it
     * checks whether a file exists at the cache service's path for the URI. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isCachedFile(String uri) {
        if (audioCacheService == null)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        return new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * A null URI gives false. Otherwise the result is true unless the URI equals lastBadHtml; for
     * example, while lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null)
            return false;

        return !uri.equals(lastBadHtml);
    }

    /**
     * On Android M and later the write-settings permission is granted on a system screen, not
     * through a runtime prompt. A positive answer opens that screen for this package, and
     * onActivityResult with RC_REQUEST_SYSTEM_SETTINGS resumes through setSoundWithPermission.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSave(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is written out in full, so it must match the
                                // application id for the settings screen to open on this app.
                                permissionIntent
                                        .setData(Uri
                                                .parse("package:com.ixlerel.dev2092.app59576"));
                                startActivityForResult(permissionIntent,
                                        RC_REQUEST_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // ****************************************************************************
    // PlaylistManager support
    private void applyPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service already holds a list that does not
        // match this screen's, the method gives up unless that list comes from the same source;
        // otherwise it carries the service's current track over to newPlaylist. When the service
        // holds no list, newPlaylist is set without carrying over an index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                Playlist.sync();
                if (!aPlaylist.matches(playlist)) {
                    // Only replace the service's playlist when it comes from the same source.
                    if (!aPlaylist.isSameAs(newPlaylist))
                        return;

                    int currentIndex = aPlaylist.getCurrentIndex();
                    // The service's index is reused only while it still points at the item being
                    // played. Otherwise the item is found in the new list by identity and then by
                    // URI. For example, if the playing item moved from index 3 to 5 after a
                    // refresh, indexOf returns 5; if neither search finds it, -1 fails
                    // isValidIndex and the new list's index is left as it was.
                    if (currentIndex == -1
                            || !AudioItem.areSame(aPlaylist.get(currentIndex),
                            audioService.getCurrentItem())) {
                        // Find the current track in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex =
                                        newPlaylist.indexOfUri(current.uri);
                        } else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playback state into the new list, so list rows can reflect
                // whether it is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ****************************************************************************
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message without
        // checking it first.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Produces the lowercase event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means none was given: colorOn then comes from the toolbar theme's primary text
     * color, or keeps its previous value when that theme attribute is missing. colorOff starts as
     * colorOn and is then tinted from the theme. The shuffle and repeat indicators are set to
     * colorOff here, and updateModeIndicators gives them their mode-specific tint later.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeAttrs.defaultColorOf(ThemeAttrs.getTextColorPrimary(this, themeId));
                colorOn = newColor;
            }
        } else
            colorOn = newColor;

        colorOff = colorOn;

        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            colorOff = ThemeAttrs.tintedColor(ThemeAttrs.getTextColorPrimary(this, themeId), colorOn);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(colorOn);
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(colorOn);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(colorOn);
    }

    /**
     * Checks in this order that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for ringtones, that the device has telephony.
     * Each failed check shows its own toast and stops. Only then is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int currentTrack, int type) {
        // Check if the SD card is mounted.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An out-of-range index leaves item null, which leads to the "could not get selected item"
        // toast below rather than an exception.
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrack))
                item = playlist.get(currentTrack);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.type.isStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs a telephone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent =
                new Intent(this, SetRingtoneService.class);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void setTotalTime(String total) {
        // The label view is looked up on first use and cached; if the layout lacks it, the call
        // does nothing.
        if (totalTimeView == null)
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * Sets the index on this screen's playlist first, then looks the item up through the adapter;
     * the method returns quietly when no adapter or item exists yet. If the service is present, it
     * receives the playlist and a play intent carrying TRACK_INDEX. A bind is requested if none
     * exists yet, otherwise the seek bar is refreshed. Without a service only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item == null)
            return;

        if (audioService != null) {
            // Update playlist and start playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the player is not yet bound, it is bound now so the seek bar can follow playback.
            // serviceBinding is set first, so onStart does not bind a second time.
            if (!serviceBoundPlayer) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                refreshSeekBar();
        }
    }

    private void setCurrentTime(String current) {
        // The label view is looked up on first use and cached; if the layout lacks it, the call
        // does nothing.
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers pass only those three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Sets the initial or current track title.
     *
     * @param trackTitle a track title.
     */
    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the title view is missing, so later comparisons with the
        // no_track placeholder still see the current title.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Builds a descriptor with this screen's path, type, current modes and class-name id,
     * publishes it as the manager's current playlist, and then sends EXPAND with the resource
     * array ids for files, titles, descriptions and types, the JSON file name and a request to
     * save afterwards. The refresh spinner stays on until PlaylistManagerReceiver gets an expanded
     * or expansion-error broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null,
                        getApplicationContext(), Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.class);

        // Attach playlist parameters.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1577707766_607dfc7475_3c4a9a530f/playlist_1";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The descriptor is published through the manager's static setter before startService, so
        // it is in place before the service can act on the intent.
        Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_files);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_titles);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_descriptions);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_types);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577707766_607dfc7475_3c4a9a530f_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. A pending auto-play is attempted only when both a playlist and
     * the service exist, and only while the service is buffering or is paused on a different
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1577707766_607dfc7475_3c4a9a530f));
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A specific track of the current playlist.
            if (pendingAutoPlayIndex >= 0) {
                boolean playing =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !playing))
                    playTrackAt(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean playing =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !playing))
                    playTrackAt(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * A fixed, private preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the per-activity getPreferences file that holds the scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app59576.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist, the service and SEQUENTIAL are consulted only if
     * getSavedShuffleMode returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The saved preference wins. The playlist, the service and OFF are consulted only if
     * getSavedRepeatMode returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL's name is the default when the key is absent. A stored string that is not
            // a constant name makes valueOf throw IllegalArgumentException.
            String shuffle = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffle);
        }

        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF's name is the default when the key is absent. A stored string that is not a
            // constant name makes valueOf throw IllegalArgumentException.
            String repeat = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeat);
        }

        return mode;
    }

    /**
     * Scrolls to the row index saved under "listIndex", or to row 0 when nothing has been saved
     * yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences playlistState = getPreferences(MODE_PRIVATE);
        if (playlistState != null) {
            int index = playlistState.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the first fully visible row, the player state name and the current track index. A
     * result of -1, meaning no row is fully visible as with an empty list, is stored as 0. Nothing
     * is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences playlistState = getPreferences(MODE_PRIVATE);
            if (playlistState != null) {
                SharedPreferences.Editor editor = playlistState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up if needed, and the position and time label go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Tests only whether the service holds a playlist from the same source as this screen's, not
     * whether audio is actually playing; callers add their own state checks.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant exists for writing settings, so the check passes; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as a device without phone service.
     */
    private boolean hasTelephony() {
        TelephonyManager mTelephonyMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr == null
                || mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        // titleBlinker is set by a field initializer, which runs before any lifecycle callback, so
        // this check guards only against a failed construction.
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only and other states count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar. If the menu has not been
     * created yet, the flag remembers the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        startProgressWhenActionReady = refreshMenuItem == null;
    }

    /**
     * Restores the normal refresh icon and clears any deferred spinner request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is always looked up again because onStop sets it to null. While this screen's
     * playlist is the service's, the bar is enabled and synced to the loaded track, and a
     * one-second progress updater is posted if playing. Otherwise every control is reset to the
     * idle "no track" state.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // There's a track loaded.
                    seekBar.setMax(audioService.getDuration());

                    // Update track title.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());

                    // Update seek bar position and time.
                    String currentTime;
                    int progress = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0 and "0:00"; the duration
                    // follows the same rule for the total label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int max = audioService.getDuration();
                    setTotalTime(max != -1 ? TimeFormat.format(max) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. A drag by the user seeks the service
                // only while its playlist is this screen's, and the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any pause blinking and leaves the time label visible, then redraws the
                // rows so they show the idle state.
                hideTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and then asks the manager
     * to save it to the JSON file; the setter runs first so the list is in place before the
     * service can handle the intent.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null,
                        this, Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577707766_607dfc7475_3c4a9a530f_playlist.json");
        Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the blinking and leaves the time label visible.
    private void hideTimeLabel() {
        // Does nothing until the time label has been looked up, since there is then nothing to
        // show.
        if (titleBlinker == null || currentTimeView == null)
            return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports -1 for a row without a position, for example one that is being
        // removed; such clicks are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.get(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(ID_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone needs telephony as well as its flag, the same rule setRingtoneOrSound enforces.
        if (showRingtoneOption && hasTelephony())
            contextMenu.add(ID_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);

        if (showNotificationOption)
            contextMenu.add(ID_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);

        if (showAlarmOption)
            contextMenu.add(ID_MENU_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);

        if (showShareOption)
            contextMenu.add(ID_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);

        // Each entry is offered where its handler in onContextItemSelected acts.
        contextMenu.add(ID_MENU_OPEN, position, 0, R.string.audio_context_menu_play);
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentAt(position)) {
            contextMenu.add(ID_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(ID_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(ID_MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (item != null && item.isCacheable() && !item.type.isStream()) {
            contextMenu.add(ID_MENU_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
            contextMenu.add(ID_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (item != null && audioCacheService != null) {
            CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri).status;
            if (status == CacheItem.CacheItemStatus.QUEUED
                    || status == CacheItem.CacheItemStatus.DOWNLOADING)
                contextMenu.add(ID_MENU_CANCEL_DOWNLOAD, position, 0,
                        R.string.audio_context_menu_cancel_download);
            if (audioCacheService.hasCachedFile(item.uri))
                contextMenu.add(ID_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577707766_607dfc7475_3c4a9a530f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker reports the "material" check for
        // this activity.
        return platformChecker.isMaterial(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped. Every result is also passed to super.
        switch (requestCode) {
            case RC_REQUEST_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrack != -1)
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // Update playlist and start playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                intent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                // Moving the cursor without the service only changes which row is current; nothing
                // starts playing until the user presses play.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // Each press moves to the next mode in the cycle and shows a toast; for example, from
            // ONE_TRACK it moves to ALL_TRACKS with the "repeating all songs" message.
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the track position, as set in onCreateContextMenu. The group
        // id selects the action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Service intent started once the menu action has been handled.
        Intent intent = null;
        boolean trackEvent = false;

        switch (item.getGroupId()) {
            // pendingTrack is set before showDialog because the progress dialog's onPrepareDialog
            // reads it to choose and start the lookup.
            case ID_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem info = playlist.get(trackIndex);
                    if (info != null) {
                        pendingTrack = info;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case ID_MENU_RINGTONE:
                // The write-settings check comes first; the storage permission check follows
                // inside setSoundWithPermission. The same two-step order applies to the
                // notification and alarm entries.
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(ID_MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsThenSave(ID_MENU_RINGTONE, trackIndex);
                }
                break;
            case ID_MENU_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(ID_MENU_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsThenSave(ID_MENU_NOTIFICATION_SOUND, trackIndex);
                }
                break;
            case ID_MENU_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(ID_MENU_ALARM_SOUND,
                                trackIndex);
                    else
                        requestWriteSettingsThenSave(ID_MENU_ALARM_SOUND, trackIndex);
                }
                break;
            case ID_MENU_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.get(trackIndex);
                        if (shareItem != null) {
                            // The share text comes from describeItem; the app-name fallback is
                            // used only if that text is empty.
                            String musicText = describeItem(shareItem);
                            if (musicText.length() == 0)
                                musicText =
                                        getString(R.string.listening_to,
                                                AppNames.getName(this, appNameRes));

                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, musicText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case ID_MENU_DOWNLOAD_AND_PLAY:
                // Builds a PendingIntent that plays this track through AudioService once its
                // download finishes. It carries the track index, playlist id, manager prefix, an
                // optional title and a nested PendingIntent that reloads the saved playlist. A
                // bound cache service queues the download directly; otherwise a DOWNLOAD intent
                // carrying the same PendingIntent is sent after the switch.
                if (playlist != null) {
                    AudioItem downloadAndPlayItem = playlist.get(trackIndex);
                    if (downloadAndPlayItem != null && downloadAndPlayItem.isCacheable() && !downloadAndPlayItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and the same request code are reused
                        // by the system regardless of extras, so without distinct codes one
                        // download's play request could replace another's.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemTitle = downloadAndPlayItem.title;
                        Intent playIntent =
                                new Intent("com.ixlerel.dev2092.app59576.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                            playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_ID",
                                    pl.id);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.getPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TITLE", itemTitle);
                        Intent loadIntent = Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.createLoadIntent(
                                this,
                                "Audioplayer_1577707766_607dfc7475_3c4a9a530f_playlist.json");

                        int loadRC = IdGenerator.next();
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, loadRC, loadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        final PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(downloadAndPlayItem.uri, false, true,
                                        playPendingIntent);
                            else {
                                intent =
                                        new Intent(
                                                "com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev2092.app59576.extra.FROM_URI", downloadAndPlayItem.uri);
                                intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                            }
                            trackEvent = true;
                        } else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case ID_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.get(trackIndex);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isStream()) {
                        // With the cache service unbound, a plain DOWNLOAD intent without autoplay
                        // is sent after the switch; a bound service gets the call directly.
                        if (audioCacheService == null) {
                            // Just send a download intent.
                            intent =
                                    new Intent(
                                            "com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.ixlerel.dev2092.app59576.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY",
                                    false);
                        } else
                            audioCacheService.download(downloadItem.uri);
                    }
                }
                break;

            case ID_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service, because no intent fallback exists for
                // it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelledItem = playlist.get(trackIndex);
                    if (cancelledItem != null)
                        audioCacheService.cancelDownload(cancelledItem.uri);
                }
                break;

            // The play and expand entries both simply play the chosen row.
            case ID_MENU_OPEN:
            case ID_MENU_OPEN_EXPAND:
                playTrackAt(trackIndex);
                trackEvent = true;
                break;

            case ID_MENU_PAUSE:
                // Pause and stop act only on the track the service is playing from this list; for
                // any other row the selection does nothing. The intent is started after the
                // switch.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                    }
                }
                break;
            case ID_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                    }
                }
                break;
            case ID_MENU_RESTART:
                // For the playing track the service seeks to 0 and any stored cache progress is
                // cleared. For another row only the stored progress is cleared, which needs the
                // bound cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case ID_MENU_DELETE:
                // With the cache service unbound a DELETE intent is sent after the switch; a bound
                // service deletes the item directly.
                if (playlist != null) {
                    AudioItem deletedItem = playlist.get(trackIndex);
                    if (deletedItem != null) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.ixlerel.dev2092.app59576.extra.FROM_URI", deletedItem.uri);
                        } else
                            audioCacheService.deleteItem(deletedItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // At most one service intent is built per selection, and it is started here, after the
        // switch.
        if (intent != null)
            startService(intent);

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        // true marks every known group as handled, even when its checks led to no action.
        return true;
    }

    // Receives messages from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR".equals(action);
        }
    }

    // Receives messages from PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's current playlist with the current modes, hand
         * it to the service through applyPlaylist and rebuild the list. NOT_LOADED falls back to
         * expanding the playlist from resources, and an ERROR carrying ERROR_EXPANDING stops the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED")
                    .equals(action)) {
                // Computed before playlist is replaced, while the field still refers to the old
                // list. It is true when the service has no playlist or holds one from the same
                // source, and in that case the service is switched to the new list below.
                boolean currentSame =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so any fallback to the playlist's own modes
                // still reads the old list's values.
                RepeatMode repeatMode =
                        getRepeatMode();
                ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist pl = Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded list is published and saved again through the manager.
                    savePlaylist();

                    // Catch up with the loaded playlist if the current
                    // playlist is playing.
                    if (currentSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Only the loaded branch resyncs the seek bar and restarts blinking for a
                    // paused track; the expanded branch leaves those controls as they are.
                    refreshSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
            } else if ((PLAYLIST_MANAGER_PREFIX +
                    ".broadcast.PLAYLIST_NOT_LOADED").equals(action))
                expandPlaylist();
            else if ((PLAYLIST_MANAGER_PREFIX +
                    ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean currentSame =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode =
                        getRepeatMode();
                ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist pl = Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Catch up with the expanded playlist if the current
                    // playlist is playing.
                    if (currentSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whenever an expansion result arrives, even if
                // getCurrentPlaylist() returned null.
                hideRefreshMenu();
            } else if (!(PLAYLIST_MANAGER_PREFIX +
                    ".broadcast.PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_MANAGER_PREFIX +
                    ".broadcast.ERROR").equals(action)) {
                // The STATUS extra is parsed with valueOf, so it must be an exact
                // PlaylistManagerStatus name or an IllegalArgumentException is thrown.
                String baseStatus =
                        intent.getStringExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.STATUS");
                if (baseStatus != null) {
                    PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(baseStatus);
                    if (status == PlaylistManagerStatus.ERROR_EXPANDING)
                        hideRefreshMenu();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives messages from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles state, position, now-playing text and error broadcasts from the audio service,
         * but only while the service's playlist is this screen's, so playback of another list does
         * not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react while this activity's playlist is the service's playlist.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact PlaybackState name; a missing extra
                // makes it throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the position for the new
                    // track, and blinking stops. Stopped clears the title unless the placeholder
                    // is showing. Playing resyncs the seek bar and restarts the progress updater.
                    // Paused shows the play button and starts blinking the time label.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTimeLabel();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and a cache sync pass starts, so the
                // cache statuses follow the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startSyncTask();
            } else if ("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position is applied only once the seek bar has been looked up; before that
                // the broadcast is ignored.
                if (seekBar != null) {
                    int progress =
                            intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String musicText =
                        intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. Non-empty text is replaced by "" while the
                // service is stopped and a real title is showing, which clears the title instead
                // of showing stale text.
                if (musicText == null || musicText.length() == 0)
                    musicText = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        musicText = "";
                }
                setTrackTitle(musicText);
            } else if (!"com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app59576.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the title line.
                String message = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Updates the UI every second.
    private Runnable progressUpdater = new Runnable() {
        // Posts itself again every 1000 ms while the service reports playing, and stops once it
        // does not. It also stops when the service reference or the seek bar is null, which
        // happens after onStop sets seekBar to null. An unknown position (-1) shows as "0:00".
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int progress =
                    audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: inflate the controls stub, wire the buttons, set up the
        // list, restore saved state, read the launching intent, and then build the playlist or
        // request it from the manager. Volume, ads, rotation and theme colors follow.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577707766_607dfc7475_3c4a9a530f_activity_title);

        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated root keeps the id given in its
            // own layout.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Set control button handlers.
        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets layout skip remeasuring
        // the view itself when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppNames.getNameRes(this);

        // Restore state.
        boolean trackInfoPending = false;
        // Restores the track-info fields and flags written by onSaveInstanceState. A saved
        // pendingTrack or an open info dialog sets trackInfoPending, which affects the load age
        // limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has already taken the launching intent's track.
        if (intent != null && savedInstanceState == null) {
            // The launching intent's track index is kept for onServiceConnected or refreshList to
            // play once.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit index from the intent triggers auto-play here; playing the first track
        // by default is turned off.
        autoPlayPending = false;

        // When the manager is already loading or expanding, as after a rotation, no new request is
        // sent; the running one will answer by broadcast. On a fresh start the expandable flags
        // are still worked out, and the spinner is shown if an expansion is under way.
        if (!Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_types,
                    R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist unless track info is being shown.
                loadSavedPlaylist(((showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60) * 1000L);
            } else {
                // The list never changes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1577707766_607dfc7475_3c4a9a530f/playlist_1";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_files,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_titles,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_descriptions,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_types);
                filled.type = Playlist.PlaylistType.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_types,
                        R.array.Audioplayer_1577707766_607dfc7475_3c4a9a530f_track_files);

            if (Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }
        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to take its colors from the toolbar theme; onToolbarSwatchReady
        // applies a real swatch color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_DETAILS:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not reopen a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and drops the pending
                        // track, then removes the dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String musicText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String progressText =
                            audioService.getTitle();
                    // A service title equal to the no-track placeholder counts as no title, and
                    // for network items the URI is appended after it.
                    if (progressText != null && progressText.length() > 0 &&
                            !progressText.equals(getString(R.string.no_track)))
                        musicText =
                                getString(R.string.listening_to, progressText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNetwork()) {
                        if (musicText.length() > 0)
                            musicText += " ";
                        musicText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        musicText = describeItem(playlist.getCurrent());
                }
                if (musicText.length() == 0)
                    musicText =
                            getString(R.string.listening_to,
                                    AppNames.getName(this, appNameRes));

                Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Preparing the "getting info" dialog starts the lookup. If no track is pending, the
        // dialog is removed on the next loop pass rather than during preparation, with the
        // unable-to-get-info toast.
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingTrack;
                if (item == null) {
                    if (uiHandler != null)
                        uiHandler.post(new Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowNoTrackInfo(this));
                    return;
                }

                // For a stream URI that differs from lastBadHtml a network metadata lookup starts;
                // otherwise the info is shown at once with empty metadata.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audioplayer_1577707766_607dfc7475_3c4a9a530f_LookupListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrack = item;
                TrackInfoListener listener = new Audioplayer_1577707766_607dfc7475_3c4a9a530f_TrackInfoListener(this, item);
                // Assets are opened as file descriptors under the playlist folder when one is set;
                // for example, folder "music" and URI "a.mp3" open "music/a.mp3". If opening
                // fails, for instance for an asset stored compressed, the task is dropped and
                // basic info is posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (uiHandler != null)
                            uiHandler.post(new Audioplayer_1577707766_607dfc7475_3c4a9a530f_ShowBasicTrackInfo(this, item));
                    }
                    return;
                }
                // Any other item gets a metadata lookup by its URI.
                MetadataTask remoteTask = new MetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;
            }
            case DIALOG_TRACK_DETAILS:

                // Nothing is filled unless the dialog is flagged as showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // The title falls back to the no-title string. Each optional section (artist,
                // album, year, stream info, description) shows its heading, divider and text only
                // when the text is non-empty, and all three are hidden otherwise.
                TextView view = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (view != null)
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update checks in the shuffle menu.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu menuObj = shuffle.getSubMenu();
            if (menuObj != null) {
                ShuffleMode shuffleMode =
                        getShuffleMode();
                MenuItem mode =
                        menuObj.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        // Update checks in the repeat menu.
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu menuObj = repeat.getSubMenu();
            if (menuObj != null) {
                RepeatMode repeatMode =
                        getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = menuObj.findItem(repeatId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case ID_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status =
                    Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadSavedPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode =
                PodcastPreferences.getPlayerType(this);

        // The player is bound once per start. serviceBinding also blocks a second bind while the one
        // requested in playTrackAt is still pending.
        if (!serviceBoundPlayer && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.ixlerel.dev2092.app59576.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra(
                    "com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding has no separate pending flag; cacheServiceBound turns true only in
        // onServiceConnected.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The filter lists each action the receiver handles, and the actions must match the
            // names the service broadcasts.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app59576.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // These are the same prefix-based names that PlaylistManagerReceiver compares against.
            IntentFilter filter =
                    new IntentFilter(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind that is still pending is also undone here, because unbindService accepts a
        // connection whose bindService call has not connected yet.
        if (serviceBoundPlayer || serviceBinding) {
            unbindService(playerConnection);
            serviceBoundPlayer = false;
            serviceBinding = false;
        }
        // Unbinding calls no onServiceDisconnected, so the field is cleared here.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar set to null the progress updater stops at its next run, and both views are
        // looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int altColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(altColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ****************************************************************************
    // Caching service support
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Records the cache service, points it at its cache data files and requests a load, then
        // starts a sync pass so the cache statuses are reconciled as soon as the service is
        // available.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1577707766_607dfc7475_3c4a9a530f_cache.dat");
            startSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    // ****************************************************************************
    // Blinks the current time label.
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                // Each tick sets the time label's visibility from titleBlinkVisible and then flips
                // the flag, so successive ticks alternate; nothing happens until the label has
                // been looked up.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    // ****************************************************************************
    // Brings the cache states of the playlist items up to date.
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {
        /**
         * Assigned by startSyncTask before execute; doInBackground reads the activity's playlist
         * and services through it from the background thread.
         */
        Audioplayer_1577707766_607dfc7475_3c4a9a530f activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null ||
                    activity.audioCacheService == null)
                return changed;

            boolean onWifi = ConnectivityUtil.isOnWifi();
            boolean online = ConnectivityUtil.isAvailable();

            if (activity.audioService != null) {
                // canStream holds when the service plays this list; otherwise AudioItem.empty()
                // takes the place of the current item in the isSelected comparison.
                boolean canStream = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem selected = canStream ? activity.audioService.getCurrentItem() : AudioItem
                        .empty();
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.get(i);
                    if (item == null)
                        continue;
                    String cacheKey = item.uri;
                    boolean isSelected = item.matches(selected);

                    if (activity.audioCacheService.isTracked(cacheKey)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(cacheKey);

                        // An entry marked downloaded is cleared when not on Wi-Fi or its
                        // file is missing. A DOWNLOADED status without the flag is either
                        // confirmed or reset to NONE.
                        if (cacheItem.pinned) {
                            if (!(onWifi &&
                                    activity.isCachedFile(cacheItem.path))) {
                                activity.audioCacheService.setItemPinned(cacheKey,
                                        false);
                                changed = true;
                            }
                        } else if (cacheItem.status ==
                                CacheItem.CacheItemStatus.DOWNLOADED) {
                            if (onWifi &&
                                    activity.isCachedFile(cacheItem.path))
                                activity.audioCacheService.setItemPinned(cacheKey, true);
                            else
                                activity.audioCacheService.setItemStatus(cacheKey,
                                        CacheItem.CacheItemStatus.NONE);
                            changed = true;
                        }

                        // Start queued downloads when online; stop items that are no
                        // longer playing.
                        CacheItem.CacheItemStatus cacheItemState =
                                cacheItem.status;
                        // Queued downloads are started only when online. PLAYING and STREAMING marks
                        // are cleared from items that are no longer the selected track.
                        if (online && cacheItemState == CacheItem.CacheItemStatus.QUEUED) {
                            // Only cacheable non-stream items are downloaded, the same test the
                            // context menu applies before offering download.
                            if (item.isCacheable() &&
                                    !item.type.isStream())
                                activity.audioCacheService.download(item.uri);
                        } else if ((cacheItemState == CacheItem.CacheItemStatus.PLAYING
                                || cacheItemState == CacheItem.CacheItemStatus.STREAMING)
                                && (!canStream || !isSelected)) {
                            activity.audioCacheService.setItemStatus(cacheKey,
                                    CacheItem.CacheItemStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // Mirror the player's state on the selected item.
                    if (canStream && isSelected) {
                        // The selected item is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; any other player state leaves its status unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setItemStatus(cacheKey,
                                        CacheItem.CacheItemStatus.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(cacheKey,
                                        CacheItem.CacheItemStatus.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(cacheKey,
                                    CacheItem.CacheItemStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // For example, a pinned entry with its file present on Wi-Fi is skipped unchanged,
                // while the same entry off Wi-Fi is unpinned and counts as a change.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.get(i);
                    if (item == null)
                        continue;
                    String cacheKey = item.uri;
                    if (activity.audioCacheService.isTracked(cacheKey)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(cacheKey);

                        if (cacheItem.pinned) {
                            if (onWifi &&
                                    activity.isCachedFile(cacheItem.path))
                                continue;
                            activity.audioCacheService.setItemPinned(cacheKey,
                                    false);
                        } else {
                            // Entries that are neither pinned nor DOWNLOADED are skipped, so they
                            // do not set changed.
                            if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                continue;
                            if (onWifi &&
                                    activity.isCachedFile(cacheItem.path))
                                activity.audioCacheService.setItemPinned(cacheKey, true);
                            else
                                activity.audioCacheService.setItemStatus(cacheKey,
                                        CacheItem.CacheItemStatus.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, and only for a pass that was not cancelled; the rows are
            // redrawn only when the pass reported a change.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Refresh the display to show the cache states.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
