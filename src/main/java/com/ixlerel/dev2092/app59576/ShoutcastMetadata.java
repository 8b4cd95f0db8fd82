package com.ixlerel.dev2092.app59576;

/**
 * Status figures of a live stream's server, as its 7.html status page gives them.
 */
public class ShoutcastMetadata {

    /**
     * One instance with all figures 0 and an empty title stands for "no data".
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the server has a source online, 0 when not. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Unlike the figures, the title is reached only through its getter.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no data" instance; callers compare against it by reference. */
    public static ShoutcastMetadata empty() {
        // Always returns the same object, so a reference check tells an error apart from a server
        // that really reports all zeros.
        return EMPTY;
    }

    /** The song now playing; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
