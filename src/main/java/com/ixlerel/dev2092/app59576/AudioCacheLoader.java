/*
 * Loads a saved cache index back into memory: onHandleIntent checks for the file, parses it with
 * read, registers the map with AudioCacheService and broadcasts the outcome locally. read parses
 * the layout that AudioCacheSaver.write produces, so the two must change together.
 */
package com.ixlerel.dev2092.app59576;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev2092.app59576.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the index file FILENAME from app-private storage, registers the map with
 * {@link AudioCacheService#registerCache} and answers LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app59576.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev2092.app59576.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(cacheFileName);
        // Stays FILE_NOT_FOUND when the path is missing or is not a regular file, such as a
        // directory.
        String result = "FILE_NOT_FOUND";
        if (file.isFile()) {
            try {
                // read finishes before anything is registered, so a file that fails midway
                // registers nothing.
                AudioCacheService.registerCache(cacheFileName, read(file));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.ixlerel.dev2092.app59576.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, cacheFileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads an index written by {@link AudioCacheSaver#write}. */
    static AudioCacheMap read(File file) throws IOException {
        // The capacity is the default size, so a file with more items than that drops its earliest
        // records while they are read and deletes their files.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The map keeps access order, so file order becomes recency order: the first
                // record is the least recent, just as write saved it.
                cache.items.put(fromUri, item);
            }
        }
        return cache;
    }
}
