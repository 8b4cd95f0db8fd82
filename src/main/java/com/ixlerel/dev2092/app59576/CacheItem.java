package com.ixlerel.dev2092.app59576;

/**
 * One track in the audio cache: its state and its file in the cache directory.
 */
public class CacheItem {

    /** What is happening to a cached track, in the cache and in the player. */
    public enum CacheItemStatus {
        /**
         * NONE is the status of a new item, as returned by empty().
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True while the downloaded file is kept for playback. */
    public boolean pinned;
    /** Name of the item's file in the cache directory; empty when it has none. */
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Download progress in percent. */
    public int progress;

    /** An item with no file and status NONE. */
    public static CacheItem empty() {
        // Each call makes a new instance because the fields are mutable and must not be shared.
        return new CacheItem();
    }
}
