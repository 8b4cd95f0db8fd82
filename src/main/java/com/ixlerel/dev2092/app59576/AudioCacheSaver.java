/*
 * Saves a registered cache map: onHandleIntent looks up the map AudioCacheService holds under the
 * FILENAME extra, writes it with write and broadcasts the outcome with the file name.
 * AudioCacheUpdater calls write too, and AudioCacheLoader.read parses this layout field by field.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in app-private storage and answers
 * SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app59576.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(cacheFileName);
        // With no map registered under the name, no file is touched.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                write(this, cacheFileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.ixlerel.dev2092.app59576.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes the index: a count, then per item its URL, file name, pinned flag, status and progress. */
    static void write(Context context, String cacheFileName, AudioCacheMap cache) throws IOException {
        Map<String, CacheItem> items;
        // The entries are copied under the map's own lock, the monitor its synchronized setters
        // use, so they cannot change while being iterated; the file is then written outside the
        // lock.
        synchronized (cache) {
            items = new LinkedHashMap<>(cache.items);
        }
        // MODE_PRIVATE replaces any earlier file, so a write that fails midway can leave a partial
        // index, which read then reports as ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
                // The status is saved by name, so renaming a CacheItemStatus constant makes older
                // files fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
