package com.ixlerel.dev2092.app59576;

/**
 * Receives the tags read by a {@link MetadataTask} or {@link AssetInfoTask}, on the UI thread.
 */
public interface TrackInfoListener {
    /** Called with the tags, or null when the track has none or can't be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
