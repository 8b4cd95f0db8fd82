/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and a seek bar, with playback done by a bound AudioService and downloads by a
 * bound AudioCacheService. The playlist is built from resource arrays in onCreate or, when
 * expandable, loaded, expanded and saved by the playlist manager service, which replies through
 * local broadcasts to PlaylistManagerReceiver. Services are bound and receivers registered in
 * onStart and released in onStop, so audioService and cacheService may be null.
 * AudioServiceReceiver updates the controls and starts CacheSyncTask; track info flows through
 * spinner dialog 3, then info dialog 2.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

public class Audioplayer_1577708685_e130cd6031_30d1a689dd extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lower-cased once at class load, so getEventName yields "audio_event".
     */
    private static final String ACTION_TAG = "Audio".toLowerCase();
    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * string "material" and returns its answer.
     */
    private static final ThemeChecker THEME_CHECKER = new ThemeChecker();
    /**
     * Used both as the asset path prefix for the playlist expanders ("<folder>/playlist_4") and as
     * the prefix of the playlist file name below.
     */
    private static final String RESOURCE_FOLDER = "Audioplayer_1577708685_e130cd6031_30d1a689dd";
    /**
     * The file the playlist manager loads from and saves to; LOAD, EXPAND and SAVE requests and
     * the download-and-play callback all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = RESOURCE_FOLDER + "_playlist.json";
    /**
     * Reported as the activity type for analytics.
     */
    private static final String TYPE = "Audio";

    /**
     * Holds the last vibrant toolbar color from onToolbarSwatchReady, which also paints it onto
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Parent class names come from a string array resource and are handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577708685_e130cd6031_30d1a689dd_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only when ThemeChecker accepts the "material" theme
     * for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return THEME_CHECKER.isMaterial(this, "material");
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the recycler, the ad layout and the controls stub in this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives colors picked from the toolbar image; -1 in vibrantColor leaves the controls
     * background as it is. The title color goes on to applyColors, where -1 makes it fall back to
     * the toolbar theme's primary text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitle) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            // The lookup can yield null when the layout has no such view, so the background is
            // only set when one is found.
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(vibrantTitle);
    }

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can restore it; compared against the no_track string to decide whether to blank or replace
     * the title.
     */
    private String statusText;
    /**
     * Set by audioConnection on binding and cleared in onDestroy; null before the first bind
     * completes, so callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect callback and onStop's unbind; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * At most one sync is tracked: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /** Starts a cache sync pass over the playlist, cancelling one still running. */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads the playlist and both services through this field, so it has to be
        // set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved on recreation, restored by a posted scrollTo in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; each empty or null field hides its own heading, divider and
     * text, and all of them are saved and restored with the instance state.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoLocation, infoDescription;
    /**
     * Item whose info is being looked up; non-null while dialog 3 is pending, and saved as a
     * parcelable so a recreated screen knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    /**
     * Stream address compared by isNewBadHtml: a stream item whose uri equals it gets no network
     * lookup and goes straight to basic info. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable in onCreate or from restored state; when true the playlist
     * goes through the manager service for load, expand and save, and onRestart and onStop act on
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is bound, the first track is played by onServiceConnected or
     * refreshList and the flag is cleared; onCreate starts it false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, null until the options menu exists or when needRefreshAction is
     * false; startProgress and stopProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner is owed while no menu item exists yet; onCreateOptionsMenu
     * starts the spinner when this is set, and it survives recreation through saved state.
     */
    private boolean refreshRunning;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; saved so a
     * recreated screen keeps the dialog's content and loads the playlist with max age 0.
     */
    boolean infoReady;

    /**
     * String resource for the app name, resolved once in onCreate and used as the fallback share
     * text.
     */
    int appNameRes = -1;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, as mapped in
     * setSoundWithPermission; -1 when nothing waits. The type also serves as the runtime
     * permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the item to set as a sound, -1 when nothing waits; always cleared
     * together with pendingPermissionType.
     */
    private int pendingItemIndex = -1;

    /**
     * The list the adapter shows; it may be replaced by the manager's loaded list or by the
     * service's instance when both hold the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Read from podcast preferences in onStart; this code only stores it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up afresh by updateSeekBar and nulled in onStop, which ends the progress polling
     * loop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyColors from the theme or toolbar swatch; shuffle and
     * repeat indicators use inactiveColor when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding marks a bind in flight; onStop unbinds when either flag is set, and onStart
     * binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both offering a context menu entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Builds the share text for an item. A titled item becomes "title (artist, album, year)" with
     * only the present parts; an untitled item uses its uri. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". The result is passed into the listening_to format
     * string, so a null item yields that string with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present;
                // with none the plain title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String labeled = title + " (";
                    if (hasArtist) {
                        labeled += artist;
                        if (hasAlbum)
                            labeled += ", " + album;
                        if (hasYear)
                            labeled += ", " + year;
                    } else if (hasAlbum) {
                        // Without an artist the album leads, so title "Song", album "B", year
                        // "2001" gives "Song (B, 2001)".
                        labeled += album;
                        if (hasYear)
                            labeled += ", " + year;
                    } else if (hasYear) {
                        labeled += year;
                    }
                    labeled += ")";
                    title = labeled;
                }
                result = title;
                // For network items the address follows the title, separated by one space.
                if (item.isNetwork()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held. Type
     * and index are stored first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can pick the request up later. Without permission a rationale alert or the
     * system prompt appears, using the type as request code; with permission the type maps to a
     * RingtoneManager type and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked first; Yes
            // requests the permission, No or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1577708685_e130cd6031_30d1a689dd.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears straight away with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // 1, 2 and 3 match the context menu groups for ringtone, notification and alarm; other
            // values do nothing but still clear the pending state.
            switch(type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the second of which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // The action string carries this screen's name, as do the reply actions registered in
        // onStart.
        Intent loadIntent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.action.LOAD", null, this, Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Presents looked-up stream info. The task and item are cleared at once because the lookup has
     * ended; the rest is posted to the main-thread handler, which removes spinner dialog 3, fills
     * the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner goes first so the info dialog replaces it rather than stacking on
                // top of it.
                removeDialog(3);
                // The comparison with ShoutcastMetadata.empty() is by reference, so only that exact
                // instance counts as no data.
                if (result != null && result != ShoutcastMetadata.empty()) {
                    String eol = System.getProperty("line.separator");
                    // With a song title, the item title and song title are joined by two line
                    // separators: "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                    if (result.getSongTitle().length() > 0)
                        infoTitle = item.title + eol + eol + result.getSongTitle();
                    else
                        infoTitle = item.title;
                    // Five lines follow, one per line separator: online or offline from
                    // streamStatus (nonzero means online), current and unique listeners, peak,
                    // maximum, then bitrate.
                    final String onlineStatus = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    final String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    final String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                    final String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                    final String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                    infoShoutcast = onlineStatus + eol + listeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                } else {
                    infoTitle = item.title;
                    infoShoutcast = "";
                }
                // This path carries no artist, album or year, so those sections are hidden; the
                // description comes from the playlist item.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                trackInfoScrollY = 0;
                // infoReady is set before showDialog so onPrepareDialog fills the views from these
                // fields.
                infoReady = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /** Shows the live-stream lookup result; the lookup listener (LookupListener) calls it. */
    static void showLookupResult(Audioplayer_1577708685_e130cd6031_30d1a689dd activity, AudioItem item, ShoutcastMetadata result) {
        activity.showTrackInfo(item, result);
    }

    /** Resets the info dialog's scroll position. */
    static void resetTrackInfoScroll(Audioplayer_1577708685_e130cd6031_30d1a689dd activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Drops the finished lookup task. */
    static void clearTrackInfoTask(Audioplayer_1577708685_e130cd6031_30d1a689dd activity) {
        activity.trackInfoTask = null;
    }

    /** Drops the item whose info was looked up. */
    static void clearTrackInfoItem(Audioplayer_1577708685_e130cd6031_30d1a689dd activity) {
        activity.trackInfoItem = null;
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED both install the manager's list, carry
     * over the current modes and the service's position, redraw the list and hand the list to the
     * service if it was on the old one; LOADED also saves the list and refreshes the seek bar,
     * EXPANDED ends the refresh spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the same one as the old list, meaning the new list should be handed to it.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the loaded list keeps the current shuffle and
                // repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list in a static slot; null means nothing usable
                // came back and the old list stays.
                Playlist list = Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the rows are drawn with the current index and
                    // player state already copied from the service.
                    showPlaylistOnService(playlist);
                    refreshList();
                    resetPlaylistIcons();
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    // startIndex is reset to 0 each time a list is handed to the service, here and
                    // at every other hand-off in this class.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Resumes the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showPlaylistOnService(playlist);
                    refreshList();
                    resetPlaylistIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopProgress();
            } else if (!"com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; its status extra is an enum name, and
                // valueOf throws IllegalArgumentException on any other text.
                String statusString = intent.getStringExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    // Only an expansion error needs handling: it ends the spinner started by
                    // expandPlaylist.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on other
                // text, and a missing extra throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the new title and the pause button, stops blinking and resets
                // the time to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getTitle());
                    // true shows the pause button while the track is still preparing.
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // On stop the title is blanked unless it already shows the no_track text.
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // updateSeekBar reads duration and position and restarts the one-second polling.
                case Playing:
                    updateSeekBar();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and blinks the current time.
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn so each shows the new play state, then the cache states are
                // brought in line with it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same unit as the seek bar's maximum, which updateSeekBar sets
                // from getDuration.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and the title does not already read no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app59576.broadcast.ERROR".equals(action)) {
                // The error message, if present, replaces the title.
                String text = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Rotation of the default display when the activity was created; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity on the main thread, so posted runnables such as the info dialog
     * display run on the UI thread.
     */
    final private Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService is bound. After updating the seek bar it reconciles playlists: if the
     * service already holds a non-empty list that is the same playlist, the activity adopts the
     * service's instance so both share one current index; if the service has no list or an empty
     * one, it receives this activity's list. Then a pending auto-play track, or track 0 when
     * pendingRefresh is set, starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's service field; the checks below allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service list is treated the same as none.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's instance keeps later index changes visible to
                        // both sides, and the adapter is pointed at it too.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over pendingRefresh; both are cleared once a track is
                // started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // pendingRefresh plays the first row.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            resetPlaylistIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound goes false while audioService keeps its last value; playTrack binds
            // again when it finds the flag false.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService is bound: it sets the current cache file, asks for this screen's
     * cache file to be loaded, then starts a sync, which does nothing without cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Two names are used: audio_cache.dat as the current file, and this screen's own cache
            // file for loading.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audioplayer_1577708685_e130cd6031_30d1a689dd_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheApi is cleared along with the bound flag; cacheService keeps its value until
            // onStop.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time shows on alternate ticks; stopBlink leaves
            // it visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Polls the service position and reposts itself one second later while the service is playing;
     * it stops when playing ends, when onStop has nulled seekBar, or when audioService is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int pos = audioService.getPosition();
            // -1 means the service has no position, and the time text falls back to 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // Reposting only while playing keeps one poll per second and lets the loop end by
            // itself when playback pauses or stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Sets up views, restores saved state, then chooses how the playlist is obtained. When the
     * manager service is idle, an expandable playlist is requested from it and any other is built
     * directly from the resource arrays. When the manager is busy, the spinner shows if it is
     * expanding and the result arrives later by broadcast. Colors use theme defaults until a
     * toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All receivers here go through this in-process broadcast manager, so only broadcasts sent
        // through LocalBroadcastManager reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577708685_e130cd6031_30d1a689dd_activity_title);
        // The controls live in a ViewStub; NO_ID lets the inflated layout keep its own id instead
        // of taking the stub's.
        ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(View.NO_ID);
            // A null result hides the stub.
            View audioView = audioStub.inflate();
            if (audioView == null) {
                audioStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while still null; all controls share this activity's
        // onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot change the RecyclerView's own size, which lets it skip relayouts
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameRes starts at -1, so the name is resolved once per instance.
        if (appNameRes == -1) {
            appNameRes = AppNames.getNameRes(this);
        }
        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote; the keys must match that method.
        if (savedInstanceState != null) {
            infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog already showing or a lookup under way both count as getting track info.
            gettingTrackInfo = infoReady || trackInfoItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll offset defaults to 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The saved "StartProgressWhenActionReady" flag becomes refreshRunning, so a spinner
            // owed before recreation starts when the menu is built.
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen has already taken the launching intent's track.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track is to be auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // The manager may still be working from an earlier screen, in which case no new request is
        // sent.
        boolean isLoading = Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_types, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 86,400,000 ms (24 hours) old; while
                // track info is shown or pending, 0 is passed instead.
                loadPlaylist(!infoReady && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built here from the file, title, description and
                // type arrays, under "<RESOURCE_FOLDER>/playlist_4", with the effective modes and
                // this class's name as the id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = RESOURCE_FOLDER + "/playlist_4";
                // withResources returns the expander that reads the four arrays; its fields are
                // set before build produces the list.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_files, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_titles, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_descriptions, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored screen keeps the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_types, R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a load in progress completes without one.
            if (Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors derive colors from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)  {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause; the retained object itself comes from the
        // superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the key is absent and restore defaults it
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only put when a lookup is pending, so a restore reads null otherwise.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", infoReady);
        if (infoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live ScrollView so the saved offset is where the user left it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three local receivers, each step guarded so repeated
     * starts neither bind nor register twice; onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding marks the bind as started before the callback arrives, so onStop
            // unbinds even if the connection never completed.
            serviceBinding = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.ixlerel.dev2092.app59576.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.ERROR");
            // Broadcasts are matched against the actions above and the default category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Shows the current state at once; the connection callback refreshes it again once the
        // service is bound.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current track index before
        // the screen may go away.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On return from stopped, an expandable playlist catches up with the manager: EXPANDED status
     * re-runs expansion, SAVED reloads the file with a 24-hour max age; other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // cancels the sync, unbinds both services and unregisters the receivers, pairing each step
        // with onStart.
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A cancelled AsyncTask reports through onCancelled instead of onPostExecute, so no redraw
        // follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding calls no onServiceDisconnected, so the field is cleared here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes them be looked up again on the next start; a null seekBar
        // also stops progressRunnable.
        trackTitleView = null;
        seekBar = null;
        // Drops the refresh spinner and its owed flag.
        stopProgress();
    }

    @Override
    public void onDestroy()  {
        // A running lookup is cancelled before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Tries the banner again once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from requestWriteSettings. If settings are now writable and a request
     * is pending, it goes on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingPermissionType, pendingItemIndex);
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the bound service's playlist is the same as the shown one; it gates receiver
     * updates, the seek bar, the play buttons and the next and previous buttons.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the control buttons. Play hands the shown playlist to the service and asks it to
     * play from the playlist's current index, or 0 with no playlist; pause and stop send the
     * service's actions. Previous and next move the service when it plays this list, else only the
     * shown list's index moves. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When another list is playing, only the local current index moves and rows are
            // redrawn; nothing plays.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE; any other value switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id is
     * the row position, both read back by onContextItemSelected; Share on row 5 is group 4, item
     * 5. Pause, stop and restart appear only for the row the service is currently playing from
     * this list, download entries only for cacheable non-stream items, and cancel or delete only
     * when the cache service is bound and reports that state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // A null item still gets a menu, with the generic header and without the info entry.
        AudioItem item = playlist.get(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones also need telephony; hasPhone treats a missing telephony service as present.
        if (ringtoneEnabled && hasPhone())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        // Each entry is offered where its handler in onContextItemSelected acts.
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        // playlist is known non-null here from the early return.
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        // Stream items cannot be downloaded, so only cacheable non-stream items get download
        // entries.
        if (item != null && item.isCacheable() && !item.type.isStream()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (item != null && cacheService != null) {
            // QUEUED or DOWNLOADING offers cancel; a file already in the cache offers delete.
            CacheItem.CacheItemStatus status = cacheService.getItem(item.uri).status;
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            if (cacheService.hasCachedFile(item.uri))
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Shows share as an always-visible action when enabled, else removes it. Refresh is kept only
     * when needRefreshAction is set, and a spinner recorded in refreshRunning is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning)
                startProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's current track: its title unless it reads no_track, plus the
     * address of a network item. Without a track it describes the playlist's current item, and
     * with no text at all it shares the app name. Shuffle entries fall through to the superclass's
     * result; repeat entries return true only with a playlist. Refresh saves the list position and
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.share:
            String text = "";
            // hasTrack decides whether the service's track or the shown list's current item is
            // described.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isNetwork()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // A current index of -1 skips this, leaving the text empty so the app name is
                // shared.
                text = describeItem(playlist.getCurrent());
            }
            if (text.length() == 0) {
                String appName = AppNames.getName(this, appNameRes);
                text = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            return true;
        case R.id.goto_current_track:
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        case R.id.refresh:
            // Position is saved first so refreshList can scroll back once the expanded list
            // arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position and the group id the action, as set in onCreateContextMenu;
     * an id of -1 or an unknown group goes to the superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            // Dialog 3 shows a spinner, and its onPrepareDialog starts the lookup for
            // trackInfoItem.
            case 6:
                if (playlist == null)
                    break;
                AudioItem infoItem = playlist.get(position);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(3);
                }
                break;
            case 1:
                // Two steps: write settings access first, through the system screen if missing,
                // then storage permission in setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Share builds the row's text with describeItem; an empty text falls back to the app
            // name.
            case 4:
                intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.get(position);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                String appName = AppNames.getName(this, appNameRes);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this list.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart seeks to 0 when the row is playing; when the cache service is bound, its
            // saved progress for the row resets to 0 either way.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                    } else {
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    // Rows are redrawn when either the service or the cache changed.
                    if (playing || cacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Download runs through the bound cache service, or starts it with a DOWNLOAD intent
            // and auto-play off when unbound.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.get(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            // Download and play: a pending PLAY intent for AudioService, carrying the row index,
            // playlist id, manager prefix, title and a pending load intent for the manager, goes
            // to the cache service with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem downloadAndPlayItem = playlist.get(position);
                    if (downloadAndPlayItem != null && downloadAndPlayItem.isCacheable() && !downloadAndPlayItem.type.isStream()) {
                        // Request codes for the play intent and the load callback each come from
                        // IdGenerator.next.
                        int requestCode = IdGenerator.next();
                        Playlist myList = playlist;
                        String title = downloadAndPlayItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev2092.app59576.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
                        if (myList != null)
                            playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_ID", myList.id);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TITLE", title);
                        }
                        Intent callbackIntent = Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), callbackIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service queues the download with the pending play intent;
                        // otherwise the service is started with a DOWNLOAD intent carrying it and
                        // auto-play on.
                        if (cacheService != null) {
                            cacheService.queueDownload(downloadAndPlayItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", downloadAndPlayItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelledItem = playlist.get(position);
                    if (cancelledItem != null)
                        cacheService.cancelDownload(cancelledItem.uri);
                }
                break;
            // Delete goes through the bound service or, when unbound, a DELETE intent carrying the
            // item's uri.
            case 19:
                if (playlist != null) {
                    AudioItem deletedItem = playlist.get(position);
                    if (deletedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", deletedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(deletedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs. Dialog 2 wraps the inflated track info view; dialog 3 is an
     * indeterminate spinner whose cancel stops the running lookup and removes the dialog so it is
     * built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch(which) {
        case 2:
            LayoutInflater dialogInflater = LayoutInflater.from(this);
            // Inflated with no parent; the dialog becomes its container.
            trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
            // The info dialog's positive button and cancel both clear infoReady so it is
            // not shown again after a restore.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    infoReady = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    infoReady = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling acts only when a task is running.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(which);
            break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2 it fills each section from the
     * info fields and hides sections with empty text. For dialog 3 it starts the right lookup for
     * trackInfoItem: a stream lookup, an asset tag reader, or a metadata reader on the uri, each
     * reporting back through a listener that leads to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which == 2) {
            if (infoReady && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of each section are shown or hidden together, so
                // a missing value leaves no empty heading.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable after the new
                        // text is set, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (which == 3) {
            // The item is copied to a local so the lookup and listeners keep it even if the field
            // is cleared meanwhile.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Stream items: a new address starts the stream lookup; the address in lastBadHtml
                // goes straight to basic info with the empty metadata object, which showTrackInfo
                // treats as no data.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask.LookupListener shoutcastListener = new Audioplayer_1577708685_e130cd6031_30d1a689dd_LookupListener(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // TrackInfoListener and ShowBasicTrackInfo fill the tag fields and the address; the description is the item's.
                infoDescription = item.description;
                TrackInfoListener metadataListener = new Audioplayer_1577708685_e130cd6031_30d1a689dd_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // Assets sit under the playlist's folder when set: folder "music" and uri
                        // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // A missing asset still ends in the info dialog, with the item's
                            // title and uri kept, its tag fields blank.
                            handler.post(new Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowBasicTrackInfo(this, item));
                        }
                    }
                    return;
                }
                // Non-asset items are read from their uri.
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the spinner is removed on the next loop turn, since it
            // cannot be removed during its own preparation, and the failure toast shows.
            if (handler != null) {
                handler.post(new Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowNoTrackInfo(this));
            }
        }
    }

    /**
     * Sources in order: the saved preference, then the shown playlist, then the service, then OFF.
     * The preference read yields OFF for a missing key, so the later sources apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffle and repeat are stored in this named file shared by all instances, apart from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app59576.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException on text that is no ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the shown list and the service's list, refreshes the icon, stores
     * it and optionally toasts. Turning shuffle on shuffles the shown list; the service list is
     * shuffled separately only when it does not hold the same tracks as the shown one. Menu
     * callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist myList = null;
        Playlist serviceList = null;
        if (playlist != null) {
            myList = playlist;
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceListChanged = false;
                if (myList != null && serviceList.hasSameTracks(myList)) {
                    serviceListChanged = false;
                } else {
                    serviceListChanged = true;
                }
                if (serviceListChanged) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service and the shown list, updates the icon and stores it under
     * REPEAT_MODE; track order is untouched.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Redraws both indicators from the effective modes, as after a new list arrives or the service
     * connects.
     */
    private void resetPlaylistIcons() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL resets the
     * plain shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks its drawable, ONE_TRACK using the repeat-one icon, and ends with the active
     * or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means take the toolbar theme's primary text color as activeColor; without a toolbar theme
     * activeColor keeps its value. inactiveColor is a tinted version when the theme exists, else
     * equal to activeColor. Transport buttons and time texts use activeColor, the shuffle and
     * repeat indicators inactiveColor.
     */
    private void applyColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                vibrantColor = ThemeAttrs.defaultColorOf(ThemeAttrs.getTextColorPrimary(this, toolbarTheme));
                activeColor = vibrantColor;
            }
        } else {
            activeColor = vibrantColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeAttrs.tintedColor(ThemeAttrs.getTextColorPrimary(this, toolbarThemeAttr), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Scrolls to the row stored by saveListPosition; getPreferences uses a file private to this
     * activity class.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
            return;
        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Makes index current and, with the service bound, hands it the list and sends PLAY with that
     * index. Nothing plays when the adapter has no item at index or audioService is still null;
     * onServiceConnected and refreshList start pending tracks later.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;
                // serviceBound can be false while audioService is still set, as after onStop or a
                // lost connection; binding again here reconnects.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A list built here
     * with this screen's path, modes and id is placed in the manager's loaded slot before the
     * request, and SAVE_AFTER_EXPANDING asks for the result to be saved. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = RESOURCE_FOLDER + "/playlist_4";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_files);
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_titles);
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577708685_e130cd6031_30d1a689dd_track_types);
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * Places the shown playlist in the manager's loaded slot before sending SAVE with the playlist
     * file name, so the slot already holds this list when the request is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager.action.SAVE", null, this, Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void showPlaylistOnService(Playlist newList) {
        // When the service's list is not the shown list but is the same playlist as newList, its
        // current track is found in newList: the service's index is kept if the item there is
        // still the current item. Example: service index 3 holds an older item while the current
        // one sits at 5 in newList, so 5 becomes current. A service list of another playlist
        // leaves everything unchanged.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.sync is called before any comparison of the service list.
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.get(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Items are matched by equality first, then by uri.
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that fails isValidIndex leaves newList's current index as it was.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The player state is copied whenever the service has a list, then newList becomes
                // the service's playlist.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards points it at the current playlist, then
     * restores the saved row. With the service bound, a pending auto-play track, or track 0 for
     * pendingRefresh, starts only if the service is buffering, or is paused on another playlist,
     * since && binds tighter than ||. The auto-play index is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577708685_e130cd6031_30d1a689dd);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter existingAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (existingAdapter != null)
                existingAdapter.setPlaylist(playlist);
        }
        // Runs on every refresh, so a reloaded list scrolls back to the saved row.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return early, leaving pendingRefresh as it is.
                return;
            }
            pendingRefresh = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A null uri counts as not new, so stream info is shown without a lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The request code is the sound type from setSoundWithPermission. An empty result array, as
     * when the request is interrupted, grants nothing. The pending request is cleared afterwards
     * for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, index is valid, the
     * item is not a live stream and, for ringtones, the device has telephony; each failure shows
     * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.get(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Replies come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * One click listener serves both Yes and No and tells them apart by the button argument; a
     * cancel by back key or outside touch goes to cancelListener.
     */
    private void showAlert(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on devices without
     * telephony, does not.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a ProgressBar in the refresh item's place. Without the item yet, refreshRunning records
     * that the spinner is owed and onCreateOptionsMenu starts it later; with the item it is false.
     */
    private void startProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        refreshRunning = refreshItem == null;
    }

    /**
     * Restores the refresh icon and drops any owed spinner.
     */
    private void stopProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshRunning = false;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen; the
     * result comes back to onActivityResult under request code 50. No or cancel drops the pending
     * request.
     */
    private void requestWriteSettings(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingItemIndex = index;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: URI for this app, so the settings screen opens on its own
                            // entry.
                            intent.setData(Uri.parse("package:com.ixlerel.dev2092.app59576"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Write settings access is a special grant from API 23 (M); older versions hold it from
     * installation, hence true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer only once the time view is known, and leaves the text visible whatever phase
     * the blink was in.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no view is found, so saved state still holds the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The time views are found lazily on first use and then reused.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Finds the seek bar again on each call, since onStop nulls it. With the service playing this
     * list it shows the track's duration, position and title, hooks user drags to seekTo and
     * starts polling while playing; otherwise it disables the bar, sets both times to 0:00, shows
     * the no_track title, stops blinking and redraws rows.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                // The bar works in the service's position unit, with getDuration as its maximum.
                seekBar.setMax(duration);
                // The service's title replaces the shown one only when no title view is cached, no
                // status exists, or the status reads no_track.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTitle());
                int pos = audioService.getPosition();
                String current;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    current = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);
                duration = audioService.getDuration();
                // -1 means the duration is unknown and shows as 0:00.
                String total = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                setTotalTime(total);
                // Polling starts only while playing; a paused track keeps its last position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic updates from polling and broadcasts are ignored; only user
                    // drags seek.
                    if (!fromUser)
                        return;
                    if (audioService == null)
                        return;
                    // A drag seeks only while this list plays, though the time text follows the
                    // thumb either way.
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            });
            // Button state follows the service, so the pause button shows only while it plays.
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets progress and time text, looking the bar up only if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause while this list is playing, play otherwise,
     * including when another list is playing.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPlay = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reusing one Toast replaces the message on screen instead of queuing another toast for each
     * tap.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True when the cache service is bound, the path is non-empty and the file the service maps it
     * to exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    private static String getEventName() {
        return ACTION_TAG + "_event";
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1577708685_e130cd6031_30d1a689dd activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or cache service nothing changes and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Being on Wi-Fi is the condition for keeping items pinned; general availability
                // gates starting queued downloads.
                boolean downloadPinned = ConnectivityUtil.isOnWifi();
                boolean online = ConnectivityUtil.isAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this list;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        // cancel(true) from startCacheSync or onStop is noticed here, between
                        // items.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean playing = item.matches(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem download = activity.cacheService.getItem(uri);
                            if (download.pinned) {
                                if (!(downloadPinned && activity.cachedFileExists(download.path))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else if (download.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (downloadPinned && activity.cachedFileExists(download.path)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            // The status comes from the CacheItem object obtained above for this
                            // item.
                            CacheItem.CacheItemStatus state = download.status;
                            if (online && state == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isStream())
                                    activity.cacheService.download(item.uri);
                            } else if (state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) {
                                if (!samePlaylist || !playing) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it as it is.
                        if (samePlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download reconciliation runs.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem download = activity.cacheService.getItem(uri);
                            if (download.pinned) {
                                if (!(downloadPinned && activity.cachedFileExists(download.path))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else if (download.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (downloadPinned && activity.cachedFileExists(download.path)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object value) {
            // doInBackground returns a Boolean, unboxed here.
            boolean changed = (Boolean)value;
            // The list is redrawn only for a completed pass that changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
