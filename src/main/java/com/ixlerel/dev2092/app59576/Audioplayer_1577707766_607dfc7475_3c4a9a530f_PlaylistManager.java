/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader. It rejects the file as stale when it is older than the requested age,
 * and otherwise makes it the current playlist. An expand builds a new playlist from the current
 * one plus four string-array resources, and can then save it. A save writes the current playlist
 * to a file. The current playlist is a static field shared through the package-level getter and
 * setter, and each step's status is kept in a field and committed to SharedPreferences, so other
 * components can query it with getStatus without reaching the service.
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

public class Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_EXPAND = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The product is computed in int; 86,400,000 stays well below Integer.MAX_VALUE before it is
     * widened to long. It applies only when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

    /**
     * Static, so it outlives each service instance between queued intents and other classes can
     * read it through getCurrentPlaylist. It is replaced when a loaded or expanded broadcast is
     * sent.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; the not-loaded and error broadcasts copy this field into
     * EXTRA_STATUS.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static final String prefix = "com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getPrefix()
    {
        return prefix + ".";
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works without a running service; UNKNOWN when
     * nothing is stored. valueOf throws if the stored text is not a PlaylistManagerStatus name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(STATUS_KEY))
                status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These checks read the persisted status afresh on every call, so they reflect the last
     * setStatus made by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    public Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager()
    {
        super("Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is. Leaving the extra out would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void saveStatus(String key, PlaylistManagerStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the value is written, so the stored status
                // is in place before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field first and then the preference, so the broadcast status and the stored
     * status stay the same.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check. Otherwise it
     * returns null with status STALE, ERROR_LOADING or NOT_FOUND. After a cancelled load the
     * status stays LOADING, and onHandleIntent sets the final status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // Taken before load so the time spent loading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = currentTime - loader.timestamp;
                    // With the default 86,400,000 ms, a file stamped 25 hours ago gives an age of
                    // 90,000,000, which exceeds the limit and is marked STALE. A timestamp later
                    // than now gives a negative age and is stale too. A maxAgeMillis of 0 or less
                    // skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone, so a save in progress is not marked cancelled.
        if (status != PlaylistManagerStatus.SAVING)
        {
            // Cancel the loader if it's mid-flight
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once. A null name is left out of the error
                // broadcast, while an empty one is included.
                if (fileName ==  null || "".equals(fileName))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist pl = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes priority over any result, because onStartCommand can set
                // these flags on the main thread while the load runs.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (pl != null)
                    handleBroadcastPlaylistLoaded(fileName, pl);
                else
                    handleBroadcastPlaylistNotLoaded(fileName);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expanding needs a current playlist; without one the request ends in
                // ERROR_EXPANDING and no playlist id is broadcast.
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String id = null;
                if (oldPlaylist != null)
                    id = oldPlaylist.id;
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing array id reads as 0, so callers have to pass all four ids for
                // getStringArray to find the arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name still honours the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the current playlist's id and name, and the lines
                        // below carry over its description, image URL, author and options before
                        // the resource arrays are expanded into it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] capableOfPreviewTrackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.options = oldPlaylist.options;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, capableOfPreviewTrackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during the expand is checked first, so a cancelled expand
                // publishes nothing even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (newPlaylist != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // The service is told with the new playlist, before currentPlaylist is
                    // replaced in handleBroadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    handleBroadcastPlaylistExpanded(newPlaylist);
                    // This saves newPlaylist, which handleBroadcastPlaylistExpanded has just made
                    // the current playlist.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, fileName);
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; a null playlist or a missing name ends in
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist pl = getCurrentPlaylist();
                savePlaylist(pl, fileName);
            }
            else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty name, or
     * an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName)
    {
        if (pl != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Wraps the playlist in a loader so it can be written. It is held in the shared field,
            // where onStartCommand can mark it cancelled.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistManagerStatus.SAVED);
                handleBroadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void handleBroadcastPlaylistLoaded(String fileName, Playlist pl)
    {
        if (pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = pl;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void handleBroadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1577707766_607dfc7475_3c4a9a530f_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void handleBroadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so receivers
        // can tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void handleBroadcastPlaylistExpanded(Playlist pl)
    {
        if (pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app59576.Audioplayer_1577707766_607dfc7475_3c4a9a530f.PlaylistManager.action.CANCEL".equals(action))
            {
                // Runs on the main thread as each intent arrives, so a CANCEL takes effect while
                // onHandleIntent is still busy with an earlier intent, instead of waiting its turn
                // in the queue.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
