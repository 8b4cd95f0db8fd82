/*
 * Records a finished download in a cache index: onHandleIntent takes the map registered for
 * AUDIO_CACHE_FILENAME, else reads its file, else starts an empty map, then marks KEY as pinned
 * and downloaded and writes the whole index through AudioCacheSaver.write.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev2092.app59576.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME (the
 * registered map, else its file) and saves it; answers SAVED, CANCELLED (missing extras) or
 * ERROR with the request's extras echoed.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev2092.app59576.extra.PATH");
        String result = "CANCELLED";
        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && path != null) {
            try {
                // A registered map is changed in place, so whoever holds it sees the download at
                // once.
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(cacheFileName);
                if (cache == null) {
                    File file = getFileStreamPath(cacheFileName);
                    cache = file.isFile() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the file name is kept, so "a/b/song.mp3" becomes "song.mp3", because
                // AudioCacheMap.getPath resolves names inside its cache folder.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                cache.setStatus(key, CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, cacheFileName, cache);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // When the write fails, changes already made to a registered map stay in memory.
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.ixlerel.dev2092.app59576.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the sender can match the reply to its key and path.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
