package com.ixlerel.dev2092.app59576;

/**
 * Told of each change of a cache item's status.
 */
public interface CacheStatusListener {

    /** The item keyed by fromUri has the new status. */
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
}
