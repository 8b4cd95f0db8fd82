/*
 * Tracks downloaded audio files in a current AudioCacheMap, starts separate services that download
 * files and load, save or update cache map files, and reacts to their local broadcasts. Commands
 * arrive as start intents in onStartCommand or as direct calls through the binder, and both change
 * the current map, whose status listener stamps lastChangeTime and rebroadcasts each change.
 * Running saves and loads are recorded in savingFileName and loadingFileName, so a repeat request
 * for the same file is dropped until that service's receiver clears the name. A static registry
 * keyed by cache file name holds map objects. A download counter keeps a foreground notification
 * up until the last counted download ends, and then saves any pending change.
 */
package com.ixlerel.dev2092.app59576;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev2092.app59576.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Number of downloads counted against the foreground notification; it is incremented on each
	 * download that queueDownload starts.
	 */
	private int activeDownloads;
    /**
     * URIs whose download this service counts as in flight. The set is created on the first add
     * and set back to null once emptied, so every reader checks for null. A URI found here makes
     * queueDownload return true without starting a second download.
     */
    private Set<String> queuedUrls;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set to the wall-clock time on each status change of a map carrying cacheStatusListener and
	 * on each finished load; hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Takes saveStartTime, not the finish time, when SAVED arrives, so a change made while the
	 * save ran still counts as unsaved. Example: the save starts at 1000, a status changes at 1500
	 * and SAVED arrives at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the change
	 * pending.
	 */
	private long lastSaveTime;
	/**
	 * When the running save started; a change after it is not in that save.
	 */
	private long saveStartTime;
	/**
	 * Name of the save in progress, empty when none. startSaver skips a name equal to it, and the
	 * saver receiver acts only on broadcasts naming it and clears it afterwards.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in progress. startLoader drops a repeat request for it, and the
	 * loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when they name it.
	 */
	private String loadingFileName;
	/**
	 * Load to start once the running save reports SAVED, CANCELLED or ERROR; cleared when that
	 * load starts, including when startLoader is called for the same name earlier.
	 */
	private String pendingLoadName = "";
	/**
	 * File name of the current map; it is put on each download intent so downloader broadcasts can
	 * be matched to this map.
	 */
	private String currentCacheName = "";
	private AudioCacheMap currentCache;
	/**
	 * Static, so all instances share it; created on the first registerCache call.
	 * ConcurrentHashMap takes no null keys or values, which the checks in registerCache keep out.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	private CacheStatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;


	/**
	 * Capacity given to each new AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

    /**
     * Each call counts one download; it is called only when a download is started.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Puts a map under a non-empty name, or removes the name when the map is null; a null or empty
	 * name does nothing. Until the first call there is no registry, so lookups return null.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cache) {
		if (cacheName == null || cacheName.length() <= 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cache != null) {
			cacheRegistry.put(cacheName, cache);
		} else {
			cacheRegistry.remove(cacheName);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is under the
	 * name.
	 */
	public static AudioCacheMap getRegisteredCache(String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) {
			return null;
		}
		return cacheRegistry == null ? null : cacheRegistry.get(cacheName);
	}

	/**
	 * Sets the "notfound_" flag for the file in the private "AudioCacheService" preferences;
	 * requestLoad reads the same key and skips loading while it is true. apply() writes in the
	 * background.
	 */
	private static void markNotFound(Context context, String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() <= 0) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + cacheFileName, true);
			editor.apply();
		}
	}

	/**
	 * The map reaches the saver through the registry, since the intent carries only the file name.
	 * Null or empty names, a null map and a name already being saved are dropped. saveStartTime is
	 * taken before startService, so any change stamped after it is newer than the value
	 * lastSaveTime will later receive.
	 */
	private void startSaver(String cacheFileName, AudioCacheMap cache) {
		if (cacheFileName == null || cacheFileName.length() <= 0 || cache == null || cacheFileName.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(cacheFileName, cache);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
		savingFileName = cacheFileName;
		saveStartTime = System.currentTimeMillis();
		startService(intent);
	}

	/**
	 * When nothing is registered under the name, a fresh empty map becomes current, is registered
	 * at once and a load of the file starts. When a map is registered, the service's listeners are
	 * attached to it and, with merge, the previous current map is merged into it before it becomes
	 * current.
	 */
	private void switchCache(final String cacheFileName, boolean merge) {
		AudioCacheMap cache = getRegisteredCache(cacheFileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(cacheFileName, currentCache);
			startLoader(cacheFileName);
		} else {
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;
			// Merging a map into itself is skipped, as is merging when there was no previous map.
			if (merge && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;
		}
		// Set in both branches; a plain LOADED broadcast is accepted only for this name, and
		// download intents carry it.
		currentCacheName = cacheFileName;
	}

	/**
	 * Starts a save of the current map only when a status changed after the last finished save
	 * began.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, currentCache);
		}
	}

	/**
	 * Creates the notification channel and a default current map, then registers four receivers
	 * with the local broadcast manager. Each receiver is created only while its field is null;
	 * onDestroy unregisters them and sets the fields back to null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel is low importance, hidden on the lock screen, with no badge, light or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map is created only when none exists or the shared EMPTY instance is set; a map kept
		// in the field is reused and only its status listener is reattached.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;
		
		if (downloaderReceiver == null) {
			// All five FileDownloader broadcasts go to FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// No save counts as running once the receiver starts listening.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again after all clients
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing. LOAD_CACHE and SAVE_CACHE
	 * fall back to currentCacheName when the FILENAME extra is missing or empty. START_NOT_STICKY
	 * means the system does not recreate the service after killing it unless start intents are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.LOAD_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0){
				cacheFileName = currentCacheName;
			}
			startLoader(cacheFileName);
		} else if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.SAVE_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0){
				cacheFileName = currentCacheName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save happens only if a status changed after the last
			// finished save began.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(cacheFileName);
			}
		} else if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD")) {
			// An optional PendingIntent is passed through to the downloader and fired when the
			// file arrives with AUTOPLAY set.
			final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev2092.app59576.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Receivers are unregistered before the final saveIfChanged, so the SAVED broadcast of that
	 * save is not received by this instance. The listeners are detached so a map still referenced
	 * elsewhere, such as in the static registry, no longer calls into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}

	/**
	 * Starts a load with MERGE_AND_DELETE: on LOADED the loader receiver merges the current map
	 * into the loaded one, makes that current, deletes the file and marks it not found. It is
	 * skipped for the current file name and for names already marked in preferences.
	 * loadingFileName is neither checked nor set. A null name throws, since length() is read
	 * first.
	 */
	@Override
	public final void requestLoad(final String cacheFileName) {
		if (cacheFileName.length() > 0) {
			boolean unloadable = false;
			if (cacheFileName.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null) {
					unloadable = settings.getBoolean("notfound_" + cacheFileName, false);
				}
			}
			if (!unloadable && !cacheFileName.equals(currentCacheName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Null or empty names and the name already loading are dropped. The loaded file comes back
	 * through AudioCacheLoaderReceiver as LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
	 */
	final void startLoader(final String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() <= 0 || cacheFileName.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
		loadingFileName = cacheFileName;
		startService(intent);
		if (cacheFileName.equals(pendingLoadName)) {
			pendingLoadName = "";
		}
	}

	/**
	 * An empty name does nothing and a null one throws. With the same name as now, nothing
	 * happens. With a current name set, the current map is registered under it and saved before
	 * switching without merge. With no current name, the switch merges, so items tracked before
	 * any file was chosen move into the chosen map. With no current map, the switch does not
	 * merge.
	 */
	public final void setCurrentFile(final String cacheFileName) {
		if (cacheFileName.length() > 0) {
			if (currentCache != null) {
				if (cacheFileName.equals(currentCacheName)) {
					return;
				} else if (currentCacheName != null && currentCacheName.length() > 0) {
					registerCache(currentCacheName, currentCache);
					saveCache(currentCacheName);
				} else {
					switchCache(cacheFileName, true);
					return;
				}
			}
			switchCache(cacheFileName, false);
		}
	}

	/**
	 * This accessor and the ones after it forward to the current map; with no map they do nothing
	 * or return false, an empty string, or CacheItem.empty().
	 */
	public final void setItemStatus(final String fromUri, final CacheItemStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(fromUri, status);
		}
	}

	public final void setItemProgress(final String fromUri, final int percent) {
		if (currentCache != null) {
			currentCache.setProgress(fromUri, percent);
		}
	}

	public final void setItemProgressStatus(final String fromUri, final int percent, final CacheItemStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(fromUri, percent, status);
		}
	}

	public final void setItemPinned(final String fromUri, final boolean pinned) {
		if (currentCache != null) {
			currentCache.setCached(fromUri, pinned);
		}
	}

	public final boolean hasCachedFile(final String fromUri) {
		if (currentCache != null) {
			return currentCache.isCached(fromUri);
		}
		return false;
	}

	public final String getCachedPath(final String fromUri) {
		if (currentCache != null) {
			return currentCache.getPath(fromUri);
		}
		return "";
	}

	public final String getItemFileName(final String fromUri) {
		if (currentCache != null) {
			return currentCache.getFileName(fromUri);
		}
		return "";
	}

	public final boolean isTracked(final String fromUri) {
		if (currentCache != null) {
			return currentCache.contains(fromUri);
		}
		return false;
	}

	public final CacheItem getItem(final String fromUri) {
		if (currentCache != null) {
			return currentCache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Starts a download without overwrite or autoplay; returns what queueDownload returns.
	 */
	public final boolean download(final String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already queued, when it is cached and its file exists (status
	 * READY and an ALREADY_IN_CACHE broadcast), or when a download starts. Returns false with no
	 * current map, a null or empty URI, or no connectivity. Starting a download sets QUEUED,
	 * creates the map's directory, assigns a new file name and starts FileDownloader.
	 */
	public final boolean queueDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isQueued(fromUri)) {
			return true;
		}

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			String toPath;
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && currentCache.isCached(fromUri)) {
				toPath = currentCache.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					currentCache.setStatus(fromUri, CacheItemStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			if (ConnectivityUtil.isAvailable()) {
				currentCache.setStatus(fromUri, CacheItemStatus.QUEUED);
				new File(currentCache.getDirectory()).mkdirs();
				// The new name is stored in the map and TO_PATH is read back through getPath, so
				// the downloader writes where the map will look.
				toPath = currentCache.createFileName(fromUri);
				currentCache.setFileName(fromUri, toPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH", currentCache.getPath(fromUri));
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", autoplay);
				// Lets the receiver tell whether a finished download belongs to the current map or
				// to another cache file that AudioCacheUpdater must record.
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the cached-copy check above runs;
				// the extra sent to the downloader is fixed to false.
				intent.putExtra("com.ixlerel.dev2092.app59576.extra.OVERWRITE", false);
				// text/html is listed as an unacceptable response type for the downloader.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev2092.app59576.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The count rises before the download starts; each end broadcast for a counted URI
				// lowers it, and at zero the foreground state ends.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addQueued(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. The map changes when the downloader's
	 * CANCELLED broadcast arrives, not here.
	 */
	public final void cancelDownload(final String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheItemStatus status = currentCache.getStatus(fromUri);
			if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
				Intent cancellerIntent = new Intent("com.ixlerel.dev2092.app59576.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancellerIntent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
				cancellerIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TIMESTAMP", System.currentTimeMillis());
				cancellerIntent.putExtra("com.ixlerel.dev2092.app59576.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(cancellerIntent);
			}
		}
	}

	/**
	 * Returns true once the URI is cached in the current map and connectivity is available, even
	 * when the stored path is empty or the deletion is still running; the result arrives later as
	 * a DELETED or ERROR broadcast. A file missing from disk only resets the entry to not cached
	 * and READY, with no broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isAvailable() && currentCache.isCached(fromUri)) {
			final String toPath = currentCache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean succeed) {
							if (succeed) {
								currentCache.setCached(fromUri, false);
								currentCache.setStatus(fromUri, CacheItemStatus.READY);
								broadcastDeleted(fromUri, toPath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				} else {
					currentCache.setCached(fromUri, false);
					currentCache.setStatus(fromUri, CacheItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * ArraySet keeps one copy of each URI, so adding twice does not change the set.
	 */
	private void addQueued(final String fromUri) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<>();
		}
		queuedUrls.add(fromUri);
	}

	/**
	 * False for a null URI or while no set exists.
	 */
	final boolean isQueued(final String fromUri) {
		return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Attached to each map made current; each deletion the map reports becomes a DELETED
	 * broadcast, or an ERROR broadcast whose localized message names the path.
	 */
	private final AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(final String fromUri, final String filePath, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, filePath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Every status change of a map carrying this listener stamps lastChangeTime, which
	 * saveIfChanged depends on, then broadcasts STATUS_CHANGE and forwards to statusListener when
	 * one is set.
	 */
	private final CacheStatusListener cacheStatusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(final String fromUri, final CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Built once and reused. PROGRESS updates change the same builder, so content text and
	 * progress stay in later builds until changed; queueDownload resets the text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			int smallIcon = android.R.drawable.stat_sys_download;
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(smallIcon)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * status must not be null, since its name() is sent as the STATUS extra.
	 */
	private void broadcastStatusChange(final String fromUri, final CacheItemStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.STATUS", status.name());
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers send local intents with the default category, so only receivers in this
	 * process registered for a matching action get them.
	 */
	final void broadcastLoaded(final String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name whatever map that name was registered to;
	 * startSaver then registers the name to the current map.
	 */
	private void saveCache(final String cacheFileName) {
		startSaver(cacheFileName, currentCache);
	}

	/**
	 * Both times start at zero, so nothing counts as unsaved before the first change. Example: a
	 * change at 500 with lastSaveTime 0 gives true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A broadcast is handled when its AUDIO_CACHE_FILENAME equals the current name or its URI is
	 * already in the current map; the extra may be null, which never matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String intentFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.AUDIO_CACHE_FILENAME");
			final boolean matchingFileName = intentFileName != null && intentFileName.equals(currentCacheName);

			// The URI is also added to the queue here, so isQueued finds a download reported as
			// running even if it was not started by queueDownload in this instance.
			if ("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchingFileName || currentCache.contains(fromUri))) {
					final String toPath = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
					addQueued(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			// Records the file as cached and DOWNLOADED, fires the autoplay intent, dequeues the
			// URI and counts it down. When the cache file name does not match, the download is
			// also forwarded to AudioCacheUpdater so the other cache file records it; both parts
			// run when the URI is in the current map but came from another file.
			if ("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (matchingFileName || currentCache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH");
						currentCache.setCached(fromUri, true);
						currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone
								}
							}
						}
						// Read before the URI is removed, because isQueued would be false
						// afterwards. Example: one queued download, counter 1; it drops to 0, any
						// change is saved and stopForeground(true) removes the notification.
						boolean queued = matchingFileName || isQueued(fromUri);
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Clamped at zero so surplus end broadcasts cannot drive the count
						// negative.
						if (queued && --activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					if (!matchingFileName) {
						// the file belongs to another cache map; let the updater record it there
						String toPath = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH");
						if (intentFileName != null && intentFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							// The downloader's extras are copied, then the cache file name, KEY
							// and PATH are set for the updater; its outcome arrives at
							// AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent("com.ixlerel.dev2092.app59576.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.ixlerel.dev2092.app59576.extra.AUDIO_CACHE_FILENAME", intentFileName);
							updaterIntent.putExtra("com.ixlerel.dev2092.app59576.extra.KEY", fromUri);
							updaterIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PATH", toPath);
							startService(updaterIntent);
						}
					}
				}
				return;
			}

			// Shows the last path part of TO_PATH, looking for '/' first and '\\' only when there
			// is none. Example: "/cache/audio/track.mp3" gives "track.mp3"; a path without a
			// separator is shown whole. Byte counts are narrowed to int for setProgress.
			if ("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchingFileName || currentCache.contains(fromUri))) {
					final long current = intent.getLongExtra("com.ixlerel.dev2092.app59576.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.ixlerel.dev2092.app59576.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH");
					String fileName = "";
					if (toPath != null) {
						int separatorIndex = toPath.lastIndexOf('/');
						if (separatorIndex < 0) {
							separatorIndex = toPath.lastIndexOf('\\');
						}
						if (separatorIndex >= 0) {
							fileName = toPath.substring(separatorIndex + 1);
						} else {
							fileName = toPath;
						}
					}
					final Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)current, false)
							.build();
					// Posting under the foreground notification's id updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			// Marks the item CANCELLED, then dequeues and counts down as for a finished download.
			if ("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchingFileName || currentCache.contains(fromUri))) {
					currentCache.setStatus(fromUri, CacheItemStatus.CANCELLED);
					if (matchingFileName || isQueued(fromUri)) {
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Marks the item ERROR and passes the downloader's message on, or sends the generic
			// error broadcast when there is none, then dequeues and counts down.
			if ("com.ixlerel.dev2092.app59576.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchingFileName || currentCache.contains(fromUri))) {
					currentCache.setStatus(fromUri, CacheItemStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// the downloader's message is passed on as the error message extra
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (matchingFileName || isQueued(fromUri)) {
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

		private void broadcastDownloading(final String fromUri, final String toPath) {
			final Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", fromUri);
			intent.putExtra("com.ixlerel.dev2092.app59576.extra.TO_PATH", toPath);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

    /**
     * Each outcome is handled only for savingFileName. SAVED moves lastSaveTime to saveStartTime;
     * all three outcomes clear savingFileName and start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					broadcastSaved(cacheFileName);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						// Cleared here as well because startLoader leaves it set when it drops a
						// name already loading.
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					broadcastCancelled(cacheFileName);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
            }
		}

        private void broadcastSaved(final String cacheFileName) {
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev2092.app59576.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev2092.app59576.extra.FILENAME", cacheFileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

	/**
	 * Loads started by requestLoad carry MERGE_AND_DELETE and fold another file into the current
	 * map; loads started by startLoader do not and are accepted only for the current name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.length() > 0) {
					if (intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.MERGE_AND_DELETE", false)) {
						// Merge path: the map registered under the loaded name takes the current
						// map's entries and becomes current under the current name.
						AudioCacheMap cache = cacheFileName.length() > 0 && !cacheFileName.equals(currentCacheName) ? getRegisteredCache(cacheFileName) : null;
						if (cache != null) {
							cache.deleteListener = cacheDeleteListener;
							cache.statusListener = cacheStatusListener;
							if (cache != currentCache && currentCache != null) {
								cache.merge(currentCache);
							}
							currentCache = cache;
							// The merged map replaces the entry under the current name, and the
							// loaded file's own entry is removed below.
							registerCache(currentCacheName, currentCache);
							File file = getFileStreamPath(cacheFileName);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onComplete(boolean succeed) {
										// nothing to do once the merged file is gone
									}
								}).execute(filePath);
							}
							// Marked so requestLoad does not ask for this file again; the file
							// itself is deleted in the background.
							markNotFound(AudioCacheService.this, cacheFileName);
							if (cacheFileName.length() > 0 && cacheRegistry != null) {
								cacheRegistry.remove(cacheFileName);
							}
						} else {
							// With no registered map nothing is merged and no LOADED broadcast is
							// sent.
							return;
						}
						// Stamping lastChangeTime makes the merged content count as unsaved, so
						// the next saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFileName);
					} else {
						if (cacheFileName.equals(currentCacheName)) {
							// If the registry now holds a different map under the name, the map
							// that was current is merged into it and it becomes current; if it
							// still holds the current map, only the listeners are reattached.
							switchCache(cacheFileName, true);
							if (cacheFileName.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
							loadingFileName = "";
						}
					}
				}
				return;
			}
			if ("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
					broadcastCancelled(cacheFileName);
					loadingFileName = "";
				}
				return;
			}
			// For a merge request the name is only marked so requestLoad skips it; otherwise an
			// error is broadcast when it names the running load.
			if ("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, cacheFileName);
				} else {
					if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
			// Errors of merge requests are not reported.
			if ("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.FILENAME");
				if (!intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.MERGE_AND_DELETE", false)) {
					if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

    /**
     * Handles the outcome of AudioCacheUpdater runs for downloads that belong to another cache
     * file. SAVED fires the autoplay intent and broadcasts DOWNLOADED in every case; only a key
     * still queued is counted down, so one already dequeued by the DOWNLOADED handler is not
     * counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            if ("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                        }
                    }
                    if (isQueued(key)) {
                        // isQueued returning true means the set exists here.
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // CANCELLED and ERROR only dequeue and count down a still queued key; no broadcast is
            // sent.
            if ("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
}
