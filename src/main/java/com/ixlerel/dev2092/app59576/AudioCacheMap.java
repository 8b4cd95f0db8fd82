package com.ixlerel.dev2092.app59576;

import android.webkit.URLUtil;

import com.ixlerel.dev2092.app59576.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: items by download URL, at most the capacity it is given. Past that the least
 * recently used item is dropped and its file deleted. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /** Told after the map deleted the file of an item it dropped. */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean deleted);
    }

    /** Stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Called on every item status change. */
    CacheStatusListener statusListener;
    DeleteListener deleteListener;
    /** Items by URL, least recently used first. */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true: every get and put moves the entry to the end. Read methods such as
        // getStatus and isCached therefore count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // A capacity of 0, as in EMPTY, drops every item as soon as it is added.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().path);
                // An empty path means no file was ever set, so nothing is deleted and the listener
                // is not told.
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /** Takes in the items of other; where both hold a URL, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Each map is locked on its own, never both at once, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The copied items become the most recently used. Adding them may evict this map's
            // older items and delete their files.
            items.putAll(copy);
        }
    }

    /**
     * Callers hold the lock. An unknown URL gets a new item, so every setter adds an entry and may
     * evict another.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void setStatus(String fromUri, CacheItemStatus status) {
        CacheItem item = obtain(fromUri);
        // The listener fires only on a real change, and while the map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    public synchronized CacheItemStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? CacheItemStatus.NONE : item.status;
    }

    public synchronized void setProgress(String fromUri, int percent) {
        obtain(fromUri).progress = percent;
    }

    public synchronized void setProgressAndStatus(String fromUri, int percent, CacheItemStatus status) {
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).pinned = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    /**
     * Absolute path of the item's file, or "" when it has none. A name that is no key here is
     * taken as a file name in the directory, so the path of a CacheItem's file name is found too.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        String name = item != null ? item.path : fromUri;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? "" : item.path;
    }

    /** A file name for the URL's download, distinct for each URL. */
    public String createFileName(String fromUri) {
        // toHexString is unsigned, so a negative hash gives eight hex digits, e.g.
        // "9f3c0a12_song.mp3". Two URLs with equal hashes and guessed names would get the same
        // name.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        obtain(fromUri).path = fileName;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** A copy of the item, or an empty item when the URL is not held. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A copy is returned so that callers never change an item outside the lock.
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.pinned = item.pinned;
            copy.path = item.path;
            copy.status = item.status;
            copy.progress = item.progress;
        }
        return copy;
    }

    /** The folder of the cached files, in app-private storage. */
    public String getDirectory() {
        return new File(ConnectivityUtil.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }
}
