package com.ixlerel.dev2092.app59576;

/**
 * Tags of a track file; a field is null when the file lacks that tag.
 */
public class TrackInfo {
    /**
     * Public and mutable; the year is kept as text, not as a number.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
