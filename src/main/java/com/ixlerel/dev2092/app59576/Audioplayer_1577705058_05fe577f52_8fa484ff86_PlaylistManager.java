/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel requests are caught earlier in
 * onStartCommand on the main thread, so they can flag a running loader or expander. Every status
 * change is kept in a field and also in shared preferences, so the static helpers can read it from
 * other components. The static currentPlaylist ties the actions together: a load or expand
 * replaces it, and expand and save read it. broadcastManager is set in onCreate and must exist
 * before any result is sent.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.ixlerel.dev2092.app59576";
	/**
	 * PREFIX ends with a dot, so action and broadcast names append directly to it. The preferences
	 * file name is PREFIX without that trailing dot.
	 */
	@SuppressWarnings("hiding")
	private static final String PREFIX = "com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.";

	// status of this service
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// messages that this service broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// extras
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistManagerStatus name, so receivers of error and not-loaded broadcasts can tell
	 * why the request failed.
	 */
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS"; 
	/**
	 * This extra and the three after it are resource ids of string arrays that the expand action
	 * reads. A missing extra becomes 0.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent, the
	 * 24-hour default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default cache expiry time
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Static, so it outlives each service instance. It is replaced by a successful load or expand
	 * and by setCurrentPlaylist. Expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * One field serves both loading and saving, so onDestroy and cancel act on whichever was
	 * created last.
	 */
	@SuppressWarnings("hiding")
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@SuppressWarnings("hiding")
	public Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager() {
		super("Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager");		
	}

	/**
	 * Sets max age to 0, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load fails, is cancelled, finds no file or finds stale data, and
	 * leaves the reason in status. Example: with maxAgeMillis 86400000, data saved 2 hours ago
	 * gives age 7200000, which is FRESH; data saved 25 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// create new loader that loads the saved audio items
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Time is taken before load, so the time spent reading is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
			// A cancelled loader leaves status at LOADING; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// if data expired, do not return playlist
			long age = now - loader.timestamp;
			// A negative age, meaning the timestamp is later than now, counts as STALE unless the
			// age check is off.
			if (maxAgeMillis <= 0 || 
				(age >= 0 && age <= maxAgeMillis)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else setStatus(PlaylistManagerStatus.STALE);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not an enum name.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// Must use the same preferences name as saveStatus.
		SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// Replaces any previous loader. onDestroy leaves it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			sendPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The status is persisted as well as kept in the field, so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, so they report the last status written, even when no
	 * request is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent, since every result path broadcasts through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled here. A pending or running load has its state set to
	 * CANCELLED directly.
	 */
	@Override
	public void onDestroy() {
		// make sure we stop the loader/saver if pending
		if (status != PlaylistManagerStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// make sure we stop the expander if pending
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// called as a result of startService(Intent)
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, with no status change or broadcast.
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so isLoadingOrExpanding is true for the whole
			// request.
			setStatus(PlaylistManagerStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any one of the three cancel flags, including an expander's, turns the result into
			// CANCELLED_LOADING, even after a FRESH load.
			if (cancelled || (loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}
			} else {
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
			}
		}
		// need to expand a playlist
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Expands whatever playlist the last load, expand or setCurrentPlaylist stored.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check. If the flag is true, savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// if we have been cancelled, do not expand
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				sendError(null, playlistToExpand.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// expand our playlist
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descs = res.getStringArray(descId);
						String[] types = res.getStringArray(typesId);
						// make sure our expander has the same settings as the main loader
						expander.description = playlistToExpand.description;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.baseUrl = playlistToExpand.baseUrl;
						expander.defaultTrackType = playlistToExpand.defaultTrackType;
						expandedPlaylist = expander.expand(files, titles, descs, types).build();
					}
				}
			}
			// if we have been cancelled, do not continue
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Order: store EXPANDED, notify AudioService, broadcast, then optionally save.
				// Saving moves the status on to SAVING, then SAVED or ERROR_SAVING.
				setStatus(PlaylistManagerStatus.EXPANDED);

				// send notification to the service that handles playing the loaded playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		// save a playlist
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		// cancel requests are handled in onStartCommand
	}

	// called as a result of startService(Intent)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent is busy. The
		// cancel intent is still queued by super, but onHandleIntent matches no branch for it.
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

}
