package com.ixlerel.dev2092.app59576;

import android.content.Context;

/**
 * Player preferences the screens read when they start.
 */
public class PodcastPreferences {

    /** The player type to use; the streaming player is the only one. */
    public static PlayerType getPlayerType(Context context) {
        // Ignores the context; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
