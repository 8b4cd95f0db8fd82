package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev2092.app59576.Playlist.PlaylistExpander;
import com.ixlerel.dev2092.app59576.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading and (optionally) expanding or saving a playlist asynchronously.
 * Each of these actions is initiated and handled based upon the corresponding intent
 * passed to startService().
 * To respond to changes in the status of the playlist currently being processed, register
 * a broadcast receiver for the PlaylistManager.broadcast.action suffixes listed below.
 */
public class Audioplayer_1577708387_d101baeaa4_cd34214b34_PlaylistManager extends IntentService {
	// The extras that control behavior.
	private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Maximum playlist age used when the load intent does not give one (one day).
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Actions and broadcasts share this prefix, so receivers must match the full prefixed strings,
	 * not the short suffixes.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev2092.app59576.Audioplayer_1577708387_d101baeaa4_cd34214b34.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Broadcast extras.
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev2092.app59576.PlaylistManager.extra.STATUS";

	// Shared preferences holding the last status.
	private static final String PREFS_NAME = "com.ixlerel.dev2092.app59576.Audioplayer_1577708387_d101baeaa4_cd34214b34.PlaylistManager";
	/**
	 * Status is stored by enum name; getStatus parses it back with valueOf, so renaming a status
	 * constant breaks reading older saved values.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// Our loader, which implements the playlist loading and saving logic.
	private volatile PlaylistLoader loader;

	// Our expander, which expands the playlist from resource arrays.
	private volatile PlaylistExpander expander;

	// Broadcast manager for sending any broadcasts.
	private LocalBroadcastManager broadcastManager;

	// Flag indicating that processing has been cancelled.
	private volatile boolean cancelled;

	// The current status of the playlist being processed.
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	// The currently loaded playlist.
	private static Playlist currentPlaylist;

	public Audioplayer_1577708387_d101baeaa4_cd34214b34_PlaylistManager() {
		super("Audioplayer_1577708387_d101baeaa4_cd34214b34_PlaylistManager");
	}

	/**
	 * Get the intent to request that a playlist be loaded from a data source.
	 */
	static Intent loadIntent(final Context context, final String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1577708387_d101baeaa4_cd34214b34_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 disables the staleness check in loadPlaylist, so playlists loaded through
		// this intent are accepted at any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets the last status saved in the shared preferences.
	 */
	static PlaylistManagerStatus getStatus(final ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// An unknown stored name makes valueOf throw IllegalArgumentException; a missing key or
		// missing prefs yields UNKNOWN.
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * Flag to indicate whether expanding is in progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Flag to indicate whether loading is in progress.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may be followed by a
		// save.
		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Flag to indicate whether saving is in progress.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running during teardown so the file write is not cut
		// short.
		if ((status != PlaylistManagerStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			// The loader is cancelled by setting its state directly.
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Intents run one at a time on the worker thread, in arrival order.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked before the result, so a playlist returned after a
					// cancel is dropped and reported as an error.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expanding works on the static current playlist, so a load must have finished
                // first or this reports ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String id = null;
                if (playlist != null) {
                    id  = playlist.id;

                    // Missing resource ids default to 0, and getStringArray throws for id 0, so
                    // callers must supply all four arrays.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs a non-empty filename and the flag; a null
                    // filename passes this check but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayResId);
                                final String[] titles = res.getStringArray(titlesArrayResId);
                                final String[] desc = res.getStringArray(descArrayResId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayResId);

                                expander.description = playlist.description;
                                expander.thumbnailUrl = playlist.thumbnailUrl;
                                expander.imageUrl = playlist.imageUrl;
                                expander.sourceUrl = playlist.sourceUrl;

                                expandedPlaylist = expander.expand(files, titles, desc, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked first, so a cancel that lands
                    // mid-expand wins over a built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // The audio service is told about the expanded playlist, and
                        // broadcastPlaylistExpanded replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving always writes the static current playlist; if none is loaded this becomes
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Process a cancel request if it comes in while a load or expand is happening.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as soon as the intent arrives, before any queued intent
			// is handled, so it can interrupt the work already running.
			cancelled = true;
			if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which also cancels a loader or expander that is still
			// pending.
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the given playlist to the specified file name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported without creating a loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the loader is replaced, so onDestroy will not cancel this save.
			setStatus(PlaylistManagerStatus.SAVING);

			// Create a loader with the loaded playlist for saving.
			loader = new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				e.printStackTrace();
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Load a playlist from the given file. Returns null if the playlist is stale, missing,
	 * could not be loaded or loading was cancelled or had failed.
	 * 
	 * @param filename
	 *            the playlist to load
	 * @param maxAgeMs
	 *            the maximum age allowed of the playlist, or 0 for no limit
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;

		// Create a loader for the specific playlist.
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading so that load time does not count toward the
				// age. Example: timestamp 1,000, now 90,000,000 gives an age of 89,999,000 ms,
				// which exceeds the 86,400,000 default, so the playlist is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader was cancelled or failed, null is returned; a failed load is an
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMs = now - loader.timestamp;

					// A negative age (timestamp in the future) counts as stale unless maxAgeMs is
					// 0 or less.
					if ((maxAgeMs <= 0L) || ((ageMs >= 0L) && (ageMs <= maxAgeMs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
						setStatus(PlaylistManagerStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				e.printStackTrace();
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Sets the current status and saves it in the shared preferences.
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Save the given status in the shared preferences.
	 */
	private void saveStatus(final String key, final PlaylistManagerStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast to let UI (or other service) know that an error occurred.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name, so receivers can tell cancellation from failure.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(i);
	}

    /**
     * Broadcast to let UI (or other service) know that playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated only after a successful load, before the broadcast, so
            // receivers can read it straight away.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Broadcast to let UI (or other service) know that playlist has NOT been loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

	/**
	 * Broadcast to let UI (or other service) know that playlist has been expanded.
	 */
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Broadcast to let UI (or other service) know that playlist has been saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
}
