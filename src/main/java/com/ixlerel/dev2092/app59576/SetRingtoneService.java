/*
 * Turns one requested track into the phone's default ringtone, notification sound or alarm.
 * onCreate binds to AudioCacheService, and the connection callback stores the service and opens
 * the latch. onHandleIntent then runs on the IntentService worker thread: open() returns either
 * the bundled asset or the cached file, waiting for the binding first when it needs the cache. The
 * track is copied into the standard folder for the type, given a media-store row and set as the
 * default. Any IOException or RuntimeException on the way becomes an ERROR broadcast instead of a
 * crash.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies a track (bundled, or the cached copy of a remote one) to shared storage, adds it to the
 * media store and makes it the default ringtone, notification sound or alarm; then broadcasts
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared start of every extra key and broadcast action; senders and receivers must build the
     * same strings, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.ixlerel.dev2092.app59576.SetRingtoneService.";

    /**
     * Opened once by the first connection and never reset, so a later reconnect does not make
     * open() wait again.
     */
    private final CountDownLatch cacheBound = new CountDownLatch(1);
    /**
     * Written by the connection callbacks on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type, or a service already collected from the weak reference,
            // leaves cacheService null; open() then reports the track as not on the device.
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            // Counted down whether or not a service was found, so open() never waits out the full
            // timeout once a connection has arrived.
            cacheBound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays open, so a later remote request fails at once with not-on-device
            // instead of waiting.
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache is asked for the copy of a remote track.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Matches the bind in onCreate; the IntentService is destroyed once its queue is empty.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent broadcasts nothing at all, not even ERROR.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            if (item == null || item.uri == null)
                throw new IOException(getString(R.string.error_track_not_on_device));
            // Opened before any folder, file or media-store row is made, so a missing track leaves
            // nothing behind.
            InputStream track = open(item, folder);
            // The file name is the uri's last segment, e.g. "tracks/bell.mp3" gives "bell.mp3"; it
            // also supplies the extension for the MIME lookup.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Alarm goes to Alarms and notification to Notifications; every other type value goes
            // to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Null for an unknown or missing extension, which falls back to "audio/mpeg" below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true; any other type value leaves all
            // three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder; the track is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The standard folder name, so the media store puts the file in, e.g., Ringtones.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException(getString(R.string.error_track_not_copied));
                // The row is inserted first and the bytes are written through its uri; copy closes
                // both streams.
                copy(track, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored: if the folder can't be made, the FileOutputStream below
                // throws and the ERROR broadcast follows.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                copy(track, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row points at the written file through DATA; getContentUriForPath picks the
                // table for that path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException(getString(R.string.error_track_not_copied));
            }
            // The type chooses which default is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The type is echoed back so the receiver knows which default changed.
            broadcastManager.sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, e.g. a SecurityException from the media store or
            // settings; the message sent may be null.
            broadcastManager.sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** The bundled track from its asset folder, else the cached copy of a remote track. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder "tracks" and uri "bell.mp3" the asset opened is "tracks/bell.mp3"; a null or
        // empty folder opens the uri as given.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        try {
            // The boolean result is ignored: after 10 seconds without a connection cacheService is
            // still null and the check below fails.
            cacheBound.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt becomes an IOException and so an ERROR broadcast.
            throw new IOException(e);
        }
        // Read once, so a disconnect between the checks and the open cannot swap in null.
        AudioCacheService cache = cacheService;
        // All three must hold: a bound service, a cache entry for the uri, and the file still on
        // disk.
        if (cache == null || !cache.hasCachedFile(item.uri) || !new File(cache.getCachedPath(item.uri)).exists())
            throw new IOException(getString(R.string.error_track_not_on_device));
        return new FileInputStream(cache.getCachedPath(item.uri));
    }

    /**
     * Both streams are closed by try-with-resources, even when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; each pass writes exactly the bytes it read.
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }
}
