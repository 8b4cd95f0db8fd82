package com.ixlerel.dev2092.app59576;

/**
 * The audio cache as a screen holds it while bound to {@link AudioCacheService}.
 */
public interface AudioCacheApi {

    /** Loads the named cache file in the background and merges its items into the current cache. */
    void requestLoad(String cacheFileName);
}
