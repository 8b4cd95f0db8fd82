/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a status in the volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the
 * isExpanding-style helpers. Results go out as local broadcasts. A successful load or expansion
 * first stores the playlist in the static currentPlaylist, which receivers then read through
 * getCurrentPlaylist. A CANCEL intent is handled in onStartCommand, ahead of any queued work, by
 * setting a flag and cancelling the active loader and expander.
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

public class Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot, so action and broadcast names are appended straight onto it.
	 * getActionPrefix also exposes it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev2092.app59576" + "." + "Audioplayer_1577708064_d34bdbb063_81bcfa3724.PlaylistManager.";

	// SharedPreferences
	private static final String PREFERENCES_NAME = "com.ixlerel.dev2092.app59576" + "." + "Audioplayer_1577708064_d34bdbb063_81bcfa3724.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Intent actions
	private static final String LOAD    = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND  = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE    = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL  = ACTION_PREFIX + "action.CANCEL";

	// Intent extras
	private static final String FILENAME = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_INTENT_EXTRA = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.ixlerel.dev2092.app59576" + "." + "PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Unlike the other broadcast names this one is package-visible, so classes outside the service
	 * can register a receiver for it.
	 */
	static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * This is written on the worker thread and read on the main thread in onDestroy, which is why
	 * it is volatile. broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that a cancel on the main thread reaches the instance the worker thread is
	 * using. savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared with callers. The broadcast
	 * helpers set it just before they notify listeners.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super(Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD, null, context, Audioplayer_1577708064_d34bdbb063_81bcfa3724_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any stored playlist is
		// accepted. Without the extra, the one-day default applies instead.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, because every broadcast helper sends through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled only when no save is in progress. The expander
		// is cancelled whatever the status.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent is delivered, while
			// onHandleIntent only sees it after earlier intents finish. Handling CANCEL here lets
			// it stop work already in progress. The intent is still passed to super and later
			// reaches onHandleIntent, where it does nothing.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist that finished loading
					// just before a cancel is therefore reported as an error and never broadcast
					// as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The loading/expanding process has been cancelled.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
						// FRESH if createPlaylist gave null) travels in the extra, so receivers
						// can tell why nothing loaded.
						final Intent signalIntent = new Intent();
						signalIntent.setAction(PLAYLIST_NOT_LOADED);
						signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						signalIntent.putExtra(STATUS_INTENT_EXTRA, status.name());
						signalIntent.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(signalIntent);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				Playlist outputPlaylist = null;
				setStatus(PlaylistManagerStatus.EXPANDING);
				// The static is read once, so if it is reassigned during expansion this run is
				// unaffected.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final Resources resources;
					// Missing ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so the caller must supply all four.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename disables saving even when the flag is set. A null filename
					// with the flag set still tries, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before expansion starts returns here, without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The source playlist's metadata is copied onto the expander so the
							// built output keeps it.
							expander.author = playlist.author;
							expander.info = playlist.info;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expand takes priority over a null output, so it is reported
					// as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// The expanding process has been cancelled.
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outputPlaylist == null) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService, listeners and currentPlaylist get the expanded output.
						AudioService.onPlaylistExpanded(outputPlaylist);
						broadcastPlaylistExpanded(outputPlaylist);
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfter) {
							savePlaylist(outputPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static currentPlaylist holds. A null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the cache age is measured against the time the
				// request started.
				final long systemTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long cacheAgeMillisecs = (systemTimeMillisecs - loader.timestamp);
					// With the default max of 86,400,000, a timestamp 3,600,000 ms old gives age
					// 3,600,000, so the playlist is FRESH. An age of 90,000,000 is STALE and
					// returns null. A timestamp later than the request time gives a negative age,
					// which is STALE unless the max is 0 or less.
					if (maxAgeMillisecs <= 0 || (cacheAgeMillisecs >= 0 && cacheAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						// FRESH is set even if createPlaylist returns null, which the caller then
						// reports as PLAYLIST_NOT_LOADED.
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistManagerStatus.SAVING);
			// The loader field now wraps the playlist being saved. While the status is SAVING,
			// onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on every failed path: null playlist, null or empty filename, or an IOException
		// during save.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Static, so any component with a context can read the last persisted status without binding
	 * to the service. It returns UNKNOWN when no status has been stored. A stored string that is
	 * not an enum constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus outputStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				outputStatus = PlaylistManagerStatus.valueOf(preferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return outputStatus;
	}

	/**
	 * Each of these helpers compares only the persisted status, so it reflects the most recent
	 * setStatus from any service instance.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = readStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	private void setStatus(PlaylistManagerStatus value) {
		// The field is updated before it is persisted, because broadcastError reads the field for
		// its STATUS extra.
		status = value;
		putStatus(STATUS, value);
	}

	private void putStatus(String key, PlaylistManagerStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see this
	 * playlist. A null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent signalIntent = new Intent();
			signalIntent.setAction(PLAYLIST_LOADED);
			signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			signalIntent.putExtra(FILENAME, filename);
			signalIntent.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(signalIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent signalIntent = new Intent();
		signalIntent.setAction(PLAYLIST_SAVED);
		signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
		signalIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(signalIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent signalIntent = new Intent();
			signalIntent.setAction(PLAYLIST_EXPANDED);
			signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			signalIntent.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(signalIntent);
		}
	}

	/**
	 * The filename and playlist id are added only when they are non-null. The status name lets
	 * receivers tell cancellation apart from load, expand or save errors.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent signalIntent = new Intent();
		signalIntent.setAction(ERROR);
		signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
		signalIntent.putExtra(STATUS_INTENT_EXTRA, status.name());
		if (filename != null) {
			signalIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			signalIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(signalIntent);
	}

}
