/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a stored
 * playlist, expanding the loaded one from string-array resources, saving it, and cancelling.
 * onHandleIntent dispatches on the intent action to loadPlaylist, the expand steps or
 * savePlaylist, and reports each outcome through setStatus and a local broadcast built from the
 * action, broadcast and extra constants declared here. The last loaded or expanded playlist is
 * kept in a static field shared across service instances, so expand and save requests depend on an
 * earlier successful load or expand. Every status change is also written to private shared
 * preferences, which the static readStatus helpers query from other components.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager extends IntentService
{
    /**
     * The constants below are built from this prefix, and static fields initialise in textual
     * order, so it has to be declared before them.
     */
    private static final String ACTION_BASE_NAME = getActionPrefix();

    public static String getActionPrefix()
    {
        return "com.ixlerel.dev2092.app59576." + "Audioplayer_1577708685_e130cd6031_30d1a689dd" + "." + "PlaylistManager.";
    }

    public static final String ACTION_LOAD = ACTION_BASE_NAME + "action.LOAD";

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
     * stored playlist of any age; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static final String ACTION_EXPAND = ACTION_BASE_NAME + "action.EXPAND";
    
    public static final String ACTION_SAVE = ACTION_BASE_NAME + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_BASE_NAME + "action.CANCEL";

    public static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts.
     */
    public static final String EXTRA_BASE_NAME = "com.ixlerel.dev2092.app59576.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "extra.FILENAME";

    /**
     * only for non playlist expanded
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";
    
    /**
     * only for playlist expanded
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";

    /**
     * only for playlist expanded
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "extra.FILES_RES_ID";

    /**
     * only for playlist expanded
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "extra.TITLES_RES_ID";

    /**
     * only for playlist expanded
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";

    /**
     * only for playlist expanded
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "extra.PLAYLIST_ID";

    /**
     * Carries the PlaylistManagerStatus name with error and not-loaded broadcasts, so receivers
     * can tell, for example, NOT_FOUND from STALE or ERROR_LOADING.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + "extra.STATUS";

    /**
     * Name of the private preferences file where setStatus persists the latest status under
     * PROPERTY_STATUS.
     */
    private static final String PROPERTIES_NAME = "com.ixlerel.dev2092.app59576.Audioplayer_1577708685_e130cd6031_30d1a689dd.PlaylistManager";

    private static final String PROPERTY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is set by the loaded and expanded
     * broadcast helpers and by setLoadedPlaylist, and read by expand and save requests.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns UNKNOWN when no status has been written yet or the preferences are unavailable;
     * otherwise the name last committed by setStatus, so another component sees the worker's
     * latest step.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PROPERTIES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PROPERTY_STATUS))
            status = PlaylistManagerStatus.valueOf(preferences.getString(PROPERTY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy, so writes must be visible across
     * threads.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Holds whichever loader the latest load or save created; cancelling sets its state to
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager()
    {
        super("Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper sends through this manager, so the broadcasts stay inside the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // do not cancel saving
        if (status != PlaylistManagerStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
        	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
        	// true from the start of the request.
        	setStatus(PlaylistManagerStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename is reported as ERROR_LOADING without a filename or
            // playlist id.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a playlist read just as a cancel
            // arrived is reported as cancelled rather than loaded. A cancelled loader leaves the
            // status at LOADING, which is replaced here.
            if (cancelled || (store != null && store.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null)
            {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
                // A null result covers stale, missing and failed files; the status loadPlaylist
                // set, such as STALE or NOT_FOUND, travels in EXTRA_STATUS.
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistManagerStatus.EXPANDING);
            
            Playlist expandedPlaylist = null;
            // Expansion works on whatever playlist was last loaded or expanded, so a load must
            // have succeeded first; otherwise the request ends with ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            final String playlistId = playlist != null ? playlist.id : null;
            if (playlist == null)
            {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each extra names a string-array resource; the four arrays go to the expander
            // together, in the order files, titles, descriptions, track types.
            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still lets the flag be set, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before expansion started ends the request before any resources
            // are read.
            if (cancelled)
            {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else
            {
                Resources resources = playlist != null ? getResources() : null;
                if (resources != null)
                {
                    // Stored in the field before expanding, so onStartCommand or onDestroy can
                    // cancel this expansion while it runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] mediaTypes = resources.getStringArray(trackTypeResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // The id and name come through the constructor and the remaining header
                        // fields are copied here, so the expanded playlist keeps the loaded one's
                        // metadata.
                        playlistExpander.title = playlist.title;
                        playlistExpander.subtitle = playlist.subtitle;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, mediaTypes).build();
                    }
                }
            }
            // If the expander was cancelled, any playlist it produced is discarded and the request
            // is reported as cancelled.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null)
            {
                // Status becomes EXPANDED before the broadcast; when saving follows, the persisted
                // status moves on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistManagerStatus.EXPANDED);
                // The service is told about the expanded playlist, which the broadcast carries.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (savePlaylist)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves the static loadedPlaylist, not a playlist carried by the intent; savePlaylist
            // sets SAVING again and handles a null playlist or filename.
            setStatus(PlaylistManagerStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Unlike onDestroy, this cancels the loader even while a save is running; stopSelf
                // then ends the service, and onDestroy checks the loader and expander again.
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf(); 
            }
        }
        // The cancel intent is still passed on, so it is queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Audioplayer_1577708685_e130cd6031_30d1a689dd_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they work from any component but reflect only the
     * most recent step; a finished or failed step reads as false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Creates a new loader, reads the file and judges freshness from its timestamp, with the clock
     * read before loading so reading time is not counted. With maxAge 86400000 and a timestamp two
     * hours old, age is 7200000 and the playlist is FRESH; at 25 hours it is STALE and null is
     * returned. A timestamp ahead of now gives a negative age, which is stale unless maxAge is 0
     * or less. A cancelled load sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed())
                {
                    long age = now - store.timestamp;
                    // a max age of zero or less accepts any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told only of fresh playlists; the broadcast that stores
                        // it in loadedPlaylist follows later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, NOT_FOUND, distinct from ERROR_LOADING for
                // other read errors.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and kept in store, which onDestroy
     * leaves running while the status is SAVING. Success sends PLAYLIST_SAVED and returns early;
     * an IOException falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null)
        {
            try
            {
                store.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status, which the broadcasts report, and the persisted copy read by
     * readStatus in step; callers set it before broadcasting so the broadcast carries the new
     * status.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        saveStatus(PROPERTY_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the instance status at send time, so it reflects the most recent setStatus call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        final String playlistId = playlist != null ? playlist.id : null;
        // Storing the playlist here is what makes it available to later expand and save requests.
        if (playlist != null)
            loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        final String playlistId = playlist != null ? playlist.id : null;
        if (playlist != null)
            loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * following broadcast is sent and a receiver calling readStatus sees it.
     */
    private void saveStatus(String key, PlaylistManagerStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PROPERTIES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
