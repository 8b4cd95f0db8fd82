package com.ixlerel.dev2092.app59576;

/**
 * Where a playlist manager's work stands; kept by name in its preferences and sent in its
 * broadcasts.
 */
public enum PlaylistManagerStatus {
    /**
     * Kept by name, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
