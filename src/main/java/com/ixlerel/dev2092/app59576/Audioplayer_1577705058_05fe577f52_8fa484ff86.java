/*
 * Runs a playlist audio-player screen: it lists tracks in a RecyclerView, shows play, pause,
 * previous, next, shuffle and repeat controls, and drives a bound audio service and a bound
 * audio-cache service. onStart binds both services and registers three local broadcast receivers;
 * onStop saves, unbinds and unregisters them, so broadcasts only reach the screen between those
 * two calls. The playlist is either built in place from resource arrays or loaded and expanded by
 * a separate playlist-manager service, which hands its result back through a static current
 * playlist plus a broadcast. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both this screen's playlist and the service's playlist. A background task reconciles each
 * track's cache entry with what the service is playing and redraws the rows when anything changed.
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

import com.ixlerel.dev2092.app59576.AudioService.PlaybackState;
import com.ixlerel.dev2092.app59576.Playlist.RepeatMode;
import com.ixlerel.dev2092.app59576.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1577705058_05fe577f52_8fa484ff86 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean PLAYLIST_IS_EDITABLE = true;
	
	/**
	 * Receives the ringtone service's result broadcasts; it is registered in onStart for those two
	 * actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the shown one, a
	 * missing saved list triggers an expand from resources, and an expand error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's list
				// with the old list; it is also true when the service is bound but has no list
				// yet, and then the service is handed the new list below.
				boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist));
				// Both modes are read before the swap so the replacement list keeps the modes now
				// in effect rather than the ones its object arrived with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static current playlist; when that is
				// null nothing is swapped and the screen keeps its present list and controls.
				Playlist replacementPlaylist = Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.getCurrentPlaylist();
				if (replacementPlaylist != null) {
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist = replacementPlaylist;
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist.repeatMode = repeatMode;
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist.shuffleMode = shuffleMode;
					// this.playlist already holds the new list here, so the helper's match test
					// runs against the new list and the service receives it with the current track
					// index and player state carried over.
					ensureMainAndServicePlaylistsAreSame(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded branch writes the list back; the expand branch relies on the
					// expand request's save-after-expanding extra.
					savePlaylist();
					if (isSameList) {
						audioService.setPlaylist(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist);
						audioService.startIndex = 0;
					}
					updateServiceUi();
					// updateServiceUi does not start the blinking, so a service paused on this
					// list gets its blinking time display restarted here.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused && statusBlinker != null) {
						statusBlinker.start();
					}
				}
			} else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// load it from the initial playlist resources and save it
				launchPlaylistExpand();
			} else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded branch, but without saving or a full service-UI refresh;
				// the spinner started by launchPlaylistExpand is stopped below whether or not a
				// list arrived.
				boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist replacementPlaylist = Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.getCurrentPlaylist();
				if (replacementPlaylist != null) {
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist = replacementPlaylist;
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist.repeatMode = repeatMode;
					Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist.shuffleMode = shuffleMode;
					ensureMainAndServicePlaylistsAreSame(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSameList) {
						audioService.setPlaylist(Audioplayer_1577705058_05fe577f52_8fa484ff86.this.playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be an exact PlaylistManagerStatus constant name, since
				// valueOf throws IllegalArgumentException for any other text; a missing extra
				// skips the switch.
				String statusText = intent.getStringExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
					switch (status) {
						// Only an expand error clears the spinner; other error statuses leave the
						// refresh action as it is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto the seek bar, time labels, title and play or
	 * pause buttons, and restarts the cache sync after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service is unbound, this screen has no list, or
			// the service plays a different list, so another screen's playback never moves these
			// controls.
			if ( ! isPlayingCurrentPlaylist()) return;
			if ("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a PlaybackState constant; valueOf
				// throws on a null or unknown name.
				PlaybackState serviceState = PlaybackState.valueOf(stateText);
				switch (serviceState) {
					// Preparing shows the pause button and resets the seek bar and elapsed time to
					// zero before the new track's duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already reads the no-track text;
						// setTrackTitleText also stores the blank in statusText, which the
						// now-playing branch checks below.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						// Playing refreshes the whole service UI, which sets the seek bar maximum
						// from the duration and starts the one-second progress loop.
						updateServiceUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts blinking the elapsed-time label; Preparing, Stopped and
					// Playing each stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so each row's playing marker follows the
				// service; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Each state change restarts the cache sync so the current track's cache status
				// becomes PLAYING, STREAMING or PAUSED and the others lose those statuses.
				startCacheSync();
			} else if ("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when absent and uses the same units as the
					// duration that updateServiceUi set as the seek bar maximum.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev2092.app59576.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title is not
				// the no-track text, matching the Stopped branch above; a missing or empty text
				// shows the no-track string instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev2092.app59576.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs one pass over the playlist on a background thread, reading the activity's fields
	 * directly; the activity field must be set before execute, as startCacheSync does, and the
	 * result tells onPostExecute whether any cache entry changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audioplayer_1577705058_05fe577f52_8fa484ff86 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both checks are sampled once per pass: the Wi-Fi result gates pinning of cached
				// files and the availability result gates starting queued downloads.
				boolean storageReady = ConnectivityUtil.isOnWifi();
				boolean downloadAllowed = ConnectivityUtil.isAvailable();
				if (activity.audioService != null) {
					// When the service plays another list, no track of this list counts as current
					// and the placeholder item from AudioItem.empty() stands in for the service's
					// item.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every track, so a newer pass started by
					// startCacheSync stops this one partway through.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.get(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.matches(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry stays pinned only while the Wi-Fi check passes
								// and its cached file exists; otherwise it is unpinned.
								if (cacheItem.pinned) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									// An unpinned downloaded entry is pinned when both checks pass
									// and otherwise reset to NONE, so either way the pass reports
									// a change.
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								// Queued entries start downloading only when the network is
								// available and the track is cacheable and not a stream.
								if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
									if (track.isCacheable() && !track.type.isStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING status left on a track that is not
									// the current track of the playing list is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged in any other
							// state because of the continue.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheItemStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheItemStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the pinning bookkeeping runs; downloads
					// and playback statuses are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.get(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry whose checks pass is skipped without a change;
								// one that fails is unpinned. An unpinned entry is examined only
								// when DOWNLOADED.
								if (cacheItem.pinned) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread and redraws only when the pass was not
			// cancelled and changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1577705058_05fe577f52_8fa484ff86_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-casing the literal gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int buttonColor) {
		// A toolbar color of -1 leaves the controls bar color unchanged; buttonColor goes on to
		// applyThemeColors, where -1 means derive the color from the toolbar theme.
		if (toolbarColor != -1) {

            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLinearLayout != null) {
                musicControlsLinearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
		applyThemeColors(buttonColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The up navigation is offered only when the theme checker reports the material theme.
		return themeChecker.isMaterial(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int toolbarColor;
	/**
	 * Mirrors the title label's last text, written by setTrackTitleText and restored in onCreate;
	 * several branches compare it with the no-track string to decide whether to overwrite the
	 * title.
	 */
	private String statusText;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the latest sync pass; startCacheSync cancels the previous one before replacing it and
	 * onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/** Starts a cache sync pass over the playlist, cancelling one still running. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog's scroll view, read in onSaveInstanceState and
	 * reapplied when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields hold what the track info dialog shows; setTrackInfo and
	 * showTrackTags fill them, onPrepareDialog reads them, and they are saved and restored across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set before the progress dialog is shown, cleared
	 * when the result is shown or the lookup is cancelled, and saved so a recreated screen starts
	 * the lookup again.
	 */
	AudioItem pendingTrackItem;
	InfoTask metadataTask;
	/**
	 * isNewTrackInfoHtml compares stream uris with this value; a stream whose uri equals it skips
	 * the metadata lookup and shows the playlist fields only.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist-manager service rather than being built in
	 * place; it decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean startFromFirstTrack;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 marks the app-name resource as not yet resolved; onCreate looks it up once.
	 */
	int appNameRes = -1;
	/**
	 * The pending sound mode (1 ringtone, 2 notification, 3 alarm) and track index, kept across
	 * the write-settings screen and the storage permission dialog; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Overwritten from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting control colors; applyThemeColors replaces both in onCreate, using controlColor for
	 * buttons and texts and indicatorColor for the shuffle and repeat icons when they are off.
	 */
	private int controlColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();	

	/**
	 * serviceBinding guards against a second bindService call before the connection arrives;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on every blink tick to alternate the elapsed-time label between shown and hidden.
	 */
	private boolean statusVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks
	 * update dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index passed in the launching intent, or -1; it is consumed once, by
	 * onServiceConnected or refreshPlaylistAdapter, whichever can play first.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	/**
	 * On connect it takes the service reference, refreshes the controls, reconciles this screen's
	 * list with the service's list and then plays any pending start track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The binder carries the service through a get() call that can yield null, so later
			// steps check audioService.
			audioService = (AudioService) b.service.get();
			serviceBound = true;
			updateServiceUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks is handed this list with auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// When both lists are the same, the screen adopts the service's instance, so
					// the current index and player state are shared, and the adapter is pointed at
					// it too.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launching intent wins over starting at the first track,
				// and both requests are cleared after one play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirstTrack = false;
				} else if (startFromFirstTrack) {
					playTrack(0);
					startFromFirstTrack = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The cache service is pointed at its shared data file and asked to load this screen's
			// own cache file before the first sync pass runs.
			audioCacheService = (AudioCacheService) b.service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Audioplayer_1577705058_05fe577f52_8fa484ff86_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Toggles the elapsed-time label's visibility on each tick while playback is paused;
	 * stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						// The label takes the flag's current value before the flip, so a tick with
						// statusVisible false hides it and the next tick shows it.
						currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
						statusVisible = ! statusVisible;
					}
				}
			});
	
	/**
	 * Polls the service position once a second while it plays; after a poll that finds the service
	 * not playing it does not post itself again, so the loop ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the label then shows 0:00 and
				// ProgressBar clamps the negative progress to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text as "title (artist, album, year)", dropping empty parts, with the uri
	 * appended when the item shows it. For example title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". With neither title nor uri the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example with album and year but no artist: "Song", "B" and "2001" give "Song (B, 2001)";
		// a title with no other fields is used alone.
		String showingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showingArtist = artist != null && artist.length() > 0;
				boolean showingAlbum = album != null && album.length() > 0;
				boolean showingYear = year != null && year.length() > 0;
				if (showingArtist || showingAlbum || showingYear) {
					showingText = title + " (";
					if (showingArtist) {
						showingText = showingText + artist;
						if (showingAlbum) {
							showingText = showingText + ", " + album;
						}
						if (showingYear) {
							showingText = showingText + ", " + year;
						}
					} else if (showingAlbum) {
						showingText = showingText + album;
						if (showingYear) {
							showingText = showingText + ", " + year;
						}
					} else {
						if (showingYear) {
							showingText = showingText + year;
						}
					}
					showingText = showingText + ")";
				} else {
					showingText = title;
				}
				// Network items get their uri after a space, as in "Song (A) " followed by the
				// uri.
				if (item.isNetwork()) {
					if (showingText.length() > 0) {
						showingText += " ";
					}
					showingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					showingText = item.uri;
				}
			}
		}
		// A non-empty text is wrapped in the listening_to format; an empty result returns "" so
		// callers can fall back to the app name.
		return showingText.length() > 0 ? getString(R.string.listening_to, showingText) : "";
	}
	
	/**
	 * Needs the external-storage write permission before starting the ringtone service for mode 1,
	 * 2 or 3; the mode doubles as the permission request code so onRequestPermissionsResult can
	 * map the answer back to a sound type.
	 */
	private void setSoundWithPermission(int mode, int trackIndex) {
		pendingRequestCode = mode;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// When the permission is missing, the pending fields carry the mode and track through the
		// asynchronous request; when it is granted, the service starts at once and the pending
		// fields are cleared.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks first; only its positive button issues the system request,
			// and the negative button, other buttons or a cancel drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1577705058_05fe577f52_8fa484ff86.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;  
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audioplayer_1577705058_05fe577f52_8fa484ff86.this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
			}
		} else {
			switch (mode) {
				case 1: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the LOAD action to the playlist-manager service with the list's file name and the
	 * given max age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.action.LOAD", null, this, Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", "Audioplayer_1577705058_05fe577f52_8fa484ff86_playlist.json");
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the lookup bookkeeping first, so a later cancel or recreation does not restart the
	 * lookup, then swaps the progress dialog for the info dialog on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows a file's or an asset's tags as showTrackInfo shows a stream's: the artist, album and
	 * year come from the tags, and a tag title replaces the item's; null tags show the playlist's
	 * fields only.
	 */
	private void showTrackTags(final AudioItem item, final TrackInfo tags) {
		metadataTask = null;
		pendingTrackItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// setTrackInfo clears artist, album and year first, so these tag values fill them
				// in; the item's title stays unless the tag title is non-empty.
				setTrackInfo(item, ShoutcastMetadata.empty());
				if (tags != null) {
					trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackInfoTitle;
					trackInfoArtist = tags.artist != null ? tags.artist : "";
					trackInfoAlbum = tags.album != null ? tags.album : "";
					trackInfoYear = tags.year != null ? tags.year : "";
				}
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcast;
		// Metadata counts only when it is neither null nor the instance returned by
		// ShoutcastMetadata.empty(), compared by reference; otherwise only the playlist fields are
		// shown.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line: item title "Radio" with song
			// title "Tune" gives "Radio", an empty line, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			// Builds one line each for online or offline status, current and unique listeners,
			// peak, maximum and bitrate, joined by the platform line separator.
			shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here; only showTrackTags fills them in afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoButtonListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, yesNoButtonListener)
				.setNegativeButton(android.R.string.no, yesNoButtonListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * The pause button shows only while playing a track of this screen's list; otherwise the play
	 * button shows, so exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the path is
	 * mapped through getCachedPath and checked on disk, which the sync task does off the main
	 * thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri returns false.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		if (uri != null && ! uri.equals(lastBadHtml)) {
			// skip uris that already failed to load
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Managed dialogs are built once and cached by the activity; their content is filled in
	 * onPrepareDialog on every show, and removeDialog drops the cached instance so the next show
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so the dialog is not shown again
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and clears the pending item,
					// so a recreated screen does not restart it.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog it fills each section and hides heading, divider and text together when
	 * that text is empty; for the progress dialog it starts the lookup for pendingTrackItem, and
	 * every lookup ends in showTrackInfo or showTrackTags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					String infoTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(infoTitle);
				}
				View line1HeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View line1LineView = trackInfoView.findViewById(R.id.artist_line);
				TextView line1TextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (line1HeadingView != null) line1HeadingView.setVisibility(View.VISIBLE);
					if (line1LineView != null) line1LineView.setVisibility(View.VISIBLE);
					if (line1TextView != null) {
						line1TextView.setText(trackInfoArtist);
						line1TextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line1HeadingView != null) line1HeadingView.setVisibility(View.GONE);
					if (line1LineView != null) line1LineView.setVisibility(View.GONE);
					if (line1TextView != null) line1TextView.setVisibility(View.GONE);
				}
				View line2HeadingView = trackInfoView.findViewById(R.id.album_heading);
				View line2LineView = trackInfoView.findViewById(R.id.album_line);
				TextView line2TextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (line2HeadingView != null) line2HeadingView.setVisibility(View.VISIBLE);
					if (line2LineView != null) line2LineView.setVisibility(View.VISIBLE);
					if (line2TextView != null) {
						line2TextView.setText(trackInfoAlbum);
						line2TextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line2HeadingView != null) line2HeadingView.setVisibility(View.GONE);
					if (line2LineView != null) line2LineView.setVisibility(View.GONE);
					if (line2TextView != null) line2TextView.setVisibility(View.GONE);
				}
				View line3HeadingView = trackInfoView.findViewById(R.id.year_heading);
				View line3LineView = trackInfoView.findViewById(R.id.year_line);
				TextView line3TextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (line3HeadingView != null) line3HeadingView.setVisibility(View.VISIBLE);
					if (line3LineView != null) line3LineView.setVisibility(View.VISIBLE);
					if (line3TextView != null) {
						line3TextView.setText(trackInfoYear);
						line3TextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line3HeadingView != null) line3HeadingView.setVisibility(View.GONE);
					if (line3LineView != null) line3LineView.setVisibility(View.GONE);
					if (line3TextView != null) line3TextView.setVisibility(View.GONE);
				}
                View line4HeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4LineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView line4TextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (line4HeadingView != null) line4HeadingView.setVisibility(View.VISIBLE);
                    if (line4LineView != null) line4LineView.setVisibility(View.VISIBLE);
                    if (line4TextView != null) {
                        line4TextView.setText(trackInfoShoutcast);
                        line4TextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line4HeadingView != null) line4HeadingView.setVisibility(View.GONE);
                    if (line4LineView != null) line4LineView.setVisibility(View.GONE);
                    if (line4TextView != null) line4TextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once the view has been laid out
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// With no pending item there is nothing to look up, so the progress dialog is only
			// removed, through the handler.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Streams get the stream-metadata lookup, asset items read tags from the asset
				// file, and all other items read tags from their uri.
				if (item.type.isStream()) {
					// A stream whose uri equals lastBadHtml skips the lookup and shows the
					// playlist fields only.
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackItem = item;
						ShoutcastInfoTask.LookupListener callback = new ShoutcastInfoTask.LookupListener() {
							@Override
							public void onResult(ShoutcastMetadata metadata) {
								// A null lookup result is replaced by the empty metadata, so the
								// dialog still opens with the item's own fields.
								ShoutcastMetadata shoutcast = metadata != null ? metadata : ShoutcastMetadata.empty();
								showTrackInfo(item, shoutcast);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackTags(item, trackInfo);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String audioItemUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the uri: folder "music"
							// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
							// uri alone.
							String assetFilePathName = folder != null && ! "".equals(folder) ? folder + "/" + audioItemUri : audioItemUri;
							AssetFileDescriptor afd = getAssets().openFd(assetFilePathName);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the info dialog still opens with
							// the playlist fields only, and the lookup bookkeeping is cleared as
							// in showTrackInfo.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, ShoutcastMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset, non-stream items have their tags read from the uri string.
						MetadataTask task = new MetadataTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Setting a sound is refused with a toast unless external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only PHONE_TYPE_NONE counts as having no phone; a null TelephonyManager is treated as phone
	 * hardware being present.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a stream and, for ringtones, that phone hardware exists; each failure shows a long
	 * toast, and success starts the ringtone service with the item, folder and type.
	 */
	private void startSetRingtoneService(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.get(position);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String soundType = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if ( ! hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
						// A device without phone hardware can still set notification and alarm
						// sounds; only the ringtone type is refused.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent msgIntent = new Intent(this, SetRingtoneService.class);
						msgIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_ITEM", item);
						msgIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_TYPE", type);
						startService(msgIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reuses one Toast, so a quick second message replaces the first on screen; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Each entry's item id is the row position and its group id encodes the action, which
	 * onContextItemSelected decodes; the first group uses ids 1 to 6 and the second 11 to 19, so
	 * the ranges never overlap.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The track info entry is offered only when the row's item exists.
				contextMenu.add(CONTEXT_FIRST_GROUP + 5, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone hardware, the same check startSetRingtoneService
			// makes.
			if (ringtoneEnabled && hasPhoneHardware()) {
				contextMenu.add(CONTEXT_FIRST_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(CONTEXT_FIRST_GROUP + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(CONTEXT_FIRST_GROUP + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(CONTEXT_FIRST_GROUP + 3, position, 0, R.string.audio_context_menu_share);
			}
			// Each entry is offered where its handler in onContextItemSelected acts.
			contextMenu.add(CONTEXT_SECOND_GROUP + 3, position, 0, R.string.audio_context_menu_play);
			// Pause, stop and restart are offered only on the row that is current in the list the
			// service is playing.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
				contextMenu.add(CONTEXT_SECOND_GROUP + 5, position, 0, R.string.audio_context_menu_pause);
				contextMenu.add(CONTEXT_SECOND_GROUP + 6, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(CONTEXT_SECOND_GROUP + 7, position, 0, R.string.audio_context_menu_restart);
			}
			if (item != null && item.isCacheable() && ! item.type.isStream()) {
				contextMenu.add(CONTEXT_SECOND_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(CONTEXT_SECOND_GROUP + 1, position, 0, R.string.audio_context_menu_download);
			}
			if (item != null && audioCacheService != null) {
				// Cancel is offered while the cache entry is QUEUED or DOWNLOADING, and delete
				// whenever a cached file exists, independent of each other.
				CacheItem.CacheItemStatus status = audioCacheService.getItem(item.uri).status;
				if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
					contextMenu.add(CONTEXT_SECOND_GROUP + 2, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (audioCacheService.hasCachedFile(item.uri)) {
					contextMenu.add(CONTEXT_SECOND_GROUP + 8, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad banner into the content ad layout once the base activity signals a delayed
		// ad load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on current: when the
	 * service's list differs from this.playlist but is the same list as newPlaylist, the service's
	 * current index is reused if it still points at the service's current item, else that item is
	 * searched in newPlaylist by item and then by uri. A service list that is neither is left in
	 * place.
	 */
	private void ensureMainAndServicePlaylistsAreSame(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if ( ! servicePlaylist.matches(playlist)) {
					if ( ! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service plays the item at index 3, but its list's current index
					// no longer holds that item; if the item sits at 5 in newPlaylist, index 5
					// becomes current there.
					int replacementIndex = servicePlaylist.getCurrentIndex();
					if (replacementIndex == -1 || ! AudioItem.areSame(servicePlaylist.get(replacementIndex), audioService.getCurrentItem())) {
						AudioItem servicePlaylistTrack = audioService.getCurrentItem();
						if (servicePlaylistTrack != null) {
							replacementIndex = newPlaylist.indexOf(servicePlaylistTrack);
							if (replacementIndex == -1) {
								replacementIndex = newPlaylist.indexOfUri(servicePlaylistTrack.uri);
							}
						} else {
							replacementIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's current index as it
					// was.
					if (newPlaylist.isValidIndex(replacementIndex)) {
						newPlaylist.setCurrentIndex(replacementIndex);
					}
				}
				// The service's playback state is copied whenever the service already has a list;
				// with no service list the new list is handed over unchanged.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the service is unbound or this screen has no playlist; otherwise the playlist's
	 * isSameAs test decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled, otherwise removed; the refresh
	 * item is kept only when needed, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the radio item matching the current shuffle and repeat modes is
	 * checked; any repeat mode other than one-track or all-tracks checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenuItem != null) {
			SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(resId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem repeatItem = repeatSubmenu.findItem(resId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int soundTypeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeResId);
	}

	/**
	 * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_AUDIO_SERVICE, Context.MODE_PRIVATE);
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The default is OFF's name, so a non-null preferences object always yields a mode here
		// and getRepeatMode's fallbacks apply only when prefs is null; a stored value that is not
		// a constant name makes valueOf throw.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Same pattern as the repeat mode, defaulting to SEQUENTIAL.
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on this screen's list and the service's list, saves it with a synchronous
	 * commit and toasts only a non-empty message; the options menu passes null to stay silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled separately only when it does not hold the same tracks
			// as this screen's list, or when this screen has none.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service, this screen's list, the icon and the preferences, in that
	 * order; the toast rule matches setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * SEQUENTIAL restores the shuffle drawable in the indicator color; SHUFFLE keeps the drawable
	 * and tints it with the control color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleIconImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIconImageView != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					shuffleIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIconImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIconImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconImageView != null) {
			int color;
			switch (repeatMode) {
				// Repeat off uses the plain repeat icon in the indicator color; one-track switches
				// to the repeat-one icon and all-tracks to the plain icon, both ending in the
				// control color set below.
				case OFF:
					repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIconImageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIconImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Opens the system write-settings screen for this package; on return onActivityResult gets
	 * request code 50 and re-enters setSoundWithPermission with the saved mode and track.
	 */
	private void requestWriteSettingsPermission(int mode, int trackIndex) {
		pendingRequestCode = mode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev2092.app59576"));
								startActivityForResult(intent, REQUEST_SET_RINGTONE_DIALOG);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * With -1 the control color is derived from the toolbar theme's primary text color, and stays
	 * unchanged if that theme attribute resolves to 0; the indicator color then mixes that text
	 * color with the control color, or equals the control color when no theme is found.
	 */
	private void applyThemeColors(int buttonColor) {
		if (buttonColor == -1) {
			int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int appbarTextColor = ThemeAttrs.getTextColorPrimary(this, toolbarThemeResId);
				buttonColor = ThemeAttrs.defaultColorOf(appbarTextColor);
				controlColor = buttonColor;
			}
		} else {
			controlColor = buttonColor;
		}
		indicatorColor = controlColor;
		int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int appbarTextColor = ThemeAttrs.getTextColorPrimary(this, toolbarThemeResId);
			indicatorColor = ThemeAttrs.tintedColor(appbarTextColor, controlColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(controlColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(controlColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(controlColor);
		}
	}

	private void setCurrentTimeText(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}
	
	private void setTotalTimeText(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * see the latest title.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private static final int REQUEST_SET_RINGTONE_DIALOG = 50;

	/**
	 * Handles the return from the write-settings screen: if writing is now allowed and a sound
	 * request is pending, it resumes; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE_DIALOG: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm; only the first grant
	 * result is checked, and an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, including unrelated codes passed on to
		// the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons; play, pause and stop are sent to the service as start
	 * intents carrying its actions, so they do nothing while the service is unbound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts from the list's current index, or 0 when there is no list.
					serviceIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise the local list's current index moves and the rows redraw, and with no
				// list a toast is shown.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Resyncs every service-driven control: while the service plays this list it enables seeking,
	 * sets range, times and title and starts the progress loop; otherwise it disables the seek bar
	 * and shows zeros and the no-track title.
	 */
	private void updateServiceUi() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the label only when it has no text yet or shows
					// the no-track text, so an error or blanked title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Each call while playing posts another progress poll one second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable,1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the previous one on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service; programmatic setProgress calls from
						// broadcasts and the progress loop pass fromUser false, so they cause no
						// seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					@Override 
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override  
					public void onStopTrackingTouch(SeekBar seekBar) { 
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disconnected or another list playing: blinking is stopped and rows are redrawn
				// to drop any playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String contentId = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position current, hands this list to the service and sends a play intent for that
	 * index; the item comes from the adapter, so nothing plays without an adapter item or a bound
	 * service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the cached title view makes the next title update look the view up again.
			trackTitleView = null;
			// When not bound yet, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls.
			if (serviceBound) {
				updateServiceUi();
			} else {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Inflates the control bar, wires its buttons, sets up the list, restores saved state and the
	 * launching track, then either builds the playlist from resources or asks the playlist manager
	 * for it, and finally applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first because onStart and onStop use it to register and unregister the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1577705058_05fe577f52_8fa484ff86_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own view id on the inflated controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The list must exist before any receiver or service callback runs, since several of them
		// call recyclerView.getAdapter without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppNames.getNameRes(this);
		}

		boolean restoringTrackInfo;
		// A restored screen brings back the dialog text, the blinking title, the spinner request
		// and the expandable flag.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_7);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A lookup that was running counts as restoring the info dialog, which makes the
			// playlist load below ask for a max age of 0.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// A recreated screen has already taken the launching intent's track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		startFromFirstTrack = false;
		// If the manager is idle, an expandable list is loaded from its file, while any other list
		// is built at once from the resource arrays with the saved modes; if the manager is busy,
		// its result arrives later through the broadcast that onStart registers for.
		if ( ! Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.isSavingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// 86,400,000 ms is 24 hours; while the info dialog is showing or being restored, 0
				// is passed instead.
				if ( ! showingTrackInfo && ! restoringTrackInfo) {
					maxAge = 86400000L;
				} else {
					maxAge = 0;
				}
				loadPlaylistFromFile(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audioplayer_1577705058_05fe577f52_8fa484ff86/playlist_0";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_titles, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_descriptions, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				ShuffleMode shuffleMode = getShuffleMode();
				RepeatMode repeatMode = getRepeatMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = repeatMode;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes the expandable flag; a recreated screen keeps its
			// restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types, R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks for theme-derived colors; onToolbarSwatchReady may later replace them with the
		// swatch's colors.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the list's scroll position and the player state and current track whenever the screen
	 * leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the sync, unbinds both
	 * services, unregisters all receivers and drops cached views, so no callback touches this
	 * screen until onStart runs again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinding calls no onServiceDisconnected, so the field is cleared here.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// Cached views are dropped so the next lookups find the current views.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read in onCreate.
	 */
	static final String KEY_STATUS_TEXT = "StatusText";
 	static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String KEY_LAST_BAD_HTML_7 = "LastBad7Html";
	static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
	static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * The scroll offset is read from the live dialog view only while the dialog is showing;
	 * otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML_7, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable lists react: an EXPANDED status expands again from resources and a SAVED
	 * status reloads the file with the 24-hour max age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistManagerStatus status = Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				launchPlaylistExpand();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	/**
	 * Binds the audio service unless bound or binding, binds the cache service, registers the
	 * three receivers only when unset, since onStop clears them, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ( ! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("com.ixlerel.dev2092.app59576.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( ! cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateServiceUi();
	}
	
	/**
	 * Does nothing until the elapsed-time view has been looked up; otherwise it stops the timer
	 * and leaves the label visible.
	 */
	private void stopBlinking() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts an indeterminate ProgressBar in the refresh item when it exists; otherwise records the
	 * request so onCreateOptionsMenu can show it.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Clears the spinner and any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Registers a playlist built from this screen's path, type, modes and id as the manager's
	 * current list, then sends EXPAND with the four resource array ids and the file name, asking
	 * for a save afterwards; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void launchPlaylistExpand() {
		Intent intent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audioplayer_1577705058_05fe577f52_8fa484ff86/playlist_0";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_files);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_titles);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_descriptions);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577705058_05fe577f52_8fa484ff86_track_types);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", "Audioplayer_1577705058_05fe577f52_8fa484ff86_playlist.json");
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current list, restores the
	 * scroll position, and then handles a pending launch track or first-track start if the service
	 * is bound.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577705058_05fe577f52_8fa484ff86));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a buffering service always triggers the play, while
				// a paused service triggers it only when it holds another list.
				if (audioService.isBuffering() || audioService.isPaused() && ! samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The launch track is cleared even when it was not played, so it is tried only
				// once here.
				autoPlayTrack = -1;
			} else if (startFromFirstTrack) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isBuffering() || audioService.isPaused() && ! samePlaylist) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns early; with the service unbound both
				// requests stay set for onServiceConnected.
				return;
			}
			startFromFirstTrack = false;
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, plus the list's player
	 * state and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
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
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev2092.app59576.Audioplayer_1577705058_05fe577f52_8fa484ff86.PlaylistManager.action.SAVE", null, this, Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev2092.app59576.PlaylistManager.extra.FILENAME", "Audioplayer_1577705058_05fe577f52_8fa484ff86_playlist.json");
		// The manager reads the list to save from its static current playlist, so it is set before
		// the SAVE request is sent.
		Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Decodes the context menu built in onCreateContextMenu: the item id is the row position and
	 * the group id selects the action; -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_FIRST_GROUP + 5:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						// The pending item is set before showDialog because onPrepareDialog reads
						// it to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_FIRST_GROUP:
				if (ringtoneEnabled) {
					// Each sound type needs the write-settings permission first, then the storage
					// permission, before the ringtone service starts.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case CONTEXT_FIRST_GROUP + 1:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case CONTEXT_FIRST_GROUP + 2:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case CONTEXT_FIRST_GROUP + 3:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							String trackName = buildNowPlayingText(audioItem);
							// An item that yields no share text is shared as listening to the app
							// name.
							if (trackName.length() == 0) {
								String appName = AppNames.getName(this, appNameRes);
								trackName = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Queues a download whose completion starts playback: the PLAY intent carries the
			// position, playlist id, manager prefix, title and a pending intent that reloads the
			// saved playlist file.
			case CONTEXT_SECOND_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isStream()) {
						int nextServiceRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev2092.app59576.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.getPrefix());
						if (title != null && ! title.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1577705058_05fe577f52_8fa484ff86_PlaylistManager.createLoadIntent(this, "Audioplayer_1577705058_05fe577f52_8fa484ff86_playlist.json");
						// Each PendingIntent takes a fresh request code from IdGenerator, so every
						// request gets its own PendingIntent with its own extras.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.ixlerel.dev2092.app59576.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent postDownloadPendingIntent = PendingIntent.getService(this, nextServiceRequestCode, playIntent, 0);
						if (postDownloadPendingIntent != null) {
							// A bound cache service queues directly; otherwise a DOWNLOAD intent
							// with auto-play on goes to the cache service.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri, false, true, postDownloadPendingIntent);
							} else {
								Intent intent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY_INTENT", postDownloadPendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_SECOND_GROUP + 1:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isStream()) {
						// Download only: direct call when bound, else a DOWNLOAD intent with
						// auto-play off.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev2092.app59576.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case CONTEXT_SECOND_GROUP + 2:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both group ids play the row; the menu adds only the first of them.
			case CONTEXT_SECOND_GROUP + 3:
			case CONTEXT_SECOND_GROUP + 4: {
				playTrack(position);
				String eventName = getAnalyticsEventName();
				String contentId = getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_SECOND_GROUP + 5:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only on the row that is current in the list the service
					// is playing, resetting the start index and auto-play first.
					if (isPlayingPlaylist && playlist.isCurrentAt(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CONTEXT_SECOND_GROUP + 6:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentAt(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// On the row now playing, restart seeks to 0 and resets the saved progress; on other
			// rows it only resets the cached progress, which needs the cache service.
			case CONTEXT_SECOND_GROUP + 7: {
				boolean needRefresh = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentAt(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needRefresh = true;
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case CONTEXT_SECOND_GROUP + 8:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlerel.dev2092.app59576.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev2092.app59576.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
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
		// Every recognised group reports the item as handled.
		return true;
	}

	/**
	 * Returns true for handled items and otherwise defers to the base class; the shuffle items
	 * leave processed false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh: {
				saveListPosition();
				launchPlaylistExpand();
				String eventName = getAnalyticsEventName();
				String contentId = getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				processed = true;
				break;
			// Prefers the service's title when it has a track, skipping the no-track text and
			// adding the uri for network items; otherwise it uses the list's current item, and
			// finally the app name.
			case R.id.share: {
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isNetwork()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrent();
					trackName = buildNowPlayingText(audioItem);
				}
				if (trackName.length() == 0) {
					String appName = AppNames.getName(this, appNameRes);
					trackName = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
				processed = true;
				break;
			}
			default:
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels any running lookup and drops the service reference before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Base group ids for context menu actions; onCreateContextMenu adds offsets and
	 * onContextItemSelected matches the same sums.
	 */
	private static final int CONTEXT_FIRST_GROUP = 1;
	private static final int CONTEXT_SECOND_GROUP = 11;

	/**
	 * Preferences file name shared by the repeat and shuffle mode getters and setters.
	 */
	private static final String PREFS_AUDIO_SERVICE = "com.ixlerel.dev2092.app59576.AudioActivity";

	/**
	 * Intent extra keys read from the launching intent in onCreate.
	 */
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
}
